/*
 * Opens a native activity from page script and passes its result back to a named script callback.
 * "startActivityForResult" builds an Intent for the named class, or for a default class, with an
 * optional "param" extra. It hands the Intent to Julia together with an ActivityResult callback.
 * "finishActivity" ends the current activity with RESULT_OK and puts the page's JSON under the
 * "JSON" extra, the same key ActivityResult reads.
 */
package cc.brivetro.julia.plugin;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JsPromptResult;

import org.json.JSONException;
import org.json.JSONObject;
import cc.brivetro.julia.CallbackToJs;
import cc.brivetro.julia.Julia;
import cc.brivetro.julia.U;
import cc.brivetro.julia.utils.Strings;

import java.util.HashMap;

public class StartActivity implements Interfaces.ICmd, Interfaces.IRegister {
	static final String _CLS_ = "julia.plugin.StartActivity";
	static final String DEFAULT_ACTIVITY_CLASS_NAME = "cc.brivetro.julia.plugin.NativeActivity.WebPage";
	@Override
	public void register(HashMap<String, Interfaces.ICmd> cmds) {
		cmds.put("startActivityForResult", this);
		cmds.put("finishActivity",         new FinishActivity());
	}
	@Override
	public void jsi(Julia a, String param, JsPromptResult jsResult) {
		ClassLoader ldr = StartActivity.class.getClassLoader();
		String clsName = null;
		try {
			JSONObject o = new JSONObject(param);
			String activityParam = null;
			try {
				// The class name and the parameter are optional; a missing key leaves them null.
				clsName = o.getString("activityClassFullname");
			} catch(JSONException e) {}
			try {
				activityParam = o.getString("activityParam");
			} catch(JSONException e) {}
			// A literal "null" string counts as absent, so {"activityClassFullname":"null"} opens
			// the default class.
			if(Strings.empty(clsName) || clsName.equals("null")) {
				clsName = DEFAULT_ACTIVITY_CLASS_NAME;
			}

			// onResult is required; without it the answer is "null" and no activity starts.
			String cbName = o.getString("onResult");
			// Loads the class through this class's own loader; an unknown name answers "null".
			Intent i = new Intent(a, ldr.loadClass(clsName));
			if(!Strings.empty(activityParam) && !activityParam.equals("null"))
				i.putExtra("param", activityParam);
			a.startActivityForResult(new ActivityResult(a, cbName), i);
			jsResult.confirm("true");
		} catch (ClassNotFoundException e) {
			U.log(_CLS_ + ": Activity class (" + clsName + ") cannot be found.");
			jsResult.confirm("null");
		} catch (JSONException e) {
			U.log(_CLS_ + ": " + e.toString());
			jsResult.confirm("null");
		}
	}
	class ActivityResult extends CallbackToJs implements cc.brivetro.julia.Interfaces.IActivityResult {
		public ActivityResult(Julia j, String cb) {
			super(j.webApp(), cb);
		}
		@Override
		public void onActivityResult(int resultCode, Intent i) {
			// Any outcome other than RESULT_OK with a JSON-object extra calls back with "false".
			if(resultCode == Activity.RESULT_CANCELED)
				call("false");
			else if(resultCode == Activity.RESULT_OK) {
				// data should have a "JSON".
				if(i == null)
					call("false");
				else {
					try {
						// Parsing and then re-serializing checks that the extra is a JSON object
						// before it reaches script.
						JSONObject js = new JSONObject(i.getStringExtra("JSON"));
						call(js.toString());
					} catch (JSONException e) {
						if(U.logEnabled()) e.printStackTrace();
						call("false");
					}
				}
			} else
				call("false");
		}
	}
	class FinishActivity implements Interfaces.ICmd {
	@Override
	public void jsi(final Julia a, final String json, JsPromptResult jsResult) {
		jsResult.confirm("true");
		a.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Intent i = null;
				// An empty or null json sends no Intent, so an ActivityResult receiving this
				// result gets null and reports "false" despite RESULT_OK.
				if(json != null && !json.equals("")) {
					i = new Intent();
					i.putExtra("JSON", json);
				}
				a.setResult(Activity.RESULT_OK, i); // always return OK
				a.finish();
			}
		});
	}
	}

}
