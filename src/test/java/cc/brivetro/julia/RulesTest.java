package cc.brivetro.julia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cc.brivetro.julia.InProcService.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void appConfigReadsDottedKeysDefaultsAndMapsOfMaps() {
        AppConfig cfg = AppConfig.instance(RuntimeEnvironment.getApplication());
        assertEquals("imgcache.db", cfg.getString("ImageCache.DbName"));
        assertEquals("dflt", cfg.getString("Camera.NoSuchKey", "dflt"));
        assertEquals(0.5, cfg.getDouble("Camera.DefaultQuality", 1), 0);
        assertEquals(7, cfg.getDouble("Camera.NoQuality", 7), 0);
        assertFalse(cfg.getBoolean("SaveWWWFormDataAndPassword", true));
        assertEquals("url text primary key, content_uri text, ctm integer",
                cfg.getMapOfMap("Dbs").get("imgcache.db").get("img"));
    }

    @Test
    public void callbackToJsEscapesWhatWouldEndOrBreakTheLiteral() {
        Julia julia = Start.launch(Julia.class, null).get();
        new CallbackToJs(julia.webApp(), "cb").call("a'b\"c\\d<e>f%g\nh\u2028");
        assertEquals("javascript:cb('a\\u0027b\\u0022c\\u005cd\\u003ce\\u003ef\\u0025g\\u000ah\\u2028');",
                Start.lastUrl(julia));
        // the WebView percent-decodes the URL, so a '%' in an argument array goes as \u0025
        new CallbackToJs(julia.webApp(), "cb").call(true, "q=a%20b");
        assertEquals("javascript:cb.apply(null, [true,\"q=a\\u002520b\"]);", Start.lastUrl(julia));
    }
}
