/*
 * An activity that shows one web page inside the app's default view, with a horizontal progress
 * bar under the web view. onCreate takes the address from the "param" intent extra, and
 * makeWebAppStarter loads it when one was given. makeWebApp installs WebPageApp, which passes the
 * names "showProgressBar" and "onLoadProgress" to delegate along with an ArrayValues argument. The
 * inProgress flag tracks whether the bar is shown, and progress values are applied only while it
 * is.
 */
package cc.brivetro.julia.plugin.NativeActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cc.brivetro.julia.Interfaces;
import cc.brivetro.julia.Julia;
import cc.brivetro.julia.U;
import cc.brivetro.julia.WebAppStarter;
import cc.brivetro.julia.utils.ArrayValues;
import cc.brivetro.julia.utils.Strings;

public class WebPage extends Julia {
  static final String _CLS_ = "julia.plugin.NativeActivity.WebPage";
  
  /** Intent Param tag name.
   */  
  public final static String PARAM = "param";

  /**
   * The ArrayValues index that WebPageApp.onLoadProgress writes to and onLoadProgress reads from;
   * because it is a mutable static, changing it changes both sides at once.
   */
  public static int PROGRESS = 0;

  @Override
  protected void makeSplash() {
    // no splash screen
  }
  
  /**
   * Set only by showProgressBar and mirrors whether the bar is visible.
   */
  boolean inProgress = false;
  
  @Override
  public void makeDefaultView() {
    super.makeDefaultView();
    
    // make the webview as 100% with 1.0 weight
    webApp().webView().setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

    // progress is assigned only here; showProgressBar and onLoadProgress dereference it without a
    // null check.
    progress = new ProgressBar(this, null,
        android.R.attr.progressBarStyleHorizontal);
    
    progress.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
    holder.addView(progress);
    progress.setVisibility(View.GONE);
  }
  
  String url = null;
  ProgressBar progress;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // A missing or empty extra leaves url null, so makeWebAppStarter falls back to the parent's
    // starter.
    Bundle extras = this.getIntent().getExtras();
    if (extras != null) {
      String p = extras.getString(PARAM);
      if (!Strings.empty(p)) {
        url = p;
      }
    }
    
    super.onCreate(savedInstanceState);
  }
  
  @Override 
  public WebAppStarter makeWebAppStarter() {
    if (Strings.empty(url)) {
      return super.makeWebAppStarter();
    }
    return new Starter(this, url);
  }
  
  @Override
  protected Interfaces.IWebApp makeWebApp() {
    return new WebPageApp(this);
  }
  
  /** Delegation for WebPageApp.
   *  @see julia.plugin.NativeActivity.WebPageApp.load()
   */  
  public void showProgressBar(ArrayValues params) {
    boolean show = (Boolean) params.get(0);
    // Acts only when the value changes, so a repeated show or hide neither logs nor touches the
    // view.
    if (inProgress != show) {
      U.log("julia.plugin.NativeActivity.WebPage.showProgressBar: " + show);
      inProgress = show;
      progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }
  /**
   * Delegation for WebPageApp.
   * 
   * @see julia.plugin.NativeActivity.WebPageApp.onLoadProgress()
   */
  public void onLoadProgress(ArrayValues params) {
    // Progress reports that arrive while the bar is hidden are dropped.
    if (inProgress) {
      // 0 - 100
      int percent = (Integer) params.get(PROGRESS);
      U.log("julia.plugin.NativeActivity.WebPage.onLoadProgress: " + percent);
      progress.setProgress(percent);
    }
  }

  /**
   * Starts loading the given address at once, from the constructor, with 0 as the seconds
   * argument.
   */
  class Starter extends WebAppStarter {
    public Starter(Julia julia, String address) {
      setJulia(julia);
      julia.webApp().load(address, 0);
    }
  }
}
