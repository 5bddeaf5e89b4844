/*
 * Invokes a named JavaScript function in the web app by building a javascript: URL and passing it
 * to IWebApp.load with a timeout of 0. The string form passes one escaped string literal. The
 * JSONArray form spreads the array as arguments, and the boolean overloads wrap their values into
 * an array for it. Every form logs and does nothing when the callback name is empty.
 */
package cc.brivetro.julia;

import org.json.JSONArray;
import org.json.JSONObject;
import cc.brivetro.julia.utils.Strings;

public class CallbackToJs {

    ///// Static Fields ///////////////////////////////////////////////////////////////////
    static final String _CLS_ = "julia.CallbackToJs";

    ///// Instance Fields /////////////////////////////////////////////////////////////////
    Interfaces.IWebApp webApp;
    /**
     * Name of the global JavaScript function to call; it is put into the URL without escaping.
     */
    String cbName;

    ///// Constructor /////////////////////////////////////////////////////////////////////
    public CallbackToJs(Interfaces.IWebApp webApp, String cbName) 
    {
        this.webApp = webApp;
        this.cbName = cbName;
    }

    ///// Methods /////////////////////////////////////////////////////////////////////////
    public void call(String js) 
    {
        if (Strings.empty(cbName)) {
            U.log("julia.CallbackToJs.call(String): empty cbName.");
            return;
        }

        String s = "javascript:" + cbName + "('" + escapeJs(js) + "');";
        U.log("julia.CallbackToJs.call(String): " + s);
        webApp.load(s, 0L);
    }

    public void call(JSONArray args)
    {
        if (Strings.empty(cbName)) {
            U.log("julia.CallbackToJs.call(JSONArray): empty cbName.");
            return;
        }

        String s;
        if (args == null)
            s = "[]";
        else
            s = args.toString();

        U.log("julia.CallbackToJs.call(JSONArray): " + s);
        // apply spreads the array, so [true, "x"] calls cbName(true, "x"). The WebView
        // percent-decodes javascript: URLs, so '%', which JSON text holds only inside strings,
        // is sent as \u0025.
        webApp.load("javascript:" + cbName + ".apply(null, " + s.replace("%", "\\u0025") + ");", 0L);
    }

    public void call(boolean successfull) 
    {
        JSONArray j = new JSONArray();
        j.put(successfull);
        call(j);
    }

    public void call(boolean success, JSONObject js) 
    {
        JSONArray j = new JSONArray();
        j.put(success);
        j.put(js);
        call(j);
    }

    public void call(boolean successful, String s)
    {
        JSONArray j = new JSONArray();
        j.put(successful);
        j.put(s);
        call(j);
    }

    private static String escapeJs(String s)
    {
        // String.valueOf turns null into the text null, so a null argument is sent as that word
        // rather than failing.
        String in = String.valueOf(s);
        StringBuilder sb = new StringBuilder(in.length() + 16);
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
                    || c == '%' || c == '\u2028' || c == '\u2029') {
                String h = Integer.toHexString(c);
                sb.append("\\u");
                for (int k = h.length(); k < 4; k++)
                    sb.append('0');
                sb.append(h);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
