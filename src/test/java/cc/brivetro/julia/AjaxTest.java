/*
 * Tests the ajax commands against a local JDK HTTP server that recomputes the OAuth 1.0 signature
 * of every request. Each test launches the activity and finishes its start page before the server
 * starts. The server merges query, form body and Authorization header parameters and checks them
 * against the token "tok" and its secret. It answers 200, 401 or 500. The ajax helper starts a
 * request through jsi and polls until it finishes. ajaxGetRequestTokenQ is checked by re-signing
 * the query it returns.
 */
package cc.brivetro.julia;

import static cc.brivetro.julia.Page.jsi;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cc.brivetro.julia.InProcService.AppConfig;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AjaxTest {
    Julia julia;
    HttpServer server;

    /**
     * OAuth percent-encoding built on URLEncoder's form encoding: spaces come out as '+', '*' is
     * left alone and '~' becomes %7E, so all three are rewritten. For example, "a b*~" gives
     * "a+b*%7E", which becomes "a%20b%2A~". A literal '+' in the input is already %2B, so the
     * first replace does not touch it.
     */
    static String enc(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * Splits on both '&' and ','. Each piece must contain '=', or p[1] throws. A repeated key
     * keeps its last value, and '+' decodes to a space.
     */
    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<String, String>();
        for (String kv : s.split("[&,]")) {
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], UTF_8), URLDecoder.decode(p[1], UTF_8));
        }
        return m;
    }

    /** Checks an OAuth 1.0 HMAC-SHA1 signature, keyed by the config's AppSecret and the token secret. */
    static boolean signed(String method, String url, Map<String, String> params, String tokenSecret) throws Exception {
        // The TreeMap sorts the parameters by name, as the base string requires. The received
        // signature is removed so that it is not part of what is signed.
        Map<String, String> sorted = new TreeMap<String, String>(params);
        String sig = sorted.remove("oauth_signature");
        StringJoiner norm = new StringJoiner("&");
        sorted.forEach((k, v) -> norm.add(enc(k) + "=" + enc(v)));
        // Base string: the method, the encoded URL and the encoded '&'-joined pairs, separated by
        // '&'. The pairs are therefore encoded twice.
        String base = method + "&" + enc(url) + "&" + enc(norm.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the encoded app secret and the encoded token secret joined by '&'.
        mac.init(new SecretKeySpec((enc(AppConfig.appSecret()) + "&" + enc(tokenSecret)).getBytes(UTF_8), "HmacSHA1"));
        // A request without oauth_signature gives null here, so equals answers false.
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(UTF_8))).equals(sig);
    }

    @Before
    public void launch() throws Exception {
        julia = Start.launch(Julia.class, null).get();
        Start.finishPage(julia);
        // answers "ok:<status>" to a request signed for the access token "tok", 401 otherwise, 500 at /fail
        server = Page.serve(x -> {
            try {
                Map<String, String> params = new HashMap<String, String>();
                // Query, body and header parameters share one map, so the signature is checked
                // over all of them together.
                if (x.getRequestURI().getRawQuery() != null)
                    params.putAll(form(x.getRequestURI().getRawQuery()));
                String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
                if (!body.isEmpty())
                    params.putAll(form(body));
                // the header's values are quoted: oauth_nonce="...",oauth_signature="..."
                Matcher h = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(x.getRequestHeaders().getFirst("Authorization"));
                while (h.find())
                    params.put(h.group(1), URLDecoder.decode(h.group(2), UTF_8));
                // The URL is rebuilt from the path alone, because the base string uses the URL
                // without its query.
                String url = Page.url(server, x.getRequestURI().getPath());
                // Accepted only if the signature matches with "toksecret" and the token is "tok",
                // the pair the ajax helper sends.
                boolean ok = signed(x.getRequestMethod(), url, params, "toksecret") && "tok".equals(params.get("oauth_token"));
                byte[] answer = ("ok:" + params.get("status")).getBytes(UTF_8);
                // /fail answers 500 whatever the signature. Otherwise the status is 200 or 401,
                // with the same body in every case, e.g. "ok:hello world".
                x.sendResponseHeaders(url.endsWith("/fail") ? 500 : ok ? 200 : 401, answer.length);
                x.getResponseBody().write(answer);
                x.close();
            } catch (Exception e) {
                // HttpHandler may throw only IOException, so any other failure is wrapped.
                throw new IOException(e);
            }
        });
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    String ajax(String type, String path) throws Exception {
        // The data includes a value with a space and an empty value, so the signature must cover
        // both %20 and empty parameters.
        String id = jsi(julia, "ajax", "{\"url\":\"" + Page.url(server, path) + "\",\"type\":\"" + type
                + "\",\"accKey\":\"tok\",\"accSecret\":\"toksecret\",\"data\":{\"status\":\"hello world\",\"n\":\"1\",\"empty\":\"\"}}");
        // jsi answers a request id. The result is read only after ajaxFinished answers "true" for
        // that id.
        return Page.await(julia, "ajaxFinished", "ajaxResult", id);
    }

    @Test
    public void ajaxSendsSignedGetAndPost() throws Exception {
        assertEquals("ok:hello world", ajax("GET", "/get"));
        assertEquals("ok:hello world", ajax("POST", "/post"));
    }

    @Test
    public void ajaxErrors() throws Exception {
        // Malformed JSON is answered with false at once, and no id is given.
        assertEquals("false", jsi(julia, "ajax", "{\"url\":"));
        // A 500 answer leaves the result null.
        assertNull(ajax("GET", "/fail"));
    }

    @Test
    public void ajaxGetRequestTokenQSignsTheCallback() throws Exception {
        // The answer is a JSON string literal that holds the signed query.
        String q = jsi(julia, "ajaxGetRequestTokenQ", "{\"url\":\"http://127.0.0.1/request_token\",\"data\":{\"oauth_callback\":\"http://cb.example/done\"}}");
        assertTrue(q, q.startsWith("\"") && q.endsWith("\""));
        // The quotes are stripped so the pairs can be parsed.
        Map<String, String> params = form(q.substring(1, q.length() - 1));
        assertEquals("http://cb.example/done", params.get("oauth_callback"));
        // No token exists yet at this step, so the signature is checked with an empty token
        // secret.
        assertTrue(signed("GET", "http://127.0.0.1/request_token", params, ""));

        // Without oauth_callback in data, the command answers null.
        assertEquals("null", jsi(julia, "ajaxGetRequestTokenQ", "{\"url\":\"http://127.0.0.1/request_token\",\"data\":{}}"));
    }
}
