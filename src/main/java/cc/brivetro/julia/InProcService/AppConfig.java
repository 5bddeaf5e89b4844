/*
 * Loads config.json once into a JSON tree and answers typed lookups on it by dotted key paths such
 * as "a.b.c". The instance method builds the single shared object and caches the AppKey and
 * AppSecret strings, which the static appKey and appSecret accessors then return. Each reader
 * splits the path, walks to the parent object through secondLastObject, and reads the last
 * segment. A failed lookup is logged and answered with null, the caller's default, or a shared
 * empty value. putString edits the same in-memory tree and creates any missing parent objects.
 */
package cc.brivetro.julia.InProcService;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cc.brivetro.julia.U;
import cc.brivetro.julia.utils.Files;

import java.util.HashMap;

/**
 * 整个应用的配置
 * 
 * 采用JSON简单格式
 * 
 * config.json
 * 
 */
public class AppConfig {
    /**
     * Synchronized so that concurrent first calls build only one instance. The Context is used
     * only on that first call; later calls return the cached object whatever Context they pass.
     */
    public static synchronized AppConfig instance(Context ctx) {
        if(singleton == null) {
            singleton = new AppConfig(ctx);
            // The two credentials are read once here, so a later putString of AppKey or AppSecret
            // does not change what appKey() and appSecret() return.
            appKey = singleton.getString("AppKey");
            appSecret = singleton.getString("AppSecret");
        }
        return singleton;
    }
    
    AppConfig(Context ctx) {
        // If the read gives null or the text is not valid JSON, json stays null.
        String s = Files.readAllToString(ctx, configFile);
        if(s != null)
            try {json = new JSONObject(s);}
            catch(JSONException ex) {if(U.isDebug(ctx)) ex.printStackTrace();}
    }
    
    public static String appKey() {
        // Throws until instance has run at least once; after that the result can still be null if
        // config.json has no AppKey.
        if(singleton == null) throw new IllegalStateException(_CLS_+".appKey: AppConfig has not been initialized yet!");
        return appKey;
    }
    
    public static String appSecret() {
        if(singleton == null) throw new IllegalStateException(_CLS_+".appSecret: AppConfig has not been initialized yet!");
        return appSecret;
    }
    
    public String getString(String key) {
        JSONObject js;
        // split takes a regular expression, hence the escaped dot in DOT. "Server.Url" gives
        // {"Server", "Url"}, and a key with no dot gives a one-element array that is read straight
        // from the root.
        String[] keys = key.split(DOT);
        js = secondLastObject(keys);
        String s = null;
        // A missing last segment throws, is logged and leaves s null, which the overloads below
        // treat as not found.
        try {s = js.getString(keys[keys.length - 1]);}
        catch(JSONException ex) {if(U.logEnabled()) ex.printStackTrace();}
        return s;
    }
    
    public String getString(String key, String defaultValue) {
        String s = getString(key);
        return s != null ? s : defaultValue;
    }
    
    public boolean getBoolean(String key, boolean v) {
    	JSONObject js;
    	String[] keys = key.split(DOT);
    	js = secondLastObject(keys);
    	// v arrives as the caller's default and is replaced only when the read of the last segment
    	// succeeds.
    	try {v = js.getBoolean(keys[keys.length - 1]);}
		catch(JSONException ex) {if(U.logEnabled()) ex.printStackTrace();}
		return v;
    }
    
    public double getDouble(String key) {
        String s;
        // Goes through getString, so the value's text is what gets parsed. A missing key throws
        // IllegalArgumentException, and text that is not a number makes parseDouble throw
        // NumberFormatException.
        if((s = getString(key)) != null) return Double.parseDouble(s);
        else throw new IllegalArgumentException(_CLS_+".getDouble: cannot find key (" + key + ").");
    }
    
    public double getDouble(String key, double defaultValue) {
        String s = getString(key);
        return s != null ? Double.parseDouble(s) : defaultValue;
    }
    
    public String[] getStringArray(String key) {
        JSONObject js;
        String[] keys = key.split(DOT);
        js = secondLastObject(keys);
        try {
            JSONArray a = js.getJSONArray(keys[keys.length - 1]);
            int len = a.length();
            // An empty JSON array falls through to the shared empty result just like a missing
            // key, so callers cannot tell the two apart.
            if(len > 0) {
                String[] ss = new String[len];
                for(int i=0; i<len; i++) ss[i] = a.getString(i);
                return ss;
            }
        }
        catch(JSONException ex) {if(U.logEnabled()) ex.printStackTrace();}
        return NULL;
    }
    
    public HashMap<String, String> getStringMap(String key) {
        JSONObject js;
        String[] keys = key.split(DOT);
        js = secondLastObject(keys);
        // Starts as the shared empty map, which is also what a missing key, a non-object value or
        // any failed read returns. Every such caller gets this same instance, so adding entries to
        // it would show up in later empty results.
        HashMap<String, String> map = NULL_MAP;
        try {
            js = js.getJSONObject(keys[keys.length - 1]);
            JSONArray names = js.names();
            // names() gives null for an empty object, which gives an empty map.
            if(names == null) names = new JSONArray();
            map = new HashMap<String, String>(names.length());
            for(int i=0; i<names.length(); i++) {
                String k = names.getString(i);
                map.put(k,  js.getString(k));
            }
        }
        catch(JSONException ex) {
            if(U.logEnabled()) ex.printStackTrace();
            map = NULL_MAP;
        }
        return map;
    }
    
