package cc.brivetro.julia.InProcService;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files under getRootDir() read-only, each by its bare name.
 */
public class ReadOnlyFilesProvider extends ContentProvider {

    public final static Uri CONTENT_URI = 
        Uri.parse("content://cc.brivetro.julia.files/");

	/**
	 * The app's private files dir, where Files.writeAll saves.
	 */
	protected File getRootDir() {
		return getContext().getFilesDir();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Always opened read-only, whatever mode is asked for.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File f = new File(getRootDir(), uri.getLastPathSegment());
		// A missing file makes open throw FileNotFoundException, which reaches the reader
		// unchanged.
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}
}
