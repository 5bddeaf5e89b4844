/*
 * Reads assets in full as bytes or as UTF-8 text, writes private app files, and builds file names
 * and paths. Read and write failures return null or false instead of throwing. Stack traces are
 * printed only when U.isDebug or U.logEnabled allows.
 */
package cc.brivetro.julia.utils;

import android.content.Context;

import cc.brivetro.julia.U;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class Files {

  /**
   * Returns null if the asset cannot be opened or read; the stream is closed in finally even when
   * reading fails.
   */
  public static byte[] readAll(Context ctx, String relPath) {
    byte[] octets = null;
    try {
      InputStream is = ctx.getAssets().open(relPath);
      try {
        // available() serves only as the starting buffer size; the loop below sets the real
        // length.
        ByteArrayOutputStream all = new ByteArrayOutputStream(is.available());
        byte[] buf = new byte[8192];
        // Reads to the end: available() and a single read may each give less than the whole.
        for (int n; (n = is.read(buf)) != -1; )
          all.write(buf, 0, n);
        octets = all.toByteArray();
      } finally {
        is.close();
      }
    } catch (IOException e) {
      if (U.isDebug(ctx)) {
        e.printStackTrace();
      }
    }
    return (octets);
  }
  
  /**
   * Returns null when readAll fails.
   */
  public static String readAllToString(Context ctx, String relPath) {
    byte[] octets = readAll(ctx, relPath);
    if (octets != null) {
      try {
        return new String(octets, 0, octets.length, "utf-8");
      } catch (UnsupportedEncodingException e) {
        if (U.isDebug(ctx)) {
          e.printStackTrace();
        }
      }        
    }
    
    return null;
  }
  
  /** Returns false when the file could not be written. */
  public static boolean writeAll(Context ctx, String fileName, byte[] octets) {
    // MODE_PRIVATE replaces any existing file of that name. Only an IOException during the write
    // deletes the file; a FileNotFoundException from opening deletes nothing.
    FileOutputStream os = null;
    try {
      os = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
      os.write(octets);
      return true;
    } catch (FileNotFoundException e) {
      if (U.logEnabled()) {
        e.printStackTrace();
      }
    } catch (IOException e) {
      U.log("julia.utils.Files.writeAll: " + e.toString());
      // drop the partially written file
      File f = new File(ctx.getFilesDir(), fileName);
      f.delete();
    } finally {
      // The true result is fixed before this close runs, and any close exception is swallowed, so
      // it cannot change the returned value.
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
        }
      }
    }
    return false;
  }
  
  static final String SLASH = "/";
  
  /**
   * With msecs 12345 and postfix ".jpg" this gives "12345.jpg"; two calls in the same millisecond
   * give the same name.
   */
  public static String makeUniqueFileName(String postfix) {
    long msecs = System.currentTimeMillis();
    return msecs + postfix;
  }
  
  /**
   * Concat two part of a URL, leading and trailing
   */
  public static String concatPath(String dir, String fileName) {
    // All trailing slashes of dir and all leading slashes of fileName are stripped before one
    // slash is put between them, so "a/b//" and "/c.png" give "a/b/c.png" and an empty dir gives
    // "/c.png".
    return dir.replaceAll("/+$", "") + SLASH + fileName.replaceAll("^/+", "");
  }
  
}
