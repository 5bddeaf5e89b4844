/*
 * Shows a single progress dialog, using the parameter as its message, and closes it on
 * "closeModalLoadingIndicator". The dlg field, shared by both commands, marks whether a dialog is
 * up. A second show, or a close when nothing is shown, answers "false".
 */
package cc.brivetro.julia.plugin;

import android.app.ProgressDialog;
import android.webkit.JsPromptResult;

import cc.brivetro.julia.Julia;
import cc.brivetro.julia.U;

import java.util.HashMap;

public class ModalLoadingIndicator implements Interfaces.ICmd, Interfaces.IRegister {
	ProgressDialog dlg = null;
	@Override
	public void register(HashMap<String, Interfaces.ICmd> cmds) {
		cmds.put("modalLoadingIndicator", this);
		cmds.put("closeModalLoadingIndicator", new Close());
	}

	@Override
	public void jsi(final Julia a, final String p, final JsPromptResult jsResult) {
		if(dlg != null) {
			U.log("jsi:ModalLoadingIndicator: already shown!");
			jsResult.confirm("false");
			return;
		}

		a.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Indeterminate and not cancelable, so the back key cannot dismiss it; the prompt
				// is only answered once the dialog exists.
				dlg = ProgressDialog.show(a, "", p, true, false);
				jsResult.confirm("true");
			}
		});
	}

	class Close implements Interfaces.ICmd {
	@Override
	public void jsi(final Julia a, String p, final JsPromptResult jsResult) {
		if(dlg == null) {
			U.log("jsi:ModalLoadingIndicator: not shown!");
			jsResult.confirm("false");
			return;
		}

		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dlg.dismiss();
				jsResult.confirm("true");
			}
		});
		dlg = null;
	}
	}
}
