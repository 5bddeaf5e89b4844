/*
 * Lets page script run SQL through the service binder by database name, using a start-then-poll
 * pattern. "sql" takes a JSON object with dbName, op and args, and answers with a positive clause
 * id or "false". "sqlFinished" and "sqlResult" each take a two-element JSON array of database name
 * and id string. Polling errors answer "true" for finished and "null" for the result, so a waiting
 * loop ends.
 */
package cc.brivetro.julia.plugin;

import android.webkit.JsPromptResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cc.brivetro.julia.InProcService.InProcBinder;
import cc.brivetro.julia.Julia;
import cc.brivetro.julia.U;

import java.util.HashMap;

public class SQLBridge implements Interfaces.ICmd, Interfaces.IRegister {
	boolean debug;
	boolean isDebug() { return true; }

	@Override
	public void register(HashMap<String, Interfaces.ICmd> cmds) {
		cmds.put("sql",         this);
		cmds.put("sqlFinished", new SQLFinished());
		cmds.put("sqlResult",   new SQLResult());
	}

	@Override
	public void jsi(Julia a, String param, JsPromptResult jsResult) {
		// Refreshed from U.isDebug on every call.
		debug = U.isDebug(a);
		try {
			JSONObject args = new JSONObject(param);
			String dbName = null;
			// isNull is true for a missing key as well as a JSON null; in both cases dbName stays
			// null and is passed to the binder that way.
			if(!args.isNull("dbName"))
				dbName = args.getString("dbName");
			else
				U.log("XXXXXXXXXXXXXXXXXXXX Fucker! XXXXXXXXXXXXXXXXXXXXXX");
			String op = args.getString("op");
			JSONArray opArgs = args.getJSONArray("args");

			U.log("jsi:sql: op = " + op + " ARGS: " + opArgs.toString());

			InProcBinder b = a.inProcBinder();
			// No binder, or an id of zero or less from the binder, becomes "false".
			int id = b == null ? 0 : b.startSQLClause(dbName, op, opArgs);
			jsResult.confirm(id <= 0 ? "false" : "" + id);
		} catch(JSONException e) {
			if(isDebug())
				U.log("jsi:SQL: " + e);
			jsResult.confirm("false");
		}
	}

	class SQLResult implements Interfaces.ICmd {
	@Override
	public void jsi(Julia a, String param, JsPromptResult jsResult) {
		try {
			JSONArray args = new JSONArray(param);
			String dbName = null;
			if(!args.isNull(0))
				dbName = args.getString(0);
			else
				U.log("XXXXXXXXXXXXXXXXXXXX Fucker! XXXXXXXXXXXXXXXXXXXXXX");
			// The id travels as a string inside the array: ["main","7"] gives 7, while a
			// non-numeric string throws NumberFormatException, which is caught below.
			int id = Integer.parseInt(args.getString(1));
			InProcBinder b = a.inProcBinder();
			String res = b.sqlResult(dbName, id);
			U.log("SQLBridge: result = " + res);

			jsResult.confirm(res);
		} catch (JSONException e) {
			if(isDebug())
				U.log("jsi:sqlResult: " + e);
			jsResult.confirm("null");
		} catch(Exception any) {
			if(isDebug())
				U.log("jsi:sqlResult: " + any);
			jsResult.confirm("null");
		}
	}
	}

	class SQLFinished implements Interfaces.ICmd {
	@Override
	public void jsi(Julia a, String param, JsPromptResult jsResult) {
		try {
			JSONArray args = new JSONArray(param);
			String dbName = null;
			if(!args.isNull(0))
				dbName = args.getString(0);
			else
				U.log("XXXXXXXXXXXXXXXXXXXX Fucker! XXXXXXXXXXXXXXXXXXXXXX");
			int id = Integer.parseInt(args.getString(1));
			InProcBinder b = a.inProcBinder();
			boolean finished = b.sqlFinished(dbName, id);
			U.log("SQLFinished: " + finished);

			jsResult.confirm(finished ? "true" : "false");
		} catch(JSONException e) {
			if(isDebug())
				U.log("jsi:sqlFinished: " + e);
			// A malformed request counts as finished so polling stops.
			jsResult.confirm("true");
		} catch(Exception any) {
			if(isDebug())
				U.log("jsi:sqlFinished: " + any);
			jsResult.confirm("true");
		}
	}
	}
}
