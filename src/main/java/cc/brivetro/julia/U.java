/*
 * Static helpers: debug logging under one tag, the app's version name and code from
 * PackageManager, whether the app is debuggable, and checks of the platform SDK level.
 */
package cc.brivetro.julia;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class U {

    ///// Static Fields /////////////////////////////////////////////////////////
    static final String  TAG = "Julia";
    /**
     * Turns on both log() and the stack traces printed in Julia.delegate.
     */
    static final boolean LOG_ENABLED = true; // get out LOG stream by adb logcat
    /**
     * Holds the last computed debuggable flag.
     */
    static boolean debugVersion;
    static boolean debugChecked = false;

    ///// Static Methods ////////////////////////////////////////////////////////
    public static boolean logEnabled()
    {
        return LOG_ENABLED;
    }

    public static void log(String s) 
    {
        // Writes at debug level under the Julia tag.
        if (LOG_ENABLED)
            Log.d(TAG, s);
    }

    public static String version(Context ctx)
    {
        String pkg_name = ctx.getPackageName();
        PackageManager packageManager = ctx.getPackageManager();
        // Returned when the package can't be found.
        String s = "1.0";
        try {
            PackageInfo info = packageManager.getPackageInfo(pkg_name, 0);
            s = info.versionName;
        } 
        catch (PackageManager.NameNotFoundException e) {
            // ignored
        }

        return s;
    }

    public static int versionCode(Context ctx)
    {
        String name = ctx.getPackageName();
        // Returned when the package can't be found.
        int i = 1;
        try {
            PackageInfo inf = ctx.getPackageManager().getPackageInfo(name, 0);
            i = inf.versionCode;
        } 
        catch (PackageManager.NameNotFoundException e) {
            // ignored
        }

        return i;
    }

    public static boolean isDebug(Context ctx) 
    {
        if (!debugChecked) {
            String pkg_name = ctx.getPackageName();
            PackageManager packageManager = ctx.getPackageManager();
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(
                        pkg_name
                        , PackageManager.GET_META_DATA
                        );

                // Debuggable when FLAG_DEBUGGABLE is set in the app flags; a failed lookup gives
                // false.
                debugVersion = 0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE);
            } 
            catch (PackageManager.NameNotFoundException e) {
                debugVersion = false;
            }
        }
        return debugVersion;
    }

    public static boolean V2_0()
    {
        // Parses the SDK level string and compares it with 5; V2_2 compares with 8.
        return new Integer(Build.VERSION.SDK).intValue() >= 5;
    }

    public static boolean V2_2()
    {
        return new Integer(Build.VERSION.SDK).intValue() >= 8;
    }
}
