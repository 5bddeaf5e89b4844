/*
 * A chrome client that never cuts scripts off on timeout and splits JavaScript prompts by origin.
 * Prompts from LOCAL_URL pages, or from lowercased https URLs fully matching TRUSTED_HOSTS, go to
 * webApp().onRuntimeRequest. Any other prompt is shown to the user as a plain input dialog, and
 * the dialog's answer confirms or cancels the JsPromptResult.
 */
package cc.brivetro.julia.plugin.NativeActivity;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import cc.brivetro.julia.Interfaces;
import cc.brivetro.julia.U;
import cc.brivetro.julia.WebApp;
import cc.brivetro.julia.WebAppChrome;
import cc.brivetro.julia.utils.Dialogs;
import cc.brivetro.julia.utils.Strings;

import java.util.regex.Pattern;

/** Removed JS timeout.
 */
public class WebPageChrome extends WebAppChrome {
  static final String _CLS_ = "julia.plugin.NativeActivity.WebPageChrome";

  public WebPageChrome(Interfaces.IWebApp webApp) {
    super(webApp);
  }

  @Override
  public boolean onJsTimeout() {
    return true;
  }

  /** For example, ".webhost.example/.*" for "www.webhost.example" or "app.webhost.example",
   *  over https only, so script injected into a plain-http page is not trusted.
   */
  static final Pattern[] TRUSTED_HOSTS = new Pattern[] {
    Pattern.compile("^https://[^/?#@\\\\]*\\.webhost\\.example/.*")
  };  
  
  boolean trustedHosts(String url) {
    if (Strings.empty(url)) {
      return false;
    }
    if (Strings.startsWith(url, WebApp.LOCAL_URL)) {
      return true;
    }
    
    // Lowercasing makes the scheme and host checks case-insensitive; only the path, which the
    // pattern allows to be anything, is otherwise affected.
    String urlLow = url.toLowerCase();
    for (int i = 0; i < TRUSTED_HOSTS.length; ++i) {
      if (TRUSTED_HOSTS[i].matcher(urlLow).matches()) {
        return true;
      }
    }
    
    return false;
  }
  
  @Override
  public boolean onJsPrompt(WebView view, String url, String msg,
      String defaultValue, final JsPromptResult result) {
    
    // untrusted request
    if (!trustedHosts(url)) {
      // do not call webApp().onRuntimeRequest(.)
      U.log("julia.plugin.NativeActivity.WebPageChrome.onJsPrompt: " +
          "webpage url = " + webApp().mainFrameUrl() +
          "\n    Requesting url = " + url + ", default = " + defaultValue +
          ", msg = " + msg);
      U.log("julia.plugin.NativeActivity.WebPageChrome.onJsPrompt: ");
      // The JsPromptResult is completed only later from a dialog button, and returning true tells
      // the WebView that this client owns the prompt.
      Dialogs.showPromptInput(webApp().julia(), msg, new Dialogs.IPromptResult() {
        @Override
        public void cancel() { result.cancel(); }
        @Override
        public void ok(String text) { result.confirm(text);
        }
      });
      return true;
    }
    
    // trusted request
    return webApp().onRuntimeRequest(url, msg, defaultValue, result);
  }
  
}
