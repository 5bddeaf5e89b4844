/*
 * Runs HTTP requests for the binder on background AsyncTasks and lets callers poll each one by an
 * integer id. Each request becomes a worker stored in the requests map under an id from
 * InProcBinder.getID. The caller polls workerFinished, then fetches the result once with
 * workerResultAsString, which drops the entry. OAuthRequest sends a signed GET or POST and keeps
 * the response body as text. PlainRequest downloads a URL and, for JPEG, PNG or GIF responses,
 * saves the bytes and keeps a content URI for them. All workers share one HttpClient and the
 * service Context.
 */
package cc.brivetro.julia.InProcService;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore.Images.Media;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.util.EntityUtils;
import cc.brivetro.julia.U;
import cc.brivetro.julia.oauth.Sign;
import cc.brivetro.julia.utils.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class HttpWorker {
	static final String _CLS_ = "julia.InProcService.HttpWorker";
	
	static final String GET = "GET";
	static final String POST = "POST";
	
	static final String UTF8 = "UTF-8";
	static final String FILE = "file";
	
	/**
	 * The polling methods see workers only through this view; the finished flag is the sole sign
	 * that the result methods are ready to read.
	 */
	interface IAsyncWorker {
		public boolean finished();
		public void setFinished(boolean finished);
		public Exception exception();
		public void setException(Exception e);

		public String resultAsString();
		public byte[] resultAsBytes();
	}
	
	
	/**
	 * base class of async workers
	 */
	abstract class AsyncWorker extends AsyncTask<Void, Void, Void> implements IAsyncWorker
	{
	    boolean mFinished = false;
	    Exception e = null;

	    public boolean finished() { return mFinished; };
	    public void setFinished(boolean f) { mFinished = f; };
	    public Exception exception() { return e; }
	    public void setException(Exception e) { this.e = e; };
	    
	    /**
	     * AsyncTask calls this on the main thread once doInBackground returns, also after a caught
	     * failure, so pollers see a finished worker with a null result and the cause in
	     * exception().
	     */
	    protected void onPostExecute(Void v) {
	        setFinished(true);
	    }
	    
	    public abstract String resultAsString();
	    public abstract byte[] resultAsBytes();
	}
	
    /**
     * Each PlainRequest makes its own instance, so the mime field filled during execute belongs to
     * that request alone and is read after execute returns.
     */
    class BytesResponseHandler implements ResponseHandler<byte[]> {
        String mime;
        
		@Override
		public byte[] handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException 
		{
			StatusLine statusLine = response.getStatusLine();
            // Any status of 300 or more, such as 404, becomes an HttpResponseException, which
            // PlainRequest catches as a ClientProtocolException and stores.
            if (statusLine.getStatusCode() >= 300) {
                throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
            Header header = response.getFirstHeader("Content-Type");
            if (header != null) {
            	mime = header.getValue();
            }

            HttpEntity en = response.getEntity();
            // A response with no entity gives null bytes, not an empty array.
            return en == null ? null : EntityUtils.toByteArray(en);
		}
    }
    
	
    /**
     * Downloads one URL; the raw body goes to octets and, for a supported image type, the content
     * URI of a saved copy goes to result.
     */
    class PlainRequest extends AsyncWorker
	{
    	static final String TAG = "julia.InProcService.HttpWorker.PlainRequest";
    	
	    String type;
	    String url;
        byte[] octets = null; 
	    
	    Uri result = null;
	    
	    /**
	     * Only GET, in any letter case, gets past this check; anything else throws before the
	     * worker is registered or any id is used.
	     */
	    public PlainRequest(String type, String url) {
	    	String s = type.toUpperCase();
	        if (!s.equals(GET)) {
	            throw new IllegalStateException(_CLS_ + ".PlainRequest: only GET allowed.");            
	        }
	        this.type = s;
	        this.url = url;
	    }
	    
	    public String resultAsString() {
	    	// The URI as text, or null when the body was not a saved image or the request failed.
	    	return result != null ? result.toString() : null;
	    }
	    
	    public byte[] resultAsBytes() { 
	    	return octets; 
	    }
	    
	    @Override
	    protected Void doInBackground(Void... params) {
	        HttpGet get = new HttpGet(url);
	        BytesResponseHandler handler = new BytesResponseHandler(); 
	        try {
	        	octets = client.execute(get, handler);
	        } catch (ClientProtocolException e) {
				setException(e);
				if (U.logEnabled()) e.printStackTrace();
				return null;
			} catch (IOException e) {
				setException(e);
				if (U.logEnabled()) e.printStackTrace();
				return null;
			}        

		    // Content-Type is lowercased and a missing header becomes "", so "Image/PNG" gives
		    // "png" while "text/html" or no header leaves ty null; a value with parameters, like
		    // "image/jpeg; x=1", yields "jpeg; x=1" and so is not matched.
		    String mime = handler.mime != null ? handler.mime.toLowerCase() : "";
		    String ty = null;
		    if (mime.startsWith("image/")) {
		    	ty = mime.substring("image/".length());
		    	if (!ty.equals("jpeg") && !ty.equals("jpg")
		    			&& !ty.equals("png") && !ty.equals("gif")) {
		    		ty = null;
		    	}
		    }
		    
	        if (ty != null) { // only image responses are saved as files
	        	// The extension is the subtype as received, so "image/jpg" is saved with ".jpg"
	        	// and "image/jpeg" with ".jpeg".
	        	String name = Files.makeUniqueFileName("." + ty);
	        	// The unique file name is appended straight onto the provider's content URI, which
	        	// ends in "/". A file that could not be written gives no URI.
	        	if (Files.writeAll(context, name, octets))
	        		result = Uri.parse(ReadOnlyFilesProvider.CONTENT_URI.toString() + name);
	        }

	        return null;
	    }
	}

    
    /**
     * Sends one signed request and keeps the response body as a string in result; a failure leaves
     * result null and stores the exception.
     */
    class OAuthRequest extends AsyncWorker 
	{
    	static final String TAG = "julia.InProcService.HttpWorker.OAuthRequest";
    	
	    String type;
	    String url;
	    HashMap<String, String> data;
	    String accKey, accSecret;
	    
	    String result = null;
	    
	    /**
	     * data is kept by reference and read later on the background thread, both for signing and
	     * for the body, so the map must not change after it is handed over.
	     */
	    public OAuthRequest(String type, String url, String accKey, String accSecret, HashMap<String, String> data) {
	        this.type = type.toUpperCase();
	        if (!this.type.equals(GET) && !this.type.equals(POST)) {
	            throw new IllegalStateException(_CLS_ + ".OAuthRequest: only GET|POST allowed.");            
	        }
	        this.url = url;
	        this.data = data;
	        this.accKey = accKey;
	        this.accSecret = accSecret;
	    }
	    
	    protected void GET() {
            // Sign gets the method, base URL and parameters, and the query string is built by the
            // same object so the signature and the sent parameters match.
            Sign s = new Sign(type, url, data);
            String q = s.dataToQueryString();
            HttpGet get = new HttpGet(url + "?" + q);
            
            U.log(_CLS_ + ".OAuthRequest: GET " + get.getURI().toString());
            
            Map<String, String> header = s.sign(accKey, accSecret);
            // Only one header is added, the first key of the returned map with its value; any
            // further entries are not sent.
            String hkey = (String) header.keySet().toArray()[0];
            get.addHeader(hkey, header.get(hkey));
            
            try {
				// BasicResponseHandler returns the body as a string and throws for statuses of 300
				// or more; every exception is stored rather than rethrown.
				result = client.execute(get, new BasicResponseHandler());
			} catch (Exception e) {
				setException(e);
				if (U.logEnabled())
					e.printStackTrace();
			}
	    }

	    /**
	     * Turns a content URI into a local file path and MIME type through the ContentResolver,
	     * then attaches the file as the multipart part named "file".
	     */
	    protected void addFile(MultipartEntity en, String fileUri) {
        	Uri uri = Uri.parse(fileUri);
        	// The content URI must resolve to a row holding Media.DATA and MIME_TYPE. A null
        	// cursor, or a moveToFirst that finds no row, throws here and is caught by POST.
        	Cursor c = context.getContentResolver().query(uri, 
        			new String[] {Media.DATA, Media.MIME_TYPE}, null, null, null);
        	String filePath, contentType;
        	try {
        		c.moveToFirst();
        		
        		filePath = c.getString(0);
        		contentType = c.getString(1);
        	} finally {
        		c.close();
        	}
        	
        	U.log(_CLS_ + ".OAuthRequest: FILE path = " + filePath + "\n    Content Type = " + contentType);
        	en.addPart("file", new FileBody(new File(filePath), contentType));
	    }
	    
	    protected void POST() {
	        U.log(_CLS_ + ".OAuthRequest: POST " + url);
	        
            Sign s = new Sign(type, url, data);
            HttpPost post = new HttpPost(url);
            Map<String, String> header = s.sign(accKey, accSecret);
            String hkey = (String) header.keySet().toArray()[0];
            // As in GET, only the first entry of the signing map becomes a header.
            post.addHeader(hkey, header.get(hkey));
            
	        try {
	        	// The "file" entry makes the body multipart. Null values are then left out, as
	        	// they are from the signature.
	        	if (data.containsKey(FILE)) {
	        		String fileUri = data.get(FILE);
	        		
	        		U.log(_CLS_ + ".OAuthRequest: FILE uri = " + fileUri);
	        		
	        		MultipartEntity en = new MultipartEntity();
	        		addFile(en, fileUri);
	        		
	        		// The "file" key is skipped since addFile already added it as a file part;
	        		// every other non-null value goes in as a UTF-8 text part.
	        		for (String k : data.keySet()) {
	        			if (!k.equals(FILE)) {
	        				String v = data.get(k);
	        				if (v != null) {
	        					en.addPart(k, 
	        						new StringBody(v, "text/plain", Charset.forName(UTF8)));
	        				}
	        			}
	        		}
	        		post.setEntity(en);
	        	} else {
	        		post.setEntity(new StringEntity(s.dataToQueryString(), UTF8));
	        		// A Content-Type set on the request takes the place of the entity's text/plain
	        		// type, so the body is declared as form data.
	        		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
	        	}
	        	
				result = client.execute(post, new BasicResponseHandler());
			} catch (Exception e) {
				setException(e);
				if (U.logEnabled())
					e.printStackTrace();
			}
	    }
	    
	    @Override
	    protected Void doInBackground(Void... arg0) {
	        // The constructor admits only GET and POST, so exactly one branch runs.
	        if (type.equals(GET)) {
	            GET();
	        } else if (type.equals(POST)) {
	            POST();
	        }
	        return null;
	    }

	    public String resultAsString() { return result; }
	    
	    public byte[] resultAsBytes() {    // don't call it.
	    	throw new IllegalStateException(_CLS_ + ".OAuthRequest: resultAsBytes() is not supported.");
	    }	
	}
	
	/**
	 * Live workers by id; an entry leaves only when a finished worker's result is fetched, so a
	 * result that is never fetched keeps its worker here. Reads and writes go through the
	 * synchronized methods below.
	 */
	Map<Integer, IAsyncWorker> requests;
	InProcBinder binder;
	DefaultHttpClient client;   // DefaultHttpClient is thread-safe.
	Context context;
	
	public HttpWorker(Context ctx, InProcBinder binder) {
		this.context = ctx;
		this.binder = binder;
		this.requests = new HashMap<Integer, IAsyncWorker>();
		
        // The thread-safe connection manager lets background tasks use this one client
        // concurrently; the redirect strategy set next handles standard HTTP redirects.
        client = new DefaultHttpClient(new ThreadSafeClientConnManager());
        client.setRedirectStrategy(new DefaultRedirectStrategy());
	}
	
	public void onDestroy() 
	{
		// Shutting down the manager closes its connections, so no request should be started after
		// this.
		client.getConnectionManager().shutdown();
	}
	
    protected synchronized int addWorker(IAsyncWorker w) {
        int id = binder.getID();
        requests.put(id, w);
        return id;
    }

    /**
     * An unknown id, such as one whose result was already fetched, counts as finished so a polling
     * loop ends.
     */
    protected synchronized boolean workerFinished(int id) 
    {
        boolean finished;
        IAsyncWorker w = requests.get(id);
        if (w != null) {
            finished = w.finished();
        } else {
            U.log(_CLS_ + ".workerFinished: invalid request id (" + id + ").");
            finished = true;                
        }
        return finished;
    }
    
    /**
     * Three outcomes: for a finished worker its result, possibly null, after which the id is
     * forgotten; "" while it still runs; null for an unknown id. A second fetch after a success
     * therefore returns null.
     */
    protected synchronized String workerResultAsString(int id) {
        String s;
        IAsyncWorker w = requests.get(id);
        if (w != null) {
            if (w.finished()) {
                s = w.resultAsString();
                requests.remove(id);
            } else {
                s = "";
            }
        } else {
            U.log(_CLS_ + ".workerResultAsString: invalid request id (" + id + ")");
            s = null;
        }
        return s;
    }
	
    
    // ------------- oauth requests -------------
    
    public int oauthRequest(String type, String url, String accKey, String accSecret, HashMap<String, String> data) 
    {
        // Construction throws IllegalStateException for a method other than GET or POST, before
        // any id is taken.
        OAuthRequest req = new OAuthRequest(type, url, accKey, accSecret, data);
        // Registering before execute makes the id valid as soon as the caller gets it; AsyncTask
        // expects execute to be called from the main thread.
        int id = addWorker(req);
        req.execute((Void[]) null);        
        return id;
    }
    
    public boolean oauthRequestFinished(int id) {
        return workerFinished(id);
    }
    
    public String oauthRequestResponse(int id) {
    	return workerResultAsString(id);
    }

    
    // ------------- plain requests -------------
    
    public int plainRequest(String url) 
    { 	
    	PlainRequest req = new PlainRequest(GET, url);
    	int id = addWorker(req);
    	req.execute((Void[]) null);
		return id;
    }
    
    public boolean plainRequestFinished(int id) {
        return workerFinished(id);
    }
    
    /**
     * Gives the saved image's content URI once finished, "" while running, and null when nothing
     * was saved or the id is unknown.
     */
    public String plainRequestUri(int id) {
    	return workerResultAsString(id);
    }
}
