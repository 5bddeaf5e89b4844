package cc.brivetro.julia.oauth;

import cc.brivetro.julia.InProcService.AppConfig;
import cc.brivetro.julia.U;
import cc.brivetro.julia.utils.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * NOTE: To successfully sign something, the app key and app secret
 * have to be available from AppConfig.<br><br> 
 * 
 * A "file" field in data is left out of the signature and of the
 * query string.
 */
public class Sign
{
    final static String SIGNATURE = "oauth_signature";
    final static String NONCE = "oauth_nonce";
    final static String TIMESTAMP = "oauth_timestamp";
    final static String VERSION = "oauth_version";
    final static String METHOD = "HMAC-SHA1";
    final static String SIGN_METHOD = "oauth_signature_method";
    final static String CONSUMER_KEY = "oauth_consumer_key";
    final static String CALLBACK = "oauth_callback";
    final static String ACC_KEY = "oauth_token";
    final static String VERIFIER = "oauth_verifier";
    final static String FILE = "file";
    
    /**
     * The nonce alphabet; every nonce is nonceLen characters drawn from it.
     */
    final static String alpha = "abcdefghijklmopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    final static int    nonceLen = 32;
  
    static final String UTF8 = "UTF-8";
    
    String appKey, appSecret;
    HashMap<String, String> data;
    String type;
    String url;
    
    public Sign(String method, String url, HashMap<String, String> data)
    {
        appKey = AppConfig.appKey();
        appSecret = AppConfig.appSecret();
        
        // Signing cannot work without both credentials, so construction fails early instead of
        // producing an invalid signature.
        if (Strings.empty(appKey) || Strings.empty(appSecret))
            throw new IllegalStateException("Had to set the app key and app secret manually in Sign.java");
        
        // A null or empty method becomes GET, which also goes into the signature base string.
        if (method == null)
            method = "GET";
        else
            if (method.equals(""))
                method = "GET";
        type = method;
        
        this.url = url;
        this.data = data;
    }
    
    /**
     * Signs for a request token. If no callback is given, the oauth_callback
     * entry of data is used; without either, null is returned.
     * @return The oauth_* entries in query string format.
     */
    public String signForRequestToken(String callBack)
    {
        // Each call makes a fresh nonce and timestamp, so two calls never give the same signature.
        Map<String, String> d = withAdditionalEntries();
        String k;
        
        // An explicit callback takes priority over the one in data.
        if (callBack == null || callBack.equals(""))
        {
            if (data.containsKey(CALLBACK))
                callBack = data.get(CALLBACK);
            else
                return null;
        }
        
        if (callBack != null && !callBack.equals(""))
        {
            U.log("Sign: " + CALLBACK + ": " + callBack);
            d.put(CALLBACK, callBack);
        }
            
        // No token secret exists yet in this phase, so the key is the consumer secret followed by
        // a bare "&".
        k = percentEncode(appSecret) + "&";
        String sig = sign(d, k);
        d.put(SIGNATURE, sig);
        return toQueryString(d);
    }
    
    /**
     * @param reqKey = oauth_token for request token phase. 
     * @param reqSecret = oauth secret of the request token.
     * @param reqVerifier = oauth_verifier from the server
     * @return The Authorization header.
     */
    public Map<String, String> signForAccessToken(String reqKey, String reqSecret, String reqVerifier)
    {
        Map<String, String> d = withAdditionalEntries();
        // The key joins both secrets, each percent-encoded, with "&"; a null reqSecret cannot be
        // encoded.
        String k = percentEncode(appSecret) + "&" + percentEncode(reqSecret);
        d.put(ACC_KEY, reqKey);
        d.put(VERIFIER, reqVerifier);
        String sig = sign(d, k);
        d.put(SIGNATURE, sig);
        return toHeader(d);
    }
    
    /**
     * The app user should provide the accKey and accSecrit from its access
     * token result. If no access token given, (null, null) can be be passed.
     * For OAuth 1.0, signing key is formatted as PEC(oauth_consumer_secret)&
     * PEC(oauth_token_secret), in which PEC stands for percent encoding.
     * @return The Authorization header for the original data
     */
    public Map<String, String> sign(String accKey, String accSecret)
    {
        Map<String, String> d = withAdditionalEntries();
        String k = percentEncode(appSecret) + "&";
        // Without an access token the key ends in "&" and no oauth_token is signed; accSecret is
        // only read when accKey is non-empty.
        if (accKey != null && !accKey.equals(""))
        {
            d.put(ACC_KEY, accKey);
            k += percentEncode(accSecret);
        }
        String sig = sign(d, k);
        d.put(SIGNATURE, sig);
        return toHeader(d);
    }
    
    /**
     * @return The HTTP POST body content from the Sign input.
     * (except the "file" field).
     */
    public String dataToQueryString()
    {
        StringBuilder b = new StringBuilder(); 
        for (String k : data.keySet())
        {
            if (k.equals(FILE))
                continue;
            
            if (b.length() > 0)
                b.append("&");
            b.append(formUrlEncode(k)).append("=").append(formUrlEncode(data.get(k)));
        }
        return b.toString();
    }
    
