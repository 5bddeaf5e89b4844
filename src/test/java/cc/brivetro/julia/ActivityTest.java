package cc.brivetro.julia;

import static cc.brivetro.julia.Page.jsi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cc.brivetro.julia.plugin.NativeActivity.WebPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    Julia julia;

    @Before
    public void launch() {
        julia = Start.launch(Julia.class, null).get();
        Start.finishPage(julia);
    }

    /** The page opens WebPage on the URL; answers WebPage, its page finished. */
    WebPage open(String url) {
        assertEquals("true", jsi(julia, "startActivityForResult", "{\"activityClassFullname\":null,\"activityParam\":\"" + url + "\",\"onResult\":\"done\"}"));
        Intent i = shadowOf(julia).getNextStartedActivityForResult().intent;
        assertEquals(WebPage.class.getName(), i.getComponent().getClassName());
        WebPage page = Start.launch(WebPage.class, i).get();
        assertEquals(url, Start.lastUrl(page));
        Start.finishPage(page);
        return page;
    }

    @Test
    public void startActivityForResultOpensWebPageAndGetsItsJsonBack() {
        WebPage page = open("file:///android_asset/www/page.html");
        assertEquals("true", jsi(page, "finishActivity", "{\"a\":1}"));
        assertTrue(page.isFinishing());
        shadowOf(julia).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals("javascript:done('{\\u0022a\\u0022:1}');", Start.lastUrl(julia));

        // without activityClassFullname, WebPage still gets the URL
        assertEquals("true", jsi(julia, "startActivityForResult", "{\"activityParam\":\"file:///android_asset/www/b.html\",\"onResult\":\"done\"}"));
        assertEquals("file:///android_asset/www/b.html",
                shadowOf(julia).getNextStartedActivityForResult().intent.getStringExtra(WebPage.PARAM));
    }

    @Test
    public void startActivityForResultErrors() {
        assertEquals("null", jsi(julia, "startActivityForResult", "{\"activityClassFullname\":\"no.Such\",\"onResult\":\"done\"}"));
        WebPage page = open("file:///android_asset/www/page.html");
        shadowOf(julia).receiveResult(page.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("javascript:done('false');", Start.lastUrl(julia));
    }

    @Test
    public void webPageRunsCommandsOnlyForTrustedPages() {
        WebPage page = open("https://app.webhost.example/p.html");
        assertEquals("false", jsi(page, "debug", ""));
        Page untrusted = Page.prompt(page, "http://evil.example/p.html", "", "jsi:debug");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(untrusted.answered);
        // the trusted host over plain http is untrusted too
        assertFalse(Page.prompt(page, "http://app.webhost.example/p.html", "", "jsi:debug").answered);
    }
}
