package cc.brivetro.httpclient.protocol;

import cc.brivetro.httpclient.HttpRequestInterceptor;
import cc.brivetro.httpclient.HttpResponseInterceptor;

/**
 * Abstract HTTP processor. Implementations of this class
 * are expected to add mandatory headers and populate the synchronization
 * context of the HTTP request and response
 * prior to their submission.
 */
public interface HttpProcessor extends HttpRequestInterceptor, HttpResponseInterceptor
{
}