    public HashMap<String, String> [] getArrayOfStringMaps(String key) {
        JSONObject js;
        String[] keys = key.split(DOT);
        js = secondLastObject(keys);
        HashMap<String, String>[] array = NULL_ARRAY_OF_MAP;
        try {
            JSONArray jsArray = js.getJSONArray(keys[keys.length - 1]);
            // An empty JSON array returns the shared zero-length array without allocating a new
            // one.
            if(jsArray.length() == 0) return array;
            array = new HashMap[jsArray.length()];
            for(int i=0; i<jsArray.length(); i++) {
                // Every element must be an object. A single element that is not makes the whole
                // call drop to the catch and return the empty array, discarding the maps already
                // built.
                js = jsArray.getJSONObject(i);
                JSONArray names = js.names();
                if(names == null) names = new JSONArray();
                array[i] = new HashMap<String,String>(names.length());
                for(int n=0; n<names.length(); n++) {
                    String k = names.getString(n);
                    array[i].put(k, js.getString(k));
                }
            }
        }
        catch(JSONException ex) {
            if(U.logEnabled()) ex.printStackTrace();
            array = NULL_ARRAY_OF_MAP;
        }
        return array;
    }
    
    public HashMap<String, HashMap<String, String>> getMapOfMap(String key) {
        JSONObject js;
        String[] keys = key.split(DOT);
        js = secondLastObject(keys);
        HashMap<String, HashMap<String, String>> map = NULL_MAP_OF_MAP;
        try {
            js = js.getJSONObject(keys[keys.length - 1]);
            JSONArray names = js.names();
            if(names == null) names = new JSONArray();
            map = new HashMap<String, HashMap<String, String>>(names.length());
            for(int i=0; i<names.length(); i++) {
                JSONObject map2;
                String k = names.getString(i);
                // Every member of the outer object must itself be an object. One scalar member
                // sends the whole call to the catch and an empty result.
                map2 = js.getJSONObject(k);
                JSONArray names2 = map2.names();
                if(names2 == null) names2 = new JSONArray();
                HashMap<String, String> x = new HashMap<String, String>(names2.length());
                for(int n=0; n<names2.length(); n++) {
                    String kk = names2.getString(n);
                    x.put(kk, map2.getString(kk));
                }
                map.put(k, x);
            }
        }
        catch(JSONException ex) {
            if(U.logEnabled()) ex.printStackTrace();
            map = NULL_MAP_OF_MAP;
        }
        return map;
    }
    
    /*
     * 返回最后一级对象容器，没有就返回null
     */
    public JSONObject secondLastObject(String[] keys) {
        JSONObject js = json;
        // Walks every segment but the last: for {"a","b","c"} it descends into a, then b, and
        // returns b, the object expected to hold c. A missing or non-object segment stops the walk
        // and gives null, and a one-segment key returns the root json unchanged.
        for(int i=0; i<keys.length - 1; i++) {
            String k = keys[i];
            try {js = js.getJSONObject(k);}
            catch(JSONException ex) {
                if(U.logEnabled()) ex.printStackTrace();
                js = null;
                break;
            }
        }
        return js;
    }
    
    public void putString(String key, String v) {
        JSONObject js; String k;
        String[] keys = key.split(DOT);
        js = json;
        for(int i=0; i<keys.length - 1; i++) {
            k = keys[i];
            JSONObject x = null;
            try {
                // A missing segment, or one that holds a non-object value, throws here and leaves
                // x null. A new empty object is then put under that name, replacing any non-object
                // value.
                x = js.getJSONObject(k);
                if(x == JSONObject.NULL) x= null;
            }
            catch(JSONException ex) {
                U.log(_CLS_+".putString: Override existing key: " + key + "("+i+")");
            }
            if(x == null) {
                x = new JSONObject();
                try {js.put(k, x);}
                catch(JSONException ex) {ex.printStackTrace(); return;}
            }
            js = x;
        }
        // Only the in-memory tree changes; nothing in this class writes it back to config.json.
        try {js.put(keys[keys.length - 1], v);}
        catch(JSONException ex) {ex.printStackTrace();}
    }
    
    
    JSONObject json;
    
    
    static AppConfig singleton = null;
    static String appKey, appSecret;
    
    /**
     * Shared empty results that the readers return instead of null.
     */
    static final String[] NULL = new String[0];
    static final HashMap<String, String> NULL_MAP = new HashMap<String, String>();
    static final HashMap<String, HashMap<String, String>> NULL_MAP_OF_MAP = new HashMap<String, HashMap<String, String>>();
    static final HashMap<String, String> [] NULL_ARRAY_OF_MAP = new HashMap[0];
    
    static final String configFile = "config.json";
    
    public static final String SaveWWWFormDataAndPassword = "SaveWWWFormDataAndPassword";
    
    static final String DOT = "\\.";
    
    static final String _CLS_ = "julia.InProcService.AppConfig";
    
    
}
