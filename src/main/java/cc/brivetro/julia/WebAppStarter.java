/*
 * Loads the app's start page, then calls the page's jsi.startApp once the page has finished
 * loading and the service has connected, in either order. The start URL is the config value Index,
 * or the bundled index page when that value is empty.
 */
package cc.brivetro.julia;

import cc.brivetro.julia.InProcService.AppConfig;
import cc.brivetro.julia.utils.Strings;

public class WebAppStarter {
    protected WebAppStarter() {}

	public WebAppStarter(Julia julia) {
	    String url = AppConfig.instance(julia).getString(CONFIG_INDEX);
	    if(Strings.empty(url)) url = INDEX;
	    this.julia = julia;
		julia.webApp().load(url, 0L);
	}

	public void loadFinished() {
		U.log(_CLS_+".loadFinished: yeah!");
		boolean go = false;
		// Each flag is set, and both are read, under one lock, so when the two events arrive on
		// different threads the later of them sees both flags set and starts the app.
		synchronized(this) {
			loaded = true;
			go = (loaded && connected);
		}
		if(go) startApp();
	}
	public void serviceConnected() {
	    U.log(_CLS_+".serviceConnected: yeah!");
		boolean go = false;
		synchronized(this) {
			connected = true;
			go = (loaded && connected);
		}
		if(go) startApp();
	}
	public void startApp() {
	    final Interfaces.IWebApp webApp = julia.webApp();
	    julia.runOnUiThread(new Runnable() {
	       public void run() {
	           // The existence check and the try let pages without jsi.startApp load without a
	           // script error.
	           webApp.load("javascript:try{if(jsi.startApp) jsi.startApp();}catch(e){};", 0L);
	       }
	    });
	}
	protected void setJulia(Julia julia) {this.julia = julia;}
	
	Julia julia;
	boolean loaded = false;
	boolean connected = false;
	
	static final String _CLS_ = "julia.WebAppStarter";
	
	static final String INDEX = "file:///android_asset/www/index.html";
	static final String CONFIG_INDEX = "Index";
}
