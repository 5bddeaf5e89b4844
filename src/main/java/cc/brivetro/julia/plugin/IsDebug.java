/*
 * Implements "debug", answering "true" or "false" from U.isDebug for the running Julia instance.
 */
package cc.brivetro.julia.plugin;

import android.webkit.JsPromptResult;

import cc.brivetro.julia.Julia;
import cc.brivetro.julia.U;

import java.util.HashMap;

public class IsDebug implements Interfaces.ICmd, Interfaces.IRegister {
	@Override
	public void jsi(Julia a, String param, JsPromptResult jsResult) {
		jsResult.confirm(U.isDebug(a) ? "true" : "false");
	}
	@Override
	public void register(HashMap<String, Interfaces.ICmd> cmds) {
		cmds.put("debug", this);
	}
}
