package cc.brivetro.json;

/**
 * The JSONException is thrown by the JSON classes when things are amiss.
 */
public class JSONException extends Exception {
	/**
	 * Only a message is kept; no cause is chained, so any underlying exception is lost.
	 */
	public JSONException(String message) {
        super(message);
    }

}
