/*
 * Implements "hideInputManager", which asks the input method service to hide the soft keyboard for
 * the web view's window. It answers "true" only if the keyboard was actually hidden.
 */
package cc.brivetro.julia.plugin;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;

import cc.brivetro.julia.Julia;
import cc.brivetro.julia.U;

import java.util.HashMap;

public class InputManager implements Interfaces.ICmd, Interfaces.IRegister {
	@Override
	public void register(HashMap<String, Interfaces.ICmd> cmds) {
		cmds.put("hideInputManager", this);
	}
	@Override
	public void jsi(Julia a, String param, JsPromptResult jsResult) {
		InputMethodManager mgr = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The web view's window token picks the window whose keyboard is hidden.
		boolean hidden = mgr.hideSoftInputFromWindow(a.webApp().webView().getWindowToken(), 0);
		U.log("hideInputManager: " + hidden);
		jsResult.confirm(hidden ? "true" : "false");
	}
}
