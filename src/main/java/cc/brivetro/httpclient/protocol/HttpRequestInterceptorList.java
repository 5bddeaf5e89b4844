package cc.brivetro.httpclient.protocol;

import org.apache.http.HttpRequestInterceptor;

import java.util.List;

/**
 * Ordered list of request interceptors. Indices run from 0 to one less than the count; the
 * position given to the indexed add decides where the interceptor sits among the others. Removal
 * by class takes out every entry of that class, so duplicates all go at once.
 */
public interface HttpRequestInterceptorList {

    /**
     * Adds a request interceptor.
     * 
     * @param itcp the interceptor to add
     */
    void addRequestInterceptor (final HttpRequestInterceptor itcp);


    /**
     * Adds a request interceptor at a specified position.
     *
     * @param itcp  the interceptor to add
     * @param index the position in the list
     */
    void addRequestInterceptor (final HttpRequestInterceptor itcp,
            int index);


    /**
     * Clears request interceptors.
     * Afterwards, {@link #getRequestInterceptorCount} return zero.
     */
    void clearRequestInterceptors();


    /**
     * Returns a request interceptor.
     *
     * @param index     the index of the interceptor, 
     *                   <code>0 &lt;= index &lt; {@link #getRequestInterceptorCount
     *                   getRequestInterceptorCount}</code>
     *
     * @return  the request interceptor at the given index
     */
    HttpRequestInterceptor getRequestInterceptor(int index);


    /**
     * Obtains the current number of request interceptors.
     *
     * @return the number of request interceptors in this list
     */
    int getRequestInterceptorCount();


    /**
     * Removes all request interceptors of a certain class.
     *
     * @param clazz      the class of the interceptors to remove
     */
    void removeRequestInterceptorByClass(Class clazz);


    /**
     * Sets the request interceptors from the given list.
     *
     * @param itcps     the new request interceptors
     */
    void setInterceptors(final List itcps);

}
