/*
 * Read-only file provider with its own authority, serving files from the app-specific external
 * files directory.
 */
package cc.brivetro.julia.InProcService;

import android.net.Uri;

import java.io.File;

public class ReadOnlyFilesSDCardProvider extends ReadOnlyFilesProvider {

    public final static Uri CONTENT_URI = 
        Uri.parse("content://cc.brivetro.julia.sd-files/");
	
	protected File getRootDir() {
		return getContext().getExternalFilesDir(null);
	}
}
