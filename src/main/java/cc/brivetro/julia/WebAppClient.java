/*
 * Passes WebView page events to an IWebApp: page start and finish go to onLoadStarted and
 * onLoadFinished, which time the load and reveal the view, and load errors go to onRuntimeError.
 * Link clicks and key events are not intercepted.
 */
package cc.brivetro.julia;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebApp 专用的 WebViewClient
 */

public class WebAppClient extends WebViewClient {
    static final String _CLS_ = "julia.WebAppClient";
    
    public WebAppClient(Interfaces.IWebApp webApp) {
        this.webApp = webApp;
    }
    
    public boolean shouldOverrideUrlLoading(WebView wv, String url) {
        U.log(_CLS_+".shouldOverrideUrlLoading: "  + url);
        // false lets the WebView load the link itself, and the new page then arrives at
        // onPageStarted like any other page.
        return false;
    }
    
    public boolean shouldOverrideKeyEvent(WebView wv, KeyEvent event) {
        return false;
    }
    
    public void onReceivedError(WebView wv, int ecode, String desc, String url) {
        webApp.onRuntimeError(ecode, desc, url);
    }
    
    public void onLoadResource(WebView wv, String url) {
    }
    
    public void onPageStarted(WebView wv, String url, Bitmap bitmap) {
        webApp.onLoadStarted(url);
        this.pageUrl = url;
        U.log(_CLS_+".onPageStarted: " +  url);
    }
    
    public void onPageFinished(WebView wv, String url) {
        U.log(_CLS_+".onPageFinished: " + url + "\nDONE!");
        webApp.onLoadFinished(url);
    }
    
    Interfaces.IWebApp webApp;
    String  pageUrl;
}
