/*
 * Wraps one WebView that runs the app's HTML and JavaScript. The constructor sets it up hidden,
 * with JavaScript on and form saving off, and attaches WebAppClient and WebAppChrome, which pass
 * page events back into the on... methods here. load records the page URL, its base and a start
 * time, and can start a timeout thread. onLoadStarted and onLoadFinished turn that start time into
 * a load duration, show the view and tell the starter. Prompts from pages under the app's base URL
 * whose default starts with jsi: are run as commands, and hardware keys are forwarded to
 * JavaScript handlers.
 */
package cc.brivetro.julia;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cc.brivetro.julia.InProcService.AppConfig;
import cc.brivetro.julia.plugin.Commandore;
import cc.brivetro.julia.utils.Dialogs;
import cc.brivetro.julia.utils.Strings;

public class WebApp implements Interfaces.IWebApp {
    public static final String LOCAL_URL = "file:///android_asset/";
    /**
     * Source of view ids, handed out from 1000 upwards by nextWebAppViewId so that each WebApp's
     * view gets a distinct id.
     */
    static int webAppViewId = 1000;
    
    public WebApp(Julia julia) {
        // When true, onLoadStarted turns password and form saving on for pages outside the bundled
        // assets.
        saveWwwFormData = AppConfig.instance(julia).getBoolean(AppConfig.SaveWWWFormDataAndPassword, false);
        this.julia = julia;
        webView = new WebView(julia);
        viewId = nextWebAppViewId();
        webView.setId(viewId);
        // Stays hidden until onLoadFinished makes it visible, so a half-loaded page is not shown.
        webView.setVisibility(View.INVISIBLE);
        defaultOptions(webView);
        defaultSettings(webView);
        webView.setWebViewClient(makeWebViewClient());
        webView.setWebChromeClient(makeWebChromeClient());
    }
    
    public Julia julia() {return julia;}
    public WebView webView() {return webView;}
    public int viewId() {return viewId;}
    
    public String mainFrameUrl() {
        return webAppUrl;
    }
    
    public long loadTime() {return loadTime;}
    public void setLoadTime(long t) {loadTime = t;}
    
    public void load(final String url, final long maxLoadTimeInSecs) {
        // javascript: URLs run script in the current page, so they leave the URL, base, start time
        // and page counter alone, although they still set loading.
        final boolean js = url.startsWith("javascript:");
        if(!js) {
            setLoadTime(System.currentTimeMillis());
            webAppUrl = url;
            appBaseUrl = baseOf(url);
        }
        synchronized(this) {
            loading = true;
            if(!js) ++pageLoads;
        }
        webView.loadUrl(url);
        if(maxLoadTimeInSecs > 0L && ! js) {
            final WebApp app = this;
            final long secs = maxLoadTimeInSecs * 1000L;
            final String pageUrl = url;
            // Captures the counter for this load; the timeout compares against it to see whether a
            // newer page has started in the meantime.
            final int pageLoad = pageLoads;
            // stops loading when the page has not finished within the given time and no later
            // page load has begun
            Runnable timeout = new Runnable() {
                public void run() {
                    // Sleeps on its own thread, so load returns at once; for example,
                    // maxLoadTimeInSecs 10 waits 10000 ms.
                    try {Thread.sleep(secs);}catch(InterruptedException ex) {if(U.logEnabled()) {ex.printStackTrace();}}
                    synchronized(app) {
                        if(app.loading && app.pageLoads == pageLoad) {
                            U.log(_CLS_+".load: timeout on loading !" + pageUrl );
                            // WebView methods may only be called on the UI thread.
                            julia.runOnUiThread(new Runnable() {
                                public void run() {webView.stopLoading();}
                            });
                        }
                    }
                }
            };
            new Thread(timeout).start();
        }
    }
    
    public void onLoadStarted(String url) {
        webAppUrl = url;
        // Also times pages that were not started through load, such as followed links.
        setLoadTime(System.currentTimeMillis());
        // Once these settings are turned on here they stay on for later pages too, since
        // defaultSettings runs only from the constructor.
        if(!url.startsWith(LOCAL_URL) && saveWwwFormData) {
            WebSettings s = webView.getSettings();
            s.setSavePassword(true);
            s.setSaveFormData(true);
        }
    }
    
    public void    onLoadProgress(int percentage) {}
    public void    onLoadFinished(String url) {
        synchronized(this) {
            loading = false;
        }
        // Turns the start time set in load or onLoadStarted into elapsed milliseconds, e.g.
        // 5300 - 5000 gives 300.
        setLoadTime(System.currentTimeMillis() - loadTime());
        U.log(_CLS_+".onLoadFinished: load time = " + loadTime() + "MS." );
        webView.setVisibility(View.VISIBLE);
        webView.requestFocus();
        // Clearing history after each finished page leaves the WebView with no earlier pages to go
        // back to; the back key is instead handed to JavaScript in onActivityKeyDown.
        webView.clearHistory();
        julia.webAppStarter().loadFinished();
    }
    