    /**
     * Builds the base string METHOD&encoded-URL&encoded-sorted-params and returns its HMAC-SHA1 in
     * Base64, or null if the MAC cannot be computed.
     */
    public String sign(Map<String, String> amended, String signKey)
    {
        // Parameters must be in key order for the server to rebuild the same base string.
        LinkedHashMap<String, String> m = sorted(amended);
        StringBuilder b = new StringBuilder();
        b.append(type).append("&").append(formUrlEncode(url)).append("&")
            .append(percentEncode(m));
        
        String toSign = b.toString();
        U.log("TO SIGN: " + toSign);
        try
        {
            SecretKeySpec key = new SecretKeySpec(signKey.getBytes(UTF8), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(key);
            byte[] bytes = mac.doFinal(toSign.getBytes(UTF8));
            String sig = new String(Base64.encodeBase64(bytes));
            // Strips any CRLF the Base64 encoder puts in the output, since the signature has to be
            // one line.
            return sig.replace("\r\n", "");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            U.log(e.toString());
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
            U.log(e.toString());
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            U.log(e.toString());
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            U.log(e.toString());
        }
        
        return null;
    }
    
    /**
     * Accumulate all oauth_* from the given map.
     * @return An HTTP POST body data in String
     */
    public String toQueryString(Map<String, String> amended)
    {
        StringBuilder b = new StringBuilder();
        for (String k : amended.keySet())
        {
            // Only oauth_* entries are emitted; request parameters are left to dataToQueryString.
            if (k.startsWith("oauth_"))
            {
                if (b.length() > 0)
                    b.append("&");
                b.append(formUrlEncode(k)).append("=").append(percentEncode(amended.get(k)));
            }
        }
        return b.toString();
    }
    
    public String toHeaderString(Map<String, String> amended)
    {
        StringBuilder b = new StringBuilder();
        for (String k : amended.keySet())
        {
            if (k.startsWith("oauth_"))
            {
                if (b.length() > 0)
                    b.append(",");
                // OAuth 1.0 puts each header value in double quotes.
                b.append(formUrlEncode(k)).append("=\"").append(percentEncode(amended.get(k))).append("\"");
            }
        }
        return b.toString();
    }
    
    public Map<String, String> toHeader(Map<String, String> amended)
    {
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("Authorization", "OAuth " + toHeaderString(amended));
        return m;
    }
    
    /**
     * Form data is key=value pairs.
     */
    public static String formUrlEncode(String s)
    {
        try
        {
            // Spaces become '+', which percentEncode later turns into %20.
            return URLEncoder.encode(s, UTF8);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException("Can't find utf-8 encoding", e);
        }
    }
    
    /**
     * Key-value pairs all formularized by application/www-form-urlencoded mime type.
     * @return Single line of HTTP POST form data
     */
    public String formUrlEncode(Map<String, String> m)
    {
        StringBuilder b = new StringBuilder();
        for (String k : m.keySet())
        {
            if (b.length() > 0)
                b.append("&");
            // oauth_signature is skipped, but the "&" is still added before the test, so a
            // signature key in m would leave a stray separator.
            if (!k.equals(SIGNATURE))
            {
                b.append(percentEncode(k));
                b.append("=").append(percentEncode(m.get(k)));
            }
        }
        // The joined string is encoded again, so its "=" and "&" become %3D and %26 as the base
        // string needs.
        return formUrlEncode(b.toString());
    }
    
    /**
     * Percent encoding of a single string: Java's URLEncoder is used,
     * then '+' is replaced by %20, '*' by %2A, and '~' is restored.
     */
    public String percentEncode(String s)
    {
        return new Substitute().apply(formUrlEncode(s));
    }
    
    /**
     * Percent encoding of the form-encoded map.
     */
    public String percentEncode(Map<String, String> m)
    {
        return new Substitute().apply(formUrlEncode(m));
    }
    
    /**
     * Shallow copy of the non-empty entries of data.
     */
    HashMap<String, String> cloneData()
    {
        HashMap<String, String> m = new HashMap<String, String>();
        for (String k : data.keySet())
        {
            String v = data.get(k);
            // Null values are dropped; empty ones are signed, as dataToQueryString sends them.
            if (v != null)
                m.put(k, v);
        }
        return m;
    }
    
    public LinkedHashMap<String, String> sorted(Map<String, String> data)
    {
        List<String> keys = new ArrayList<String>(data.keySet());
        Collections.sort(keys);
        LinkedHashMap<String, String> m = new LinkedHashMap<String, String>();
        for (String k : keys)
            m.put(k, data.get(k));
        return m;
    }
    
    public Map<String, String> withAdditionalEntries()
    {
        Map<String, String> data = cloneData();
        if (data.containsKey(FILE))
            data.remove(FILE);  // binary data not signed. oauth1 assumption
        data.put(NONCE, nonce());
        data.put(TIMESTAMP, timestamp());
        data.put(SIGN_METHOD, signatureMethod());
        data.put(VERSION, oauthVersion());
        data.put(CONSUMER_KEY, appKey);

        //
        // The access token is not added here; the signing methods add it
        // themselves before the signature is computed.
        //
        return data;
    }

    public String nonce()
    {
        // Create an alphanumeric nonce. It's allowed to have 'word' characters.
        Random rand = new SecureRandom();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < nonceLen; i++)
            b.append(alpha.charAt(rand.nextInt(alpha.length())));
        return b.toString();
    }

    public String timestamp()
    {
        // Seconds since the epoch, not milliseconds.
        return "" + (System.currentTimeMillis() / 1000);
    }

    public String signatureMethod()
    {
        return METHOD;
    }

    public String oauthVersion()
    {
        return "1.0";
    }
    
    class Substitute
    {
        Map<String, String> rules;
        public Substitute()
        {
            rules = new HashMap<String, String>();
            rules.put("*", "%2A");
            rules.put("+", "%20");
            // URLEncoder encodes '~', which is restored here. The rules are applied in hash order;
            // none of the replacements can make another rule's key appear.
            rules.put("%7E", "~");
        }
        
        public String apply(String s)
        {
            for (String k : rules.keySet())
                s = s.replace(k, rules.get(k));
            return s;
        }
    }
}
