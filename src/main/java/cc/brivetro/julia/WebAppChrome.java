/*
 * Forwards WebView JavaScript and progress events to an IWebApp. Prompts, alerts and confirms go
 * to its handlers, whose return value tells the WebView whether it should still show its own
 * dialog. Progress goes to onLoadProgress, and console messages are written to the log with their
 * source and line.
 */
package cc.brivetro.julia;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 用于WebApp的WebChromeClient
 */

public class WebAppChrome extends WebChromeClient {
    static final String _CLS_ = "julia.WebAppChrome";
    
    protected Interfaces.IWebApp webApp() {return webApp;}
    
    public WebAppChrome(Interfaces.IWebApp webApp) {
        this.webApp = webApp;
    }
    
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        U.log(sourceID + ": Line " + Integer.toString(lineNumber) + " : " + message);
    }
    
    public boolean onJsPrompt(WebView wv, String url, String msg, String defResult, JsPromptResult jsResult) {
        return webApp.onRuntimeRequest(url, msg, defResult, jsResult);
    }
    public boolean onJsTimeout() {
        return false;
    }
    public void onProgressChanged(WebView wv, int percentage) {
        webApp.onLoadProgress(percentage);
    }
    public boolean onJsAlert(WebView wv, String url, String msg, JsResult jsResult) {
        return webApp.beforeJsAlertAndHandled(url, msg, jsResult);
    }
    public boolean onJsConfirm(WebView wv, String url, String msg, JsResult jsResult) {
        return webApp.beforeJsConfirmAndHandled(url, msg, jsResult);
    }
    
    Interfaces.IWebApp webApp;
  
}
