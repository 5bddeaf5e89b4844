/*
 * Opens the named database and creates its tables from a table-to-column-definitions map, read
 * once per process from AppConfig under "Dbs". The schema version is the app's version code, so
 * raising it drops every listed table and recreates it empty. A name with no map entry makes the
 * constructor throw.
 */
package cc.brivetro.julia.InProcService;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cc.brivetro.julia.U;

import java.util.HashMap;

public class SQLOpener extends SQLiteOpenHelper {

    boolean isDebug;
    HashMap<String, String> tableDDL;

    static HashMap<String, HashMap<String, String>> databasesDDL = null;
    static final String CONFIG_KEY = "Dbs";

    public SQLOpener(Context ctx, String name) {
        super(ctx, name, null, U.versionCode(ctx));
        isDebug = U.isDebug(ctx);

        readDatabasesDDL(ctx);
        tableDDL = databasesDDL.get(name);

        if (tableDDL == null) {
            throw new RuntimeException();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : tableDDL.keySet()) {
            // An entry notes mapped to "id integer primary key, body text" gives create table if
            // not exists notes (id integer primary key, body text).
            String sql = "create table if not exists "+table+" ("+tableDDL.get(table)+")" ;
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        U.log("julia.InProcService.SQLOpener.onUpgrade: " +
                "version " + newVersion + " (from " + oldVersion + ")");

        // just clean up db.
        for (String table : tableDDL.keySet()) {
            db.execSQL("drop table if exists " + table);
        }
        onCreate(db);
    }

    static synchronized void readDatabasesDDL(Context ctx) {
        if (databasesDDL == null) {
            databasesDDL = AppConfig.instance(ctx).getMapOfMap(CONFIG_KEY);
        }
    }
}
