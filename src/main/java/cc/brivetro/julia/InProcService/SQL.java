/*
 * Moves database work from callers onto one background thread and lets callers poll for the
 * outcome by task id. makeSQLClause builds a delete, insert, update or select clause from JSON
 * parameters, registers it under an id from the binder and offers it to a blocking queue;
 * makeNative does the same for caller-supplied code. The worker thread, started on first use,
 * opens the database through SQLOpener and runs clauses one at a time in queue order, marking each
 * finished. Callers poll sqlFinished, then call sqlResult once, which returns the outcome and
 * drops the entry.
 */
package cc.brivetro.julia.InProcService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cc.brivetro.julia.U;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** store SQL operations and provide access method.
 *
 * All queries are performed sequentially in a separated thread.
 */

public class SQL {

    // pending tasks. key = task id, value = pending SQLClause.
    HashMap<Integer, Clause> tasks = new HashMap<Integer, Clause>();

    // queue for pending SQL clause.
    final BlockingQueue<Clause> writeOp = new LinkedBlockingQueue<Clause>();

    // thread members
    Thread writeWorker = null;


    // debug
    boolean debug;

    Context context = null;
    String dbName = null;

    public SQL(Context ctx, String db_name) {
        debug = U.isDebug(ctx);
        dbName = db_name;
        context = ctx;
    }

    /**
     * Select clauses give their JSON text; other clauses give exec's return value as text, such as
     * the new row id for an insert, or the affected row count for delete and update, so a delete
     * removing 3 rows gives "3". Unknown ids give "null". Reading removes the entry, so call it
     * only after sqlFinished reports true; a pending select would yield "null" and lose its entry.
     */
    public String sqlResult(int task) {
        String res="null";
        synchronized (this) {
            if (tasks.containsKey(task)) {
                Clause cls = tasks.get(task);
                // NOTE only SelectClause has real result.
                if (cls instanceof SelectClause) {
                    res = cls.getResult();
                } else {
                    res = "" + cls.lastRowID();
                }
                // pop it.
                tasks.remove(task);
            }
        }
        U.log("jsi:sqlResult: " + res);
        return res;
    }

    /**
     * Unknown ids report true so a poller stops waiting; this covers ids already consumed by
     * sqlResult and native tasks that removed themselves.
     */
    public boolean sqlFinished(int task) {
        boolean finished = true;
        synchronized (this) {
            if (tasks.containsKey(task)) {
                finished = tasks.get(task).finished();
            } else {
                U.log("SQL: invalid SQLClause id." + task);
            }
        }
        return finished;
    }

    /**
     * Any method other than delete, insert or update is treated as a select. A clause whose
     * constructor rejected its parameters is already finished; it gets id 0 and is neither stored
     * nor queued.
     */
    public int makeSQLClause(InProcBinder binder, String method, JSONArray params) {
        Clause dml;
        if (method.equals("delete")) {
            dml = new DeleteClause(params);
        } else if (method.equals("insert")) {
            dml = new InsertClause(params);
        } else if (method.equals("update")) {
            dml = new UpdateClause(params);
        } else {
            dml = new SelectClause(params);
        }

        int id;
        if (dml.finished()) {
            id = 0;
        } else {
            id = binder.getID();
            // The entry is stored before the clause is queued, so a poll made right after this
            // returns finds it; startWorker runs under the same lock so two callers cannot both
            // create a thread.
            synchronized (this) {
                tasks.put(id, dml);
                startWorker();
            }
            writeOp.offer(dml);
        }
        return id;
    }

    /**
     * Runs the executor on the worker thread in order with queued clauses. No id is returned; the
     * entry removes itself from tasks once the code has run.
     */
    public void makeNative(InProcBinder binder, NativeExecutor n) {
        Native nn = new Native(n);
        int id = binder.getID();
        nn.setTaskID(id);
        synchronized (this) {
            tasks.put(id, nn);
            startWorker();
        }
        writeOp.offer(nn);
    }

    private void startWorker() {
        if (writeWorker == null) {
            writeWorker = new Thread(new SQLWorker(context));
            writeWorker.start();
        }
    }

    /** Sequencial SQL execution worker */
    class SQLWorker implements Runnable {
        Context context;
        SQLOpener dbo = null;
        LinkedList<Clause> pending;

