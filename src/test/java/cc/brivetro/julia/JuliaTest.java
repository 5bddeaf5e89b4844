/*
 * Tests the main activity under Robolectric. Start-up loads the index page and calls jsi.startApp
 * only after the page has finished and the in-process service is connected. The prompt bridge runs
 * commands only for the app's own page. Further tests cover hardware keys, page errors,
 * configuration restarts, load timeouts and several UI commands. Most tests drive the page through
 * Page.prompt or jsi and check the last URL the WebView loaded. The controller is kept so a
 * configuration change can recreate the activity.
 */
package cc.brivetro.julia;

import static cc.brivetro.julia.Page.jsi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class JuliaTest {
    /**
     * The try and the existence check mean that a page with no startApp, or one whose startApp
     * throws, raises no error.
     */
    static final String START_APP = "javascript:try{if(jsi.startApp) jsi.startApp();}catch(e){};";
    /**
     * Kept so that tests can recreate the activity through a configuration change.
     */
    ActivityController<Julia> controller;
    Julia julia;

    @Before
    public void launch() {
        controller = Start.launch(Julia.class, null);
        julia = controller.get();
    }

    /**
     * Reads the text of the platform's message view in the dialog.
     */
    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startLoadsIndexThenStartsAppOncePageFinishedAndServiceConnected() {
        // Before the page finishes, only the index is loaded, and startApp is not yet called.
        assertEquals("file:///android_asset/www/index.html", Start.lastUrl(julia));
        Start.finishPage(julia);
        assertEquals(START_APP, Start.lastUrl(julia));
    }

    @Test
    public void pageBridgeRunsCommandsOnlyForTheAppsPages() {
        Start.finishPage(julia);
        // An unknown command is answered with the string "null".
        assertEquals("null", jsi(julia, "noSuchCommand", ""));
        // A prompt from another origin runs nothing: it stays unanswered and shows no dialog.
        Page outside = Page.prompt(julia, "http://other.example/x.html", "", "jsi:debug");
        assertFalse(outside.answered);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Without the jsi: prefix, the prompt is an ordinary one and shows a dialog with an input
        // field.
        Page input = Page.prompt(julia, julia.webApp().mainFrameUrl(), "Your name?", "");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your name?", message(d));
        ((EditText) shadowOf(d).getView()).setText("Ann");
        Page.clickOk(d);
        assertEquals("Ann", input.answer());
    }

    @Test
    public void hardwareKeysCallThePage() {
        // Keys and expected page calls are matched by index. Each key must be consumed and must
        // load a script with its call.
        int[] keys = { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH };
        String[] calls = { "jsi.metaBack()", "jsi.metaMenu()", "jsi.metaSearch()" };
        for (int i = 0; i < keys.length; i++) {
            assertTrue(julia.onKeyDown(keys[i], new KeyEvent(KeyEvent.ACTION_DOWN, keys[i])));
            assertTrue(Start.lastUrl(julia).contains(calls[i]));
        }
    }

    @Test
    public void pageErrorShowsFatalErrorDialog() {
        WebView wv = julia.webApp().webView();
        // The error code, description and URL are all expected in the dialog message.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "host lookup", "http://x.example/");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("WebApp Fatal Error", shadowOf(d).getTitle().toString());
        String m = message(d);
        assertTrue(m, m.contains("-2") && m.contains("host lookup") && m.contains("http://x.example/"));
    }

    @Test
    public void restartOnConfigurationChangeStartsTheNewPageAndKeepsTheService() throws Exception {
        Start.finishPage(julia);
        Configuration c = new Configuration(julia.getResources().getConfiguration());
        c.setLocale(Locale.FRANCE);
        // Changing the locale recreates the activity, so controller.get then returns a new
        // instance.
        controller.configurationChange(c);
        Julia restarted = controller.get();
        assertTrue(restarted != julia);
        assertEquals("file:///android_asset/www/index.html", Start.lastUrl(restarted));
        Start.finishPage(restarted);
        assertEquals(START_APP, Start.lastUrl(restarted));

        // A sql insert from the restarted activity shows that the service still answers.
        String id = jsi(restarted, "sql", "{\"dbName\":\"app.db\",\"op\":\"insert\",\"args\":[\"notes\",{\"title\":\"a\"}]}");
        // The id for polling is the database name paired with the command id, e.g. ["app.db",3].
        // An insert answers its new row id, which is above 0.
        assertTrue(Integer.parseInt(Page.await(restarted, "sqlFinished", "sqlResult", "[\"app.db\"," + id + "]")) > 0);
    }

    @Test
    public void commandsAnswerWithoutTheServiceAndARestartStartsOnceItReconnects() {
        // The binder is saved so that it can be handed to the restarted activity later.
        IBinder binder = julia.inProcBinder();
        // Once disconnected, the service-backed commands answer false instead of starting work.
        julia.serviceConnection().onServiceDisconnected(null);
        assertEquals("false", jsi(julia, "ajax", "{\"url\":\"http://127.0.0.1/\",\"type\":\"GET\",\"accKey\":\"\",\"accSecret\":\"\",\"data\":{}}"));
        assertEquals("false", jsi(julia, "imgFetch", "http://127.0.0.1/a.png"));
        assertEquals("false", jsi(julia, "sql", "{\"dbName\":\"app.db\",\"op\":\"select\",\"args\":[\"select 1\"]}"));
        // getGeoLocation without the service cancels the prompt rather than answering it.
        assertTrue(shadowOf(Page.prompt(julia, julia.webApp().mainFrameUrl(), "", "jsi:getGeoLocation").result).wasCancelled());

        Configuration c = new Configuration(julia.getResources().getConfiguration());
        c.setLocale(Locale.FRANCE);
        controller.configurationChange(c);
        Julia restarted = controller.get();
        Start.finishPage(restarted);
        assertEquals("file:///android_asset/www/index.html", Start.lastUrl(restarted));
        // startApp follows only when the service connects, even though the page had already
        // finished.
        restarted.serviceConnection().onServiceConnected(null, binder);
        assertEquals(START_APP, Start.lastUrl(restarted));
    }

    @Test
    public void loadTimeoutStopsOnlyItsOwnPageOnTheUiThread() throws Exception {
        Throwable[] uncaught = new Throwable[1];
        // Captures exceptions thrown on other threads, such as a timeout firing, so the test can
        // assert there were none.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught[0] = e);
        ShadowLog.clear();
        // Loads with a timeout of 1. a.html is finished straight away, but b.html never is, so
        // only b.html's timeout should be logged after the sleep.
        julia.webApp().load("file:///android_asset/www/a.html", 1);
        Start.finishPage(julia);
        julia.webApp().load("file:///android_asset/www/b.html", 1);
        Thread.sleep(1500);
        // Runs the work that the timeout posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(uncaught[0]);
        String log = ShadowLog.getLogsForTag("Julia").toString();
        assertFalse(log, log.contains("timeout on loading !file:///android_asset/www/a.html"));
        assertTrue(log, log.contains("timeout on loading !file:///android_asset/www/b.html"));
    }

    @Test
    public void debugAnswersWhetherTheAppIsDebuggable() throws Exception {
        assertEquals("false", jsi(julia, "debug", ""));
        // Setting the debuggable flag in the package info turns the debug answer to "true".
        shadowOf(julia.getPackageManager()).getInternalMutablePackageInfo(julia.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("true", jsi(julia, "debug", ""));
    }

    @Test
    public void loadUrlLoadsAndHideSplashRemovesTheSplash() {
        // The frame has two children before the splash is hidden and one after.
        assertEquals(2, julia.frame.getChildCount());
        assertEquals("true", jsi(julia, "loadURL", "file:///android_asset/www/other.html"));
        assertEquals("file:///android_asset/www/other.html", Start.lastUrl(julia));
        assertEquals("true", jsi(julia, "hideSplash", ""));
        assertEquals(1, julia.frame.getChildCount());
    }

    @Test
    public void modalAlertAnswersOnceDismissed() {
        Page p = Page.prompt(julia, julia.webApp().mainFrameUrl(), "Saved", "jsi:modalAlert");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", message(d));
        assertFalse(p.answered);
        Page.clickOk(d);
        assertEquals("true", p.answer());
    }

    @Test
    public void modalLoadingIndicatorShowsOnceAndClosesOnce() {
        // A second show while the indicator is open answers false, and so does a second close.
        assertEquals("true", jsi(julia, "modalLoadingIndicator", "Loading"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("false", jsi(julia, "modalLoadingIndicator", "Loading"));
        assertEquals("true", jsi(julia, "closeModalLoadingIndicator", ""));
        assertFalse(d.isShowing());
        assertEquals("false", jsi(julia, "closeModalLoadingIndicator", ""));
    }

    @Test
    public void hideInputManagerHidesTheKeyboard() {
        InputMethodManager imm = (InputMethodManager) julia.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so that hiding it can be observed.
        imm.showSoftInput(julia.webApp().webView(), 0);
        assertEquals("true", jsi(julia, "hideInputManager", ""));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
