/*
 * Tests the commands backed by the in-process service: SQL on app.db, image fetches cached through
 * the files provider, the read-only file providers and geolocation. Asynchronous commands return
 * an id that Page.await polls through the matching finished command before it reads the result.
 * For sql, the id is paired with the database name. The image tests run a local HTTP server that
 * counts requests, to show whether the cache answered.
 */
package cc.brivetro.julia;

import static cc.brivetro.julia.Page.jsi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * A short body served as image/png; the fetched file must match it byte for byte.
     */
    static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 };
    Julia julia;

    @Before
    public void launch() {
        julia = Start.launch(Julia.class, null).get();
        Start.finishPage(julia);
    }

    String sql(String op, String args) throws Exception {
        // sqlFinished and sqlResult take the database name and the id together as a JSON array.
        String id = jsi(julia, "sql", "{\"dbName\":\"app.db\",\"op\":\"" + op + "\",\"args\":" + args + "}");
        return Page.await(julia, "sqlFinished", "sqlResult", "[\"app.db\"," + id + "]");
    }

    String imgFetch(String url) throws Exception {
        return Page.await(julia, "imgFetchFinished", "imgFetchResult", jsi(julia, "imgFetch", url));
    }

    @Test
    public void sqlInsertUpdateDeleteSelect() throws Exception {
        // Each insert answers its new row id, here 1 and then 2.
        assertEquals("1", sql("insert", "[\"notes\",{\"title\":\"milk\"}]"));
        assertEquals("2", sql("insert", "[\"notes\",{\"title\":\"tea\"}]"));
        // Update and delete answer the number of rows changed, with each ? bound to a value from
        // the trailing array.
        assertEquals("1", sql("update", "[\"notes\",{\"title\":\"bread\"},\"_id=?\",[1]]"));
        assertEquals("1", sql("delete", "[\"notes\",\"_id=?\",[2]]"));
        // Rows come back as arrays of strings, the id included.
        assertEquals("[[\"1\",\"bread\"]]", sql("select", "[\"select _id, title from notes;\"]"));
    }

    @Test
    public void sqlRules() throws Exception {
        // Malformed JSON, or insert args without a values object, is answered with false at once.
        assertEquals("false", jsi(julia, "sql", "{\"dbName\":\"app.db\",\"op\":\"insert\""));
        assertEquals("false", jsi(julia, "sql", "{\"dbName\":\"app.db\",\"op\":\"insert\",\"args\":[\"\"]}"));
        // An unknown database or id counts as finished with a null result, so polling it ends.
        assertEquals("true", jsi(julia, "sqlFinished", "[\"nodb\",1]"));
        assertEquals("null", jsi(julia, "sqlResult", "[\"nodb\",1]"));

        sql("insert", "[\"notes\",{\"title\":\"t\",\"json\":{\"k\":[1,2]}}]");
        // A JSON value stored in a column comes back parsed, under its own name and under an
        // alias.
        JSONArray row = new JSONArray(sql("select", "[\"select json, json as json_copy from notes where title=?\",[\"t\"]]")).getJSONArray(0);
        assertEquals(2, row.getJSONObject(0).getJSONArray("k").length());
        assertEquals(2, row.getJSONObject(1).getJSONArray("k").length());
    }

    /** Answers every request with the body as the content type, counting the requests. */
    static HttpServer serve(String type, byte[] body, AtomicInteger requests) throws Exception {
        return Page.serve(x -> {
            requests.incrementAndGet();
            x.getResponseHeaders().add("Content-Type", type);
            // The length is set to the body size so the client reads all of it.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
    }

    @Test
    public void imgFetchSavesTheImageAndAnswersTheSecondFetchFromTheCache() throws Exception {
        sql("insert", "[\"notes\",{\"title\":\"first\"}]");
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = serve("image/png", PNG, requests);
        try {
            String uri = imgFetch(Page.url(server, "/a.png"));
            // The cached copy is served by the read-only files provider and keeps the .png
            // extension.
            assertTrue(uri, uri.startsWith("content://cc.brivetro.julia.files/") && uri.endsWith(".png"));
            assertArrayEquals(PNG, Page.read(julia, uri));
            // A second fetch of the same URL answers the same URI without a new request, as the
            // count of 1 shows.
            assertEquals(uri, imgFetch(Page.url(server, "/a.png")));
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void imgFetchOfAnythingButAnImageAnswersNullAndCachesNothing() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = serve("text/plain", "hi".getBytes(), requests);
        try {
            // A non-image type answers null and is not cached, so the second fetch reaches the
            // server again.
            assertNull(imgFetch(Page.url(server, "/t.txt")));
            assertNull(imgFetch(Page.url(server, "/t.txt")));
            assertEquals(2, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void readOnlyFileProvidersReadTheFilesAndExternalFilesDirs() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(julia.getExternalFilesDir(null), "sd.txt"))) {
            out.write("sd".getBytes());
        }
        // The sd-files authority serves files from the external files dir.
        assertEquals("sd", new String(Page.read(julia, "content://cc.brivetro.julia.sd-files/sd.txt")));
        try {
            // A missing file makes openFile throw FileNotFoundException, which reaches the reader.
            Page.read(julia, "content://cc.brivetro.julia.files/missing.png");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * The latitude and provider vary; longitude, accuracy and altitude are fixed so the other
     * answer fields can be checked.
     */
    static Location fix(String provider, double lat) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(2);
        l.setAccuracy(5);
        l.setAltitude(30);
        return l;
    }

    @Test
    public void geoLocationPrefersGpsToTheNetworkAndIsCancelledWithoutAFix() throws Exception {
        LocationManager lm = (LocationManager) julia.getSystemService(Context.LOCATION_SERVICE);
        // With no enabled provider and no fix, the prompt is cancelled.
        Page none = Page.prompt(julia, julia.webApp().mainFrameUrl(), "", "jsi:getGeoLocation");
        assertTrue(shadowOf(none.result).wasCancelled());

        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Only the network provider has a fix, so its latitude is answered.
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 10));
        assertEquals(10, new JSONObject(jsi(julia, "getGeoLocation", "")).getDouble("lat"), 0);
        // Once GPS has a fix, it is preferred over the network fix.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 20));
        // The answer carries lat, lon, accuracy and altitude.
        JSONObject o = new JSONObject(jsi(julia, "getGeoLocation", ""));
        assertEquals(20, o.getDouble("lat"), 0);
        assertEquals(2, o.getDouble("lon"), 0);
        assertEquals(5, o.getDouble("accuracy"), 0);
        assertEquals(30, o.getDouble("altitude"), 0);
    }
}
