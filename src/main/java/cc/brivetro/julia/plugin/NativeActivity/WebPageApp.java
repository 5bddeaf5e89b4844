/*
 * A WebApp that reports page loading to its activity by delegation. load shows the progress bar
 * for non-local addresses, onLoadProgress forwards each percentage, and onLoadFinished hides the
 * bar again. Its own inProgress flag allows one show per load and one hide per finish, and local
 * loads never show the bar.
 */
package cc.brivetro.julia.plugin.NativeActivity;

import android.view.KeyEvent;
import android.webkit.WebChromeClient;

import cc.brivetro.julia.Julia;
import cc.brivetro.julia.U;
import cc.brivetro.julia.WebApp;
import cc.brivetro.julia.utils.ArrayValues;
import cc.brivetro.julia.utils.Strings;

public class WebPageApp extends WebApp {
  static final String _CLS_ = "julia.plugin.NativeActivity.WebPageApp";
  
  public WebPageApp(Julia julia) {
    super(julia);
  }

  @Override
  protected WebChromeClient makeWebChromeClient() {
    return new WebPageChrome(this);
  }
  
  @Override
  public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
    // Every key is reported as not handled.
    return false;
  }

  @Override
  public void onLoadProgress(int progress) {
    ArrayValues params = new ArrayValues(1);
    params.put(WebPage.PROGRESS, progress);
    julia().delegate("onLoadProgress", params);
  }
  
  /**
   * Set by load for a non-local address and cleared by onLoadFinished; it pairs each show with a
   * single hide.
   */
  boolean inProgress = false;

  @Override
  public void onLoadFinished(String address) {
    // The parent runs first on every finish, whether or not the bar was shown.
    super.onLoadFinished(address);
    if (inProgress) {
      U.log("julia.plugin.NativeActivity.WebPageApp.onLoadFinished: " + address);
      inProgress = false;
      
      // hide progress bar
      ArrayValues params = new ArrayValues(1);
      params.put(0, false);
      julia().delegate("showProgressBar", params);
    }
  }
  
  @Override
  public void load(String address, long secs) {
    // Strings.startsWith returns false for null, so a null address also counts as non-local and
    // shows the bar.
    if (!Strings.startsWith(address, LOCAL_URL)) {
      // not loading yet
      if (!inProgress) {
        U.log("julia.plugin.NativeActivity.WebPageApp.load: " + address);
        inProgress = true;
        
        // show progress bar
        ArrayValues params = new ArrayValues(1);
        params.put(0, true);
        julia().delegate("showProgressBar", params);
      }
    }
    
    super.load(address, secs);
  }

}
