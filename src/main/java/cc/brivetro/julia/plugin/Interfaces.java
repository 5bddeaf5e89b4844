/*
 * Declares the two contracts each plugin implements: answering a named call through the prompt
 * result, and adding its names to the command table.
 */
package cc.brivetro.julia.plugin;

import android.webkit.JsPromptResult;

import cc.brivetro.julia.Julia;

import java.util.HashMap;

public class Interfaces {
	public static interface ICmd {
		public void jsi(Julia a, String param, JsPromptResult jsResult);
	}
	public static interface IRegister {
		public void register(HashMap<String, ICmd> cmds);
	}
}
