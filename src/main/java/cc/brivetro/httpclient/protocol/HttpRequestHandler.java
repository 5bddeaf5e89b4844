package cc.brivetro.httpclient.protocol;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

import java.io.IOException;

/**
 * Abstract server-side request handler. 
 * This is a higher level of abstraction for handlers of {@link HttpRequest HTTP 
 * requests} dealing exclusively with input parameters extracted from the request URI.
 * The request handler is expected to furnish a concrete response in response to 
 * the request received.
 */
public interface HttpRequestHandler
{

    /**
     * Handles the given HTTP request, creates a response according
     * to the nature of the request and transmits it back to the client.
     * 
     * @param request the HTTP request.
     * @param response the HTTP response.
     * @param context the synchronization context. Can be used to share information between 
     *        subsequent invocations of the request handler within one HTTP connection.
     *
     * @throws HttpException in case of an HTTP protocol violation.
     * @throws IOException in case of an I/O error.
     */
    void handle(HttpRequest request, HttpResponse response, HttpContext context) 
        throws HttpException, IOException;
    
}
