/*
 * Decodes bitmaps from app assets. Each helper returns null rather than throwing when no image is
 * found. firstAssetImage tries the paths in order through loadAssetImage and stops at the first
 * that decodes.
 */
package cc.brivetro.julia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cc.brivetro.julia.U;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Image {

  public static Bitmap loadAssetImage(Context ctx, String relPath) {
    Bitmap img = null;

    try {
      InputStream is = ctx.getAssets().open(relPath);
      BufferedInputStream buf = new BufferedInputStream(is);
      // decodeStream returns null for data it cannot decode, so img can be null without an
      // exception.
      img = BitmapFactory.decodeStream(buf);
      // Closing the buffered wrapper also closes the asset stream.
      buf.close();
    } catch (IOException e) {
      if (U.isDebug(ctx)) {
        e.printStackTrace();
      }
    }
    
    return (img);
  }

  /** Return the first found image in the list. 
   */
  public static Bitmap firstAssetImage(Context ctx, String[] relPaths) {
    // With {"a.png", "b.png"} and a.png missing, b.png's bitmap is returned; an empty array
    // returns null.
    for (int i = 0; i < relPaths.length; ++i) {
      Bitmap img = loadAssetImage(ctx, relPaths[i]);
      if (img != null) {
        return img;
      }
    }
    
    return null;
  }

}
