package cc.brivetro.httpclient.protocol;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Abstract interface for "Expect Continue" header verification. The server component 
 * can optionally use this interface to examine the headers of the incoming request 
 * and pre-validate the permission to proceed before the entity gets sent over. 
 * If the verification succeeded the method simply returns. Otherwise an appropriate 
 * HTTP error response should be sent to the client as a result of the method call. 
 */
public interface HttpExpectationVerifier 
{

    /**
     * Verifies "Expect Continue" header.
     * 
     * @param request the HTTP request. 
     * @param response the HTTP response. Can be used to return an appropriate error. 
     *        This object can be safely ignored if no exception is thrown by this method.
     * @param context the actual HTTP context.
     */
    void verify(HttpRequest request, HttpResponse response, 
    		HttpContext context) 
            throws HttpException;

}
