/*
 * Answers "getGeoLocation" with the service's current location as a JSON object, or cancels the
 * prompt when no location is available.
 */
package cc.brivetro.julia.plugin;

import android.location.Location;
import android.webkit.JsPromptResult;

import org.json.JSONException;
import org.json.JSONObject;
import cc.brivetro.julia.InProcService.InProcBinder;
import cc.brivetro.julia.Julia;

import java.util.HashMap;

public class GeoLocation implements Interfaces.ICmd, Interfaces.IRegister {
	@Override
	public void register(HashMap<String, Interfaces.ICmd> cmds) {
		cmds.put("getGeoLocation", this);
	}

	@Override
	public void jsi(Julia a, String param, JsPromptResult jsResult) {
		InProcBinder b = a.inProcBinder();
		// Without the service there is no fix to give, as when no provider has one.
		Location l = b == null ? null : b.getGeoLocation();
		if(l == null)
			jsResult.cancel();
		else {
			JSONObject o = new JSONObject();
			try {
				// A location that reports accuracy but no altitude yields only the keys lat, lon
				// and accuracy; the optional keys appear only when the Location says it has them.
				o.put("lat", l.getLatitude());
				o.put("lon", l.getLongitude());
				if(l.hasAccuracy())
					o.put("accuracy", l.getAccuracy());
				if(l.hasAltitude())
					o.put("altitude", l.getAltitude());
				jsResult.confirm(o.toString());
			} catch (JSONException e) {
				// A failed put also cancels, so the page sees the same outcome as when there is no
				// location.
				e.printStackTrace();
				jsResult.cancel();
			}
		}
	}

}
