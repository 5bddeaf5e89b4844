/*
 * Bridges page-script requests for signed HTTP calls to the in-process service binder and lets the
 * page poll them by a numeric id. "ajax" starts a request from a JSON description and answers with
 * the id. The page then asks "ajaxFinished" with that id until it reports true, and fetches the
 * response through "ajaxResult". "ajaxGetRequestTokenQ" works on its own, signing a request-token
 * query string without touching the binder. Problems come back as prompt answers rather than
 * exceptions: "false" for a start that could not be made, and "null" for a result that is missing.
 */
package cc.brivetro.julia.plugin;

import android.webkit.JsPromptResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cc.brivetro.julia.InProcService.InProcBinder;
import cc.brivetro.julia.Julia;
import cc.brivetro.julia.U;
import cc.brivetro.julia.oauth.OAuth;

import java.util.HashMap;

public class Ajax implements Interfaces.ICmd, Interfaces.IRegister {
	static final String _CLS_ = "julia.plugin.Ajax";
	@Override
	public void register(HashMap<String, Interfaces.ICmd> cmds) {
		// This instance serves "ajax", while each of the three helper commands gets its own
		// inner-class instance.
		cmds.put("ajax",                    this);
		cmds.put("ajaxFinished",            new AjaxFinished());
		cmds.put("ajaxResult",              new AjaxResult());
		cmds.put("ajaxGetRequestTokenQ", new GetRequestTokenQ());
	}

	@Override
	public void jsi(Julia a, String param, final JsPromptResult jsResult) {
		final InProcBinder b = a.inProcBinder();
		// Answers "false", the same value the page gets for malformed input.
		if(b == null) {
			U.log(_CLS_ + ".ajax: binder is null");
			jsResult.confirm("false");
			return;
		}
		try {
			HashMap<String, String> data = new HashMap<String, String>();
			// Expects url, accKey, accSecret and type as strings, plus a data object; if any of
			// them is missing, getString or getJSONObject throws JSONException and the page gets
			// "false".
			JSONObject jo = new JSONObject(param);
			String url = jo.getString("url");
			String accKey = jo.getString("accKey");
			String accSecret = jo.getString("accSecret");
			String type = jo.getString("type");
			JSONObject payload = jo.getJSONObject("data");
			JSONArray keys = payload.names();
			// Every data value is read with getString, so {"n":5} is sent as the string "5";
			// names() gives null for an empty object, and the loop condition allows that.
			for(int i=0; keys!=null&&i<keys.length(); ++i)
				data.put((String)keys.get(i), payload.getString((String)keys.get(i)));
			int id = b.oauthRequest(type, url, accKey, accSecret, data);
			jsResult.confirm("" + id);
		} catch(JSONException e) {
			U.log(_CLS_ + ".ajax: " + e);
			jsResult.confirm("false");
		}
	}

	class GetRequestTokenQ implements Interfaces.ICmd {
	@Override
	public void jsi(Julia a, String param, JsPromptResult jsResult) {
		HashMap<String, String> data = new HashMap<String, String>();
		try {
			JSONObject jo = new JSONObject(param);
			String url = jo.getString("url");
			JSONObject payload = jo.getJSONObject("data");
			JSONArray keys = payload.names();
			for(int i=0; keys!=null&&i<keys.length(); ++i)
				data.put((String)keys.get(i), payload.getString((String)keys.get(i)));
			String q = OAuth.signRequestTokenAsQueryString(url, data);
			// A signed string is wrapped in double quotes so the answer reads as a script string
			// literal; when there is no signature, the answer is the bare word null.
			jsResult.confirm(q == null ? "null" : "\"" + q + "\"");
		} catch (JSONException e) {
			U.log(_CLS_ + ".GetRequestTokenQ: " + e);
			jsResult.confirm("false");
		}
	}
	}

	class AjaxResult implements Interfaces.ICmd {
	@Override
	public void jsi(Julia a, String param, JsPromptResult jsResult) {
		try {
			// A non-numeric id answers "null", the same as a missing binder.
			int id = Integer.parseInt(param);
			InProcBinder b = a.inProcBinder();
			if(b == null) {
				U.log(_CLS_ + ".AjaxResult: binder is null");
				jsResult.confirm("null");
				return;
			}

			String resp = b.oauthRequestResponse(id);
			jsResult.confirm(resp);
		} catch(NumberFormatException e) {
			U.log(_CLS_ + ".AjaxResult: cannot parse id: " + param);
			jsResult.confirm("null");
		}
	}
	}

	class AjaxFinished implements Interfaces.ICmd {
	@Override
	public void jsi(Julia a, String param, JsPromptResult jsResult) {
		try {
			int id = Integer.parseInt(param);
			InProcBinder b = a.inProcBinder();
			if(b == null) {
				U.log(_CLS_ + ".AjaxFinished: binder is null");
				// Reports finished when no binder exists or the id cannot be parsed, so a polling
				// loop stops rather than waiting on a request that cannot be checked.
				jsResult.confirm("true");
			}
			else
				jsResult.confirm(b.oauthRequestFinished(id) ? "true" : "false");
		} catch(NumberFormatException e) {
			U.log(_CLS_ + ".AjaxFinished: cannot parse id: " + param);
			jsResult.confirm("true");
		}
	}
	}
}