        public SQLWorker(Context ctx) {
            context = ctx;
            pending = new LinkedList<Clause>();
        }

        @Override
        public void run() {
            dbo = new SQLOpener(context, dbName);
            boolean quit = false;
            while (!quit) {
                try {
                    // An open failure throws SQLiteException, caught below; the loop then sleeps
                    // 10 ms and tries again instead of ending the thread.
                    SQLiteDatabase db = dbo.getWritableDatabase();
                    try {
                        while (true) {
                            Clause clause;
                            // Entries in pending are served before the shared queue; take blocks
                            // until a clause arrives.
                            if (!pending.isEmpty()) {
                                clause = pending.removeFirst();
                            } else {
                                clause = writeOp.take();
                            }

                            long rowID = -1;
                            // Any exception from a clause is logged and leaves rowID at -1, so one
                            // failing statement does not stop the worker.
                            try {
                                rowID = clause.exec(db);
                            } catch (Exception e) {
                                U.log("SQL.SQLWorker: " + e );
                            }
                            // The row id is stored before finished is set, and both setters lock
                            // the clause, so a caller that sees finished also sees the final row
                            // id.
                            clause.setLastRowID(rowID);
                            clause.setFinished(true);
                        }
                    } catch (InterruptedException e) {
                        if (isDebug()) {
                            e.printStackTrace();
                        }
                        quit = true; // thread is asked to quit.
                    }
                    } catch (SQLiteException e) {
                        U.log("SQL.SQLWorker: " + e);
                    }
                if (!quit) {
                    try {
                        // Pause before reopening so a persistent open error does not spin the CPU.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        quit = true;
                    }
                }
            }
        }
    }

    class DeleteClause extends SQLClause {
        String table;
        String where;
        String[] whereArgs;

        /**
         * Expects [table, where, whereArgs]. An empty table or empty where marks the clause
         * finished so it is never queued, which refuses a delete of every row. Each where argument
         * becomes text via toString, so [5, true] becomes "5" and "true".
         */
        public DeleteClause(JSONArray a) {
            super();
            try {
                table = a.getString(0);
                if (table == null || table.length() == 0) {
                    U.log("DeleteClause: table is empty.");
                    setFinished(true);
                } else {
                    where = a.getString(1);
                    if (where == null || where.length() == 0) {
                        U.log("DeleteClause: where is empty. DO YOU REALLY MEAN IT?!");
                        setFinished(true);
                    } else {
                        JSONArray wa = a.getJSONArray(2);
                        whereArgs = new String[wa.length()];
                        for (int i=0; i< wa.length(); i++){
                            whereArgs[i] = wa.get(i).toString();
                        }
                    }
                }
            } catch (JSONException e) {
                if (isDebug()) {
                    U.log("DeleteClause: params: " + a.toString() + '\n' + e);
                }
                setFinished(true);
            }
        }

        @Override
        public long exec(SQLiteDatabase writableDB) {
            if (finished()) {
                return -1;
            }
            return writableDB.delete(table, where, whereArgs);
        }
    }

    class UpdateClause extends SQLClause {
        String table;
        ContentValues updateValues;
        String where;
        String[] whereArgs;

        /**
         * Expects [table, values, where, whereArgs]; values is read as a string and parsed into an
         * object, and values that parse rejects mark the clause finished. An empty where is not
         * checked here, so it updates every row.
         */
        public UpdateClause(JSONArray a) {
            super(); JSONArray wa;
            try {
                table = a.getString(0);
                if (table == null || table.length() == 0) {
                    U.log("UpdateClause: table is empty.");
                    setFinished(true);
                } else {
                    JSONObject u = new JSONObject(a.getString(1));
                    updateValues = parse(u);
                    if (updateValues == null) {
                        setFinished(true);
                    } else {
                        where = a.getString(2);
                        wa = a.getJSONArray(3);
                        whereArgs = new String[wa.length()];
                        for (int i=0; i< wa.length(); i++){
                            whereArgs[i] = wa.get(i).toString();
                        }
                    }
                }
            } catch (JSONException e) {
                if (isDebug()) {
                    U.log("UpdateClause: params: " + a.toString() + '\n' + e);
                }
                setFinished(true);
            }
        }

        @Override
        public long exec(SQLiteDatabase writableDB) {
            if (finished()) {
                return -1;
            }
            return writableDB.update(table, updateValues, where, whereArgs);
        }
    }

