package cc.brivetro.julia.oauth;

import java.util.HashMap;

public class OAuth
{
    static final String GET = "GET";
    
    /**
     * Signs a GET request for a request token and returns the oauth_*
     * entries as a query string.
     */
    public static String signRequestTokenAsQueryString(String url, HashMap<String, String> data)
    {
        // Passing a null callback makes the oauth_callback entry of data required; without it the
        // result is null.
        return new Sign(GET, url, data).signForRequestToken(null);
    }
    
    
}
