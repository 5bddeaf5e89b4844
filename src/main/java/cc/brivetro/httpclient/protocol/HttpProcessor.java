package cc.brivetro.httpclient.protocol;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;

/**
 * Abstract HTTP processor. Implementations of this class
 * are expected to add mandatory headers and populate the synchronization
 * context of the HTTP request and response
 * prior to their submission.
 */
public interface HttpProcessor extends HttpRequestInterceptor, HttpResponseInterceptor
{
}