    class InsertClause extends SQLClause {
        String table;
        ContentValues rowValues;

        /**
         * Expects [table, row]; the table name is trimmed, and a row that parse rejects marks the
         * clause finished.
         */
        public InsertClause(JSONArray a) {
            super();
            try {
                table = a.getString(0).trim();
                if (table == null || table.length() == 0) {
                    U.log("InsertClause: table is empty.");
                    setFinished(true);
                } else {
                    JSONObject row = a.getJSONObject(1);
                    rowValues = parse(row);
                    if (rowValues == null) {
                        setFinished(true);
                    }
                }
            } catch (JSONException e) {
                if (isDebug()) {
                    U.log("InsertClause: params: " + a.toString() + '\n' + e);
                }
                setFinished(true);
            }
        }

        @Override
        public long exec(SQLiteDatabase writableDB) {
            long rowID;
            if (finished()) {
                U.log("InsertClause.exec: already finished");
                rowID = -1;
            } else {
                U.log("InsertClause.exec: table = " + table + " rowValues = " + rowValues);
                // SQLiteDatabase.insert returns the new row id, or -1 on failure.
                rowID = writableDB.insert(table, null, rowValues);
                U.log("InsertClause.exec: rowID = " + rowID);
            }
            return rowID;
        }
    }

    class SelectClause extends SQLClause {
        String sql;
        String[] sqlArgs = null;

        /**
         * Expects [sql] or [sql, args]. After trimming, one trailing semicolon is dropped; an
         * empty statement marks the clause finished. A missing or empty argument array leaves
         * sqlArgs null, meaning no bindings.
         */
        public SelectClause(JSONArray a) {
            super();
            try {
                sql = a.getString(0).trim();
                if (sql != null && sql.endsWith(";")) {
                    sql = sql.substring(0, sql.length()-1);
                }
                if (sql == null || sql.length() == 0) {
                    setFinished(true);
                    U.log("SelectClause: sql clause is empty.");
                } else if (a.length() > 1) {
                    JSONArray sqlArgsJA = a.getJSONArray(1);
                    if (sqlArgsJA.length() > 0) {
                        sqlArgs = new String[sqlArgsJA.length()];
                        for (int j=0;j<sqlArgsJA.length();j++) {
                            sqlArgs[j] = sqlArgsJA.get(j).toString();
                        }
                    }
                }
            } catch (JSONException e) {
                if (isDebug()) {
                    U.log("SelectClause: params: " + a.toString() + '\n' + e);
                }
                setFinished(true);
            }
        }

