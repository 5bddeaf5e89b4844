/*
 * Implements "loadURL", whose raw parameter is the URL to load in the web app, and "hideSplash".
 * Both answer "true" and post the real work to the UI thread, where web views must be handled.
 */
package cc.brivetro.julia.plugin;

import android.webkit.JsPromptResult;

import cc.brivetro.julia.Julia;

import java.util.HashMap;

public class LoadUrl implements Interfaces.ICmd, Interfaces.IRegister {
	@Override
	public void register(HashMap<String, Interfaces.ICmd> cmds) {
		cmds.put("loadURL", this);
		cmds.put("hideSplash", new HideSplash());
	}

	@Override
	public void jsi(final Julia j, final String url, final JsPromptResult jsResult) {
		// The prompt is settled before the load is posted, so "true" only means the load was
		// scheduled.
		jsResult.confirm("true");
		j.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				j.webApp().load(url, 0);
			}
		});
	}

	class HideSplash implements Interfaces.ICmd {
	@Override
	public void jsi(final Julia j, String url, JsPromptResult jsResult) {
		j.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				j.hideSplash();
			}
		});
		jsResult.confirm("true");
	}
	}
}