    public void    onRuntimeError(int errCode, String desc, String url) {
        // The error details are logged at once, but the dialog is built on the UI thread.
        final Activity ctx = julia;
        final String s = _CLS_ + ".onReceivedError: Error code = " + errCode + " Description = "
                + desc + " URL = " + url;
        U.log(_CLS_+".onRuntimeError: " + s);
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                Dialogs.errorDialog(
                        ctx, "WebApp Fatal Error",
                        s, Strings.R(ctx, android.R.string.ok),
                        null);
            }
        });
    }
    
    public boolean beforeJsAlertAndHandled(final String url, final String msg, JsResult jsResult) {
        return false;
    }
    
    public boolean beforeJsConfirmAndHandled(String url, String msg, JsResult jsResult) {
        return false;
    }

    public boolean onRuntimeRequest(String url, String msg, String defResult, final JsPromptResult res) {
        // Only pages whose URL starts with the base recorded by load can issue commands. Prompts
        // from anywhere else are only logged, and true is still returned without answering the
        // JsPromptResult.
        if(!Strings.startsWith(url, appBaseUrl)) {
            U.log(_CLS_+".onJsPrompt: webapp url = " +  webAppUrl +
                "\n    Requesting url = " + url + ", default = " + defResult + ", msg = " + msg);
        } else {
            // These two commands are not logged; every other prompt from the app is.
            if(!(defResult.equals("jsi:ajaxFinished") ||
                    defResult.equals("jsi:getGeoLocation")))
            {
                U.log(_CLS_+".onJsPrompt: " + url + ", default = " + defResult +  ", msg = " + msg);
            }
            if(Strings.startsWith(defResult, WebApp.JSI)) {
                // Strips the four-character prefix, so "jsi:getGeoLocation" runs the command
                // "getGeoLocation" with msg as its argument and res to carry the answer.
                Commandore.exec(defResult.substring(LJSI), julia, msg, res);
            } else {
                final Julia j = julia;
                final String s = msg;
                // Any other default value is treated as an ordinary prompt: a dialog asks the
                // user, then confirms the page's prompt with the typed answer or cancels it.
                julia.runOnUiThread(new Runnable() {
                    public void run() {
                        Dialogs.showPromptInput(j, s,  new Dialogs.IPromptResult() {
                            public void ok(String msg) {res.confirm(msg);}
                            public void cancel() {res.cancel();}
                        });
                    }
                });
            } 
        }
        
        // Returning true tells the WebView the prompt is handled here, so it shows no prompt of
        // its own.
        return true;
    }

    public void onResume() {}
    public void onPause() {}
    public void onDestroy() {}
    public boolean onActivityKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean dealt = false;
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Back, menu and search are handed to jsi.metaBack, metaMenu and metaSearch in the
            // page, each wrapped in try so that a missing handler only logs. The method returns
            // true for these three keys and false for all others.
            webView.loadUrl("javascript:try{jsi.metaBack();}catch(e){console.log(\"META BACK Exception: \" + e);};");
            dealt = true;
        } else if(keyCode == KeyEvent.KEYCODE_MENU) {
            webView.loadUrl("javascript:try{jsi.metaMenu();}catch(e){console.log('META MENU: exception\n'+e);};");
            dealt = true;
        } else if(keyCode == KeyEvent.KEYCODE_SEARCH) {
            webView.loadUrl("javascript:try{jsi.metaSearch();}catch(e){console.log('META SEARCH: exception\n'+e);};");
            dealt = true;
        }
        return dealt;
    }
    
    static void defaultOptions(WebView stage) {
        stage.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
        // An initial scale of 100 shows the page at 100 percent.
        stage.setInitialScale(100);
        stage.setVerticalScrollBarEnabled(false);
        stage.requestFocusFromTouch();
    }
    
    static void defaultSettings(WebView stage) {
        WebSettings s = stage.getSettings();
        s.setSavePassword(false);
        s.setSaveFormData(false);
        s.setSupportZoom(false);
        s.setJavaScriptEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    }
    
    private static String baseOf(String url) {
        int cut = url.length();
        int q = url.indexOf('?');
        if(q >= 0 && q < cut) cut = q;
        int h = url.indexOf('#');
        if(h >= 0 && h < cut) cut = h;
        String u = url.substring(0, cut);
        int start = u.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        if(u.indexOf('/', start) < 0) return u + "/";
        return u.substring(0, u.lastIndexOf('/') + 1);
    }
    
    /**
     * Synchronized and static, so ids stay distinct even when WebApps are built on several
     * threads.
     */
    synchronized static int nextWebAppViewId() {return webAppViewId++;}
    synchronized static int webAppViewId() {return webAppViewId;}
    
    /**
     * Subclasses can override the two factories to attach their own clients. Both run from the
     * constructor, before any subclass field initializers have run.
     */
    protected WebViewClient makeWebViewClient() {
        return new WebAppClient(this);
    }
    
    protected WebChromeClient makeWebChromeClient() {
        return new WebAppChrome(this);
    }
    
    Julia          julia = null;
    WebView        webView = null;
    String         webAppUrl = null;
    String         appBaseUrl = null;
    int            viewId;
    boolean        visible = false;
    boolean        loading = false;
    /** Counts page loads, so a load timeout can tell whether its page is still the one loading. */
    int            pageLoads = 0;
    
    long           loadTime = 0L;
    
    boolean saveWwwFormData;
    
    static final String _CLS_ = "julia.WebApp";
    
    static final int LJSI = "jsi:".length();
    static final String JSI = "jsi:";
}
