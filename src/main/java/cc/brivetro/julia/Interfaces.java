/*
 * Declares the callbacks Julia uses: IActivityResult receives the result of an activity started
 * through Julia.startActivityForResult, and IWebApp is the web app Julia hosts. Julia forwards
 * pause, resume, destroy and key presses to IWebApp and places its webView() in the layout, while
 * CallbackToJs runs script through load.
 */
package cc.brivetro.julia;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

public class Interfaces {

    //////////////////////////////////////////////////////////////////////////////////////////
    public static interface IActivityResult {
        /**
         * Gets the result code and data Intent of one finished activity; the request is dropped
         * from the pending map before the call.
         */
        public void onActivityResult(int resultCode, Intent data);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    public static interface IWebApp {

        /**
         * A maxLoadTimeInSecs of 0 sets no load timeout; the callback code always passes 0.
         */
        void load(String url, long maxLoadTimeInSecs);
        void onPause();
        void onResume();
        void onDestroy();

        // android keyboard
        boolean onActivityKeyDown(int keyCode, KeyEvent event);

        // js callback
        boolean beforeJsAlertAndHandled(String url, String message, JsResult result);
        boolean beforeJsConfirmAndHandled(String url, String message, JsResult result);

        WebView webView();
        Julia julia();
        int viewId();
        String mainFrameUrl();
        long loadTime();

        // page load callbacks
        void onLoadStarted(String url);
        void onLoadProgress(int percent);
        void onLoadFinished(String url);

        void onRuntimeError(int errCode, String desc, String url);

        boolean onRuntimeRequest(String url, String msg, String defResult
                                , JsPromptResult result);
    }

}