        /**
         * Does not check finished, relying on makeSQLClause never queuing a rejected select.
         * Builds a JSON array of row arrays with cells read as strings, except columns named json
         * or starting with json_, which are parsed into objects, or {} if the text is not an
         * object. Columns id and json_meta holding 7 and {"a":1} give [["7",{"a":1}]]. Returns the
         * row count; the cursor is closed in finally.
         */
        @Override
        public long exec(SQLiteDatabase readableDB) {

            Cursor cursor = readableDB.rawQuery(sql, sqlArgs);

            U.log("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
            U.log("SelectClause: cursor.getCount = " + cursor.getCount());

            try {
                int colNum = cursor.getColumnCount();
                String[] colNames = cursor.getColumnNames();
                JSONArray res = new JSONArray();

                if (cursor.moveToFirst()) {
                    do {
                        JSONArray row = new JSONArray();

                        for (int i = 0; i < colNum; i++) {
                            if (colNames[i].startsWith("json_") || colNames[i].equals("json")) {
                                try {
                                    JSONObject o = new JSONObject(cursor.getString(i));
                                    row.put(o);
                                } catch (JSONException e) {
                                    row.put(new JSONObject());
                                }
                            } else {
                                row.put(cursor.getString(i));
                            }
                        }
                        res.put(row);
                    } while (cursor.moveToNext());
                }
                U.log("SelectClause.exec:result: " + res.toString());
                setResult(res.toString());
                return res.length();
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Accessors are synchronized because the worker thread writes these fields while caller
     * threads read them.
     */
    abstract class SQLClause implements Clause {

        String result;
        boolean finished;
        long lastRowID;

        /**
         * Starts unfinished with result "null" and row id -1; subclass constructors call
         * setFinished(true) to reject bad parameters.
         */
        public SQLClause() {
            result = "null";
            finished = false;
            lastRowID = -1;
        }

        @Override
        synchronized public long lastRowID() {
            return lastRowID;
        }

        @Override
        synchronized public void setLastRowID(long x) { lastRowID = x; }

        /** is Clause finished. */
        @Override
        synchronized public boolean finished() {
            return finished;
        }

        @Override
        synchronized public void setFinished(boolean b) {
            finished = b;
        }

        /** JSON representation of query result */
        @Override
        synchronized public String getResult() {
            return result;
        }

        @Override
        synchronized public void setResult(String json) {
            result = json;
        }

        /** convert row string to ContentValues. */
        protected ContentValues parse(JSONObject row) {
            // Keys named json or starting with json_ must hold JSON objects and are stored as
            // their text. Other values are tried as string, then int, long, double and boolean,
            // keeping the first read that succeeds. An empty key or a value no reader accepts
            // makes the whole call return null, which callers treat as rejected input.
            ContentValues rowValues = null;
            try {
                JSONArray names = row.names();
                rowValues = new ContentValues(names.length());
                for (int i = 0; i < names.length(); i++) {
                    String name = names.getString(i);
                    if(name == null || name.equals("")) {
                        throw new JSONException("Column name could not be empty.");
                    }
                    if (name.startsWith("json_") || name.equals("json")) {
                        JSONObject x = row.getJSONObject(name);
                        rowValues.put(name, x.toString());
                    } else {
                        try {
                            String x = row.getString(name);
                            rowValues.put(name, x);
                        }
                        catch (JSONException e) {
                            try {
                                int x = row.getInt(name);
                                rowValues.put(name, x);
                            } catch (JSONException e1) {
                                try {
                                    long x = row.getLong(name);
                                    rowValues.put(name, x);
                                } catch (JSONException e2) {
                                    try {
                                        double x = row.getDouble(name);
                                        rowValues.put(name, x);
                                    } catch (JSONException e3) {
                                        try {
                                            boolean x = row.getBoolean(name);
                                            rowValues.put(name, x);
                                        } catch (JSONException e4) {
                                            throw e4;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                if (isDebug()) {
                    U.log("SelectClause: params: " + e);
                }
                rowValues = null;
            }
            return rowValues;
        }

        abstract public long exec(SQLiteDatabase db);
    }

    /**
     * The worker calls exec on its thread, then stores the return value with setLastRowID and
     * calls setFinished(true).
     */
    interface Clause {
        public long lastRowID();
        public void setLastRowID(long x);
        public boolean finished();
        public void setFinished(boolean b);
        public String getResult();
        public void setResult(String r);
        public long exec(SQLiteDatabase db);
    }

    /**
     * Native operations.
     */

    public interface NativeExecutor {
        /**
         * Runs on the worker thread with the writable database; the return value is not kept,
         * since Native ignores setLastRowID.
         */
        public long exec(SQLiteDatabase db);
    }

    /**
     * Reports itself finished and has no result or row id; its entry stays in tasks only until its
     * code has run.
     */
    private class Native implements Clause {
		int taskID = -1;
		NativeExecutor n;
		public Native(NativeExecutor n) {
			super();
			this.n = n;
		}
		public void setTaskID(int id) {
			this.taskID = id;
		}
		/**
		 * Called on the worker thread, so it takes the outer SQL lock like the caller-side
		 * methods.
		 */
		private void remove() {
			synchronized (SQL.this) {
				if (tasks.containsKey(taskID)) {
					tasks.remove(taskID);
				} else {
					U.log("SQL.Native.remove: invalid task id (="+taskID+")");
				}
			}
		}
		@Override
		public long lastRowID() {
			return -1;
		}
		@Override
		public void setLastRowID(long x) {
		}
		@Override
		public boolean finished() {
			return true;
		}
		@Override
		public void setFinished(boolean b) {
		}
		@Override
		public String getResult() {
			return null;
		}
		@Override
		public void setResult(String r) {
		}
		@Override
		public long exec(SQLiteDatabase db) {
			// If the executor throws, remove is skipped and the worker logs the exception.
			long res = n.exec(db);
			remove();
			return res;
		}
	}

    private boolean isDebug() {
        return true;
    }
}
