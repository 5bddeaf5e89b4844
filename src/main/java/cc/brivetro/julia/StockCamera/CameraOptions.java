/*
 * Supplies camera settings (picture title, storage subfolder and a quality value) read from
 * AppConfig, with built-in defaults when a key is absent. make creates one shared instance on the
 * first call under the class lock, and every later call returns it whatever Context is passed.
 */
package cc.brivetro.julia.StockCamera;

import android.content.Context;

import cc.brivetro.julia.InProcService.AppConfig;

public class CameraOptions
{
    static final String SUBFOLDER = "Julia";
    static final String TITLE = "Julia";
    
    static CameraOptions singleton = null;
    
    String mTitle, mSubFolder;
    double mQuality;
    
    /**
     * The options are read from AppConfig once and cached, so preferences
     * changed afterwards are not picked up.
     */
    public static synchronized CameraOptions make(Context ctx)
    {
        if (singleton == null)
            singleton = new CameraOptions(ctx);
        return singleton;
    }
    
    public String title()
    {
        return mTitle;
    }
    
    public String subFolder()
    {
        return mSubFolder;
    }
    
    public double quality()
    {
        return mQuality;
    }
    
    CameraOptions(Context ctx)
    {
        AppConfig cfg = AppConfig.instance(ctx);
        mTitle = cfg.getString("Camera.PictureTitle", TITLE);
        mSubFolder = cfg.getString("Camera.SubFolder", SUBFOLDER);
        // Falls back to 0.5 when the key is absent.
        mQuality = cfg.getDouble("Camera.DefaultQuality", 0.5);
    }
}
