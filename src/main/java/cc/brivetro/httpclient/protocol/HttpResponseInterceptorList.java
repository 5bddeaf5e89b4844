package cc.brivetro.httpclient.protocol;

import org.apache.http.HttpResponseInterceptor;

import java.util.List;

/**
 * Ordered list of response interceptors, mirroring the request list. Indices run from 0 to one
 * less than the count, and the indexed add places an interceptor among the others. Removal by
 * class drops every matching entry, not just the first one found.
 */
public interface HttpResponseInterceptorList {

    /**
     * Adds a response interceptor.
     * 
     * @param interceptor the interceptor to add
     */
    void addResponseInterceptor(final HttpResponseInterceptor interceptor);


    /**
     * Adds a response interceptor at a specified position.
     *
     * @param interceptor  the interceptor to add
     * @param index        the position in the list
     */
    void addResponseInterceptor(final HttpResponseInterceptor interceptor,
            int index);


    /**
     * Clears response interceptors.
     * Afterwards, {@link #getResponseInterceptorCount} return zero.
     */
    void clearResponseInterceptors();


    /**
     * Returns a response interceptor.
     *
     * @param index     the index of the interceptor, 
     *                   <code>0 &lt;= index &lt; {@link #getResponseInterceptorCount
     *                   getResponseInterceptorCount}</code>
     *
     * @return  the response interceptor at the given index
     */
    HttpResponseInterceptor getResponseInterceptor(int index);


    /**
     * Obtains the current number of response interceptors.
     *
     * @return the number of response interceptors in this list
     */
    int getResponseInterceptorCount();


    /**
     * Removes all response interceptors of a certain class.
     *
     * @param clazz      the class of the interceptors to remove
     */
    void removeResponseInterceptorByClass(Class clazz);


    /**
     * Sets the response interceptors from the given list.
     *
     * @param interceptors     the new response interceptors
     */
    void setInterceptors(final List interceptors);

}
