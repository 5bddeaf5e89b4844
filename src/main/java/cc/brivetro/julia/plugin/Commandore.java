/*
 * Routes a named call from page script to the plugin registered under that name. The static block
 * builds the name-to-handler table once, when the class loads. Every plugin instance, and any
 * field it keeps, is therefore shared by all calls. If two plugins put the same name, the later
 * registration replaces the earlier one.
 */
package cc.brivetro.julia.plugin;

import android.webkit.JsPromptResult;

import cc.brivetro.julia.Julia;
import cc.brivetro.julia.U;

import java.util.HashMap;

public class Commandore {
	static final String _CLS_ = "julia.plugin.Commandore";
	static final HashMap<String, Interfaces.ICmd> cmds = new HashMap<String, Interfaces.ICmd>();
	static {
		(new IsDebug()).register(cmds);
		(new LoadUrl()).register(cmds);
		(new ModalAlert()).register(cmds);
		(new ModalLoadingIndicator()).register(cmds);
		(new InputManager()).register(cmds);
		(new StockCameraSnap()).register(cmds);
		(new StartActivity()).register(cmds);
		(new Ajax()).register(cmds);
		(new ImgFetcher()).register(cmds);
		(new SQLBridge()).register(cmds);
		(new GeoLocation()).register(cmds);
	}
	public static void exec(String fnName, Julia a, String param, JsPromptResult jsResult) {
		Interfaces.ICmd fn = cmds.get(fnName);
		if(fn != null)
			fn.jsi(a, param, jsResult);
		else {
			// An unknown name is answered with "null" so the pending prompt is still settled.
			jsResult.confirm("null");
			U.log(_CLS_ + ".exec: PANIC. unknown fnName: " + fnName);
		}
	}
}
