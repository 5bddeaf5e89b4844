package cc.brivetro.httpclient.protocol;

/**
 * Abstract request handler resolver. 
 */
public interface HttpRequestHandlerResolver 
{
    /**
     * Looks up a handler matching the given request URI.
     * 
     * @param requestURI the request URI
     * @return HttpRequestHandler initialized request handler or <code>null</code>
     *   if no match is found.
     */
    HttpRequestHandler lookup(String requestURI);
    
}
