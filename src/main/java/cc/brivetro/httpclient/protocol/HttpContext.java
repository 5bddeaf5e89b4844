package cc.brivetro.httpclient.protocol;

/**
 * Interface for accessing and modifying HTTP processing state (equivalent
 * to context of execution). The context attribute list increases when data is 
 * exchanged from client to server and back. Initial context contains a set of 
 * attributes set by the transport protocol. When a response has been received,
 * the state of the context contains the complete set of attributes that
 * may have been modified during the HTTP message exchange.
 * 
 * <br>Attributes are simple names (strings) mapped to Object values for represent
 * complex objects.  Use these attributes to pass information between different 
 * chain of responsibility units.
 * 
 * <p>This results in a decoupling of information sharing from a specific protocol.
 * Thus the context can be used for accessing and
 * modifying the state of both client and server across different versions
 * of protocols as well as protocol specific aspects.
 * For example, the same context instance 
 * can be used to share a persistent state
 * on the client across multiple requests
 * of different type (CONNECT for SSL tunnel setup, GET or POST for
 * content downloads) or different protocol versions (1.0 and 1.1) 
 * or even different protocols 
 * (HTTP on top of more than one TLS/SSL session).
 * 
 */
public interface HttpContext 
{
	/**
	 * Name of the reserved attributes. All system attributes start with this
	 * prefix.
	 */
	String RESERVED_PREFIX = "http.";

	/**
	 * Returns the object of this context with the given id.
	 * 
	 * @param  id id of the object in this context
	 * @return Object the object with the given id,
	 *         or null if no object with this id is part of this context.
	 */
	Object getAttribute(String id);

	/**
	 * Removes a object with the given id from this context.
	 *
	 * @param  id id of the object to remove
	 * @return Object the object that has been removed from this context
	 */
	Object removeAttribute(String id);

	/**
	 * Sets the object with the given id in this context.
	 *
	 * @param  id id of the object in this context
	 * @param  obj the object to set in this context
	 */
	void setAttribute(String id, Object obj);

}
