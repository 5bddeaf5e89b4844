/*
 * Resolves an image URL to a content URI, first from the SQLite cache table img and otherwise
 * through a plain network request on the service binder. "imgFetch" creates a Fetcher keyed by an
 * id from the binder and answers with that id. The page polls "imgFetchFinished" and then collects
 * the URI with "imgFetchResult". That call writes a network result back into the cache and drops
 * the Fetcher. The fetchers map is guarded by synchronizing on the ImgFetcher instance, which
 * Commandore shares across all calls.
 */
package cc.brivetro.julia.plugin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JsPromptResult;

import cc.brivetro.julia.InProcService.AppConfig;
import cc.brivetro.julia.InProcService.InProcBinder;
import cc.brivetro.julia.InProcService.SQL;
import cc.brivetro.julia.Julia;
import cc.brivetro.julia.U;

import java.util.HashMap;

public class ImgFetcher implements Interfaces.ICmd, Interfaces.IRegister {

	String imageCacheDb = null;

	/**
	 * Reads the cache database name from AppConfig on first use and reuses it for later calls.
	 */
	String imageCacheDb(Julia julia) {
		synchronized(this) {
			if(imageCacheDb == null)
				imageCacheDb = AppConfig.instance(julia).getString("ImageCache.DbName");
		}
		return imageCacheDb;
	}
	@Override
	public void register(HashMap<String, Interfaces.ICmd> cmds) {
		cmds.put("imgFetch",         this);
		cmds.put("imgFetchFinished", new ImgFetchFinished());
		cmds.put("imgFetchResult",   new ImgFetchResult());
	}

	/**
	 * Pending fetches by id; an entry stays here until imgFetchResult sees it finished.
	 */
	HashMap<Integer, Fetcher> fetchers = new HashMap<Integer, Fetcher>();
	@Override
	public void jsi(Julia a, String param, JsPromptResult jsResult) {
		final String dbName = imageCacheDb(a);
		InProcBinder b = a.inProcBinder();
		if(b == null) {
			U.log("ImgFetcher: binder is null");
			jsResult.confirm("false");
			return;
		}
		int id = b.getID();
		synchronized (this) {
			Fetcher f = new Fetcher(b, param, dbName);
			fetchers.put(id, f);
			f.fetch();
		}
		jsResult.confirm("" + id);
	}

	void writeCache(InProcBinder b, String dbName, final String url, final String uri) {
		b.startNativeSQL(dbName, new SQL.NativeExecutor() {
			@Override
			public long exec(SQLiteDatabase dbx) {
				ContentValues dict = new ContentValues();
				dict.put("url", url);
				dict.put("content_uri", uri);
				dict.put("ctm", System.currentTimeMillis());
				// insert gives -1 when the row cannot be added. The update by url then refreshes
				// content_uri and ctm, and the value returned becomes the count of updated rows
				// instead of a row id.
				long rowID = dbx.insert("img", null, dict);
				if(rowID <= 0)
					rowID = dbx.update("img", dict, "url=?", new String[] { url });
				return rowID;
			}

		});
	}

	class Fetcher {
		InProcBinder binder;
		String requestUrl;
		String dbName;
		/**
		 * Stays -1 on a cache hit; a positive value means the network path is in use.
		 */
		int requestID = -1;
		String resultUri = null;
		public Fetcher(InProcBinder b, String url, String dbName) {
			binder = b;
			requestUrl = url;
			this.dbName = dbName;
		}
		public void fetch() {
			binder.startNativeSQL(dbName, new SQL.NativeExecutor(){
				@Override
				public long exec(SQLiteDatabase db) {
					String uri = null;
					Cursor c = db.rawQuery("SELECT content_uri from img where url=?", new String[] { requestUrl });
					// Only the first matching row is used.
					if(c != null && c.getCount() > 0) {
						if(c.moveToFirst()) {
							uri = c.getString(0);
						}
					}
					c.close();
					if(uri != null)
						resultUri = uri;
					else {
						// not cached yet: request it over the network
						requestID = binder.plainRequest(requestUrl);
					}

					// Returns 1 for a cache hit and 0 when a network request was started instead.
					return uri == null ? 0 : 1;
				}
			});
		}
		public boolean finished() {
			// Until the cache lookup has set either field, requestID is -1 and resultUri is null,
			// so this gives false.
			return requestID > 0 ? binder.plainRequestFinished(requestID) : resultUri != null;
		}
		public String result() {
			// Makes the same choice as finished(): the network result when a request was started,
			// otherwise the cached URI.
			return requestID > 0 ? binder.plainRequestUri(requestID) : resultUri;
		}
		public String requestUrl() { return requestUrl; }
		public String dbName() { return dbName; }
	}

	class ImgFetchResult implements Interfaces.ICmd {
	@Override
	public void jsi(Julia a, String param, JsPromptResult jsResult) {
		try {
			int id = Integer.parseInt(param);
			String uri = null;
			synchronized(ImgFetcher.this) {
				if(fetchers.containsKey(id)) {
					Fetcher f = fetchers.get(id);
					if(f.finished()) {
						uri = f.result();
						// An empty or null URI is not cached, and caching needs a live binder;
						// either way the entry is removed once finished.
						if(uri != null && !uri.equals("") && a.inProcBinder() != null) {
							// write the cache now
							ImgFetcher.this.writeCache(a.inProcBinder(), f.dbName(), f.requestUrl(), uri);
						}

						// remove
						fetchers.remove(id);

					}
					// In other situation, the result is not ready yet!
				}
			}
			// A null uri here means the fetch is still running or the id is unknown.
			jsResult.confirm(uri);
		} catch(NumberFormatException e) {
			U.log("ImgFetchResult: cannot parse id: " + param);
			jsResult.confirm("null");
		}
	}
	}

	class ImgFetchFinished implements Interfaces.ICmd {
	@Override
	public void jsi(Julia a, String param, JsPromptResult jsResult) {
		try {
			final int id = Integer.parseInt(param);

			synchronized(ImgFetcher.this) {
				if(fetchers.containsKey(id)) {
					jsResult.confirm(fetchers.get(id).finished() ? "true" : "false");
					return;
				}
			}
			U.log("ImgFetcher.ImgFetchFinished: invalid id (=" + id + ")");
			// An unknown id reports finished so a polling loop stops; imgFetchResult then answers
			// null for that id.
			jsResult.confirm("true");
		} catch(NumberFormatException e) {
			U.log("ImgFetchFinished: cannot parse id: " + param);
			jsResult.confirm("true");
		}
	}
	}
}
