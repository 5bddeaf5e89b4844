package cc.brivetro.julia.plugin;

import android.webkit.JsPromptResult;

import cc.brivetro.julia.Julia;
import cc.brivetro.julia.utils.Dialogs;
import cc.brivetro.julia.utils.Strings;

import java.util.HashMap;

public class ModalAlert implements Interfaces.ICmd, Interfaces.IRegister {
	@Override
	public void register(HashMap<String, Interfaces.ICmd> cmds) {
		// The page reaches this with prompt(message, "jsi:modalAlert"), and p is the message
		// shown.
		cmds.put("modalAlert", this);
	}

	@Override
	public void jsi(final Julia a, final String p, final JsPromptResult jsResult) {
		// The dialog is built on the UI thread, whichever thread jsi runs on.
		a.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// the prompt is answered only when OK is tapped, so the page waits as for an alert
				Dialogs.errorDialog(a, "", p, Strings.R(a, android.R.string.ok), new Dialogs.IErrorResult() {
					@Override
					public void ok() {
						jsResult.confirm("true");
					}
				});
			}
		});
	}
}
