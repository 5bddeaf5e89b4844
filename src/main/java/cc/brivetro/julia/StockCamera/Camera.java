/*
 * Launches the stock camera app to shoot a photo into a MediaStore entry created beforehand, then
 * optionally rescales the saved JPEG and reports the outcome through IResult. startCamera inserts
 * the entry, keeps its URI in imageUri and starts the capture intent through julia with this
 * object as the receiver. onActivityResult later reads that URI, so startCamera must run first.
 * resize reads the bitmap back, scales it if a target size is set, and rewrites the same URI. The
 * two indicator methods share dlg, touched only on the UI thread.
 */
package cc.brivetro.julia.StockCamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import cc.brivetro.julia.Interfaces;
import cc.brivetro.julia.Julia;
import cc.brivetro.julia.U;
import cc.brivetro.julia.utils.Files;

import java.io.OutputStream;

public class Camera implements Interfaces.IActivityResult
{
    public interface IResult
    {
        /**
         * Got the result successfully.
         * @param uri The image URI (content://).
         */
        public void result(String uri);
        public void canceled();
        public void failed();
    }
    
    /**
     * Target size in pixels. A zero side is derived from the photo's aspect ratio, and both zero
     * means no resizing. resize overwrites a zero side, so a later resize on this object uses the
     * derived value.
     */
    int width, height;
    String hint;
    Julia julia;
    IResult onResult;
    /**
     * Set by startCamera, and null when the MediaStore insert returned no row.
     */
    Uri    imageUri;

    ProgressDialog dlg = null;
    CameraOptions opts;
    
    public Camera(Julia julia, int width, int height,
            String hintWhileSaving, IResult reporter)
    {
        opts = CameraOptions.make(julia);
        this.width = width;
        this.height = height;
        this.hint = hintWhileSaving;
        this.julia = julia;
        onResult = reporter;
    }
    
    // e.g. "img1290454483040.jpg"
    public String pictureName(long time)
    {
        return "img" + time + ".jpg";
    }
    
    public void startCamera()
    {
        ContentValues values = new ContentValues();
        // One timestamp feeds both the file name and DATE_TAKEN, so they agree.
        long timestamp = System.currentTimeMillis();
        String name = pictureName(timestamp);
        String dir = Files.concatPath(Environment.getExternalStorageDirectory().toString(),
                opts.subFolder());
        values.put(MediaStore.Images.Media.TITLE, opts.title());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.DATE_TAKEN, timestamp);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The path is the external storage root, then the configured subfolder, then the name, for
        // example ".../Julia/img123.jpg" with the default subfolder.
        values.put(MediaStore.Images.Media.DATA, Files.concatPath(dir, name));
        imageUri = julia.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
        // Passing this routes the camera's result to onActivityResult below.
        julia.startActivityForResult(this, i);
    }
    
    public void loadingIndicator()
    {
        julia.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                // Indeterminate and not cancelable; dlg is only read and written on the UI
                // thread, so a hide posted after this finds it.
                dlg = ProgressDialog.show(julia, "", hint, true, false);
            }});
    }
    
    public void hideLoadingIndicator()
    {
        julia.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                if (dlg != null)
                {
                    dlg.dismiss();
                    dlg = null;
                }
            }});
    }
    
    public boolean resize()
    {
        boolean ok = true;
        if (width != 0 || height != 0)
        {
            ContentResolver resolver = julia.getContentResolver();
            try
            {
                Bitmap bm = MediaStore.Images.Media.getBitmap(resolver, imageUri);
                int w = bm.getWidth();
                int h = bm.getHeight();
                // The image is only re-encoded when its size differs from the target.
                if (w != width || h != height)
                {
                    // The missing side keeps the aspect ratio. For example, with height 480 and a
                    // 1600x1200 photo, width = 480*1600/1200 = 640. Multiplying before dividing
                    // keeps the integer precision.
                    if (width == 0)
                        width = height * w / h;
                    else
                    if (height == 0)
                        height = width * h / w;
                    
                    // Overwrites the image behind the same content URI in place.
                    // try-with-resources closes the stream even if compression throws.
                    try (OutputStream os = resolver.openOutputStream(imageUri))
                    {
                        Bitmap dst = Bitmap.createScaledBitmap(bm, width, height, true/* filter */);
                        dst.compress(Bitmap.CompressFormat.JPEG, 60, os);
                        dst.recycle();
                    }
                }
                bm.recycle();
            }
            catch (Exception e)
            {
                if (U.logEnabled())
                    e.printStackTrace();
                // resize reports the failure itself, so onActivityResult only has to skip the
                // success report when this returns false.
                onResult.failed();
                return false;
            }
        }
        return ok;
    }
    
    @Override
    public void onActivityResult(int resultCode, Intent i)
    {
        boolean ok = true;
        // RESULT_CANCELED maps to canceled(), and any other code except RESULT_OK maps to
        // failed().
        if (resultCode == Activity.RESULT_CANCELED)
            onResult.canceled();
        else
        if (resultCode != Activity.RESULT_OK)
            onResult.failed();
        else
        {
            // A null imageUri (the insert failed) has no photo to report.
            if (imageUri == null)
                onResult.failed();
            else
            {
                ok = resize();
                if (ok)
                {
                    // Notifies observers, since the file may have been rewritten by resize.
                    julia.getContentResolver().notifyChange(imageUri, null);
                    onResult.result(imageUri.toString());
                }
            }
        }
    }
}
