/*
 * Local binder through which clients of the in-process service reach its workers: HTTP requests go
 * to one HttpWorker, location reads to one GeoWorker, and SQL work to one SQL object per database
 * name, made on first use and kept for the binder's life. onCreate must run before any request,
 * since it creates the workers. Ids come from one counter shared by the whole process.
 */
package cc.brivetro.julia.InProcService;

import android.content.Context;
import android.location.Location;
import android.os.Binder;

import org.json.JSONArray;
import cc.brivetro.julia.U;
import cc.brivetro.julia.utils.Strings;

import java.util.HashMap;
import java.util.Map;

public class InProcBinder extends Binder {
	static final String _CLS_ = "julia.InProcBinder";
	
	GeoWorker geoWorker;
	HttpWorker httpWorker;
	
	Context context;
    Map<String, SQL> sqlClauses = new HashMap<String, SQL>();
    
    /**
     * Static and changed only inside the synchronized getID, so ids are unique across instances;
     * the first is 1, and past Integer.MAX_VALUE the increment wraps to negative values.
     */
    static int idCounter = 0;

	void onCreate(Context ctx) {
		this.context = ctx;
		this.httpWorker = new HttpWorker(context, this);
		this.geoWorker = new GeoWorker(context, this);
		// The geo worker starts here and is stopped in onDestroy along with the HTTP client.
		this.geoWorker.start();
	}
	
	void onDestroy() {
		this.httpWorker.onDestroy();
		this.geoWorker.onDestroy();
	}
	
    public static synchronized int getID() {
        return ++idCounter;
    }
    
    public Location getGeoLocation() {
    	return geoWorker.getLocation();
    }
    
    // ------------- sql requests -------------
    
    public void startNativeSQL(String dbName, SQL.NativeExecutor n)
    {
        SQL sql = getOrCreateSQL(dbName);
        sql.makeNative(this, n);
    }
    
    public int startSQLClause(String dbName, String op, JSONArray args) 
    {
    	SQL sql = getOrCreateSQL(dbName);
    	// The operation name is passed lowercased, so callers may write it in any case.
    	return sql.makeSQLClause(this, op.toLowerCase(), args);
    }

    public String sqlResult(String dbName, int id) 
    {
    	// An empty name throws, while an unknown one only logs and returns the string "null"
    	// rather than an exception.
    	if (Strings.empty(dbName)) {
        	throw new IllegalStateException(_CLS_ + ".getOrCreateSQL: dbName is empty.");
        }

        synchronized (this) {
        	if (sqlClauses.containsKey(dbName)) {
        		return sqlClauses.get(dbName).sqlResult(id);
        	}
        }

        U.log("sqlResult: database " + dbName + "does not exist.");
        return "null";
    }
    
    public boolean sqlFinished(String dbName, int id) 
    {
    	if (Strings.empty(dbName)) {
        	throw new IllegalStateException(_CLS_ + ".getOrCreateSQL: dbName is empty.");
        }

        synchronized (this) {
        	if (sqlClauses.containsKey(dbName)) {
        		return sqlClauses.get(dbName).sqlFinished(id);
        	}
        }

        U.log("sqlFinished: database " + dbName + "does not exist.");
        // Reporting true for an unknown database lets a polling loop stop.
        return true;    	
    }
    
    private SQL getOrCreateSQL(String dbName) {
        if (Strings.empty(dbName)) {
        	throw new IllegalStateException(_CLS_ + ".getOrCreateSQL: dbName is empty.");
        } if (dbName.equals("null")) {
        	throw new IllegalArgumentException(_CLS_ + ".getOrCreateSQL: THIS IS MOST LIKELY A JSON PARSING ERROR (getString on null returns 'null').");
        }
        
        SQL sql;
        // Lookup and insert share one lock, so two threads asking for the same new name get one
        // SQL object.
        synchronized (this) {
            if (!sqlClauses.containsKey(dbName)) {
                sql = new SQL(context, dbName);
                sqlClauses.put(dbName, sql);
            } else {
                sql = sqlClauses.get(dbName);
            }
        }
        
        return sql;
    }
    
    
    // ------------- http requests -------------
    
    public int oauthRequest(String type, String url, String accKey, String accSecret, HashMap<String, String> data) {
    	return httpWorker.oauthRequest(type, url, accKey, accSecret, data);
    }
    
    public boolean oauthRequestFinished(int id) {
        return httpWorker.oauthRequestFinished(id);
    }
    
    public String oauthRequestResponse(int id) {
    	return httpWorker.oauthRequestResponse(id);
    }
    
    
    public int plainRequest(String url) 
    { 	
    	return httpWorker.plainRequest(url);
    }

    public boolean plainRequestFinished(int id) { 
    	return httpWorker.plainRequestFinished(id);
    }
    
    public String plainRequestUri(int id) {
    	return httpWorker.plainRequestUri(id);
    }

}
