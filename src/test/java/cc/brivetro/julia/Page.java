package cc.brivetro.julia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;

/** What a page does: prompt(message, defaultValue) as the WebView hands it to the chrome client. */
public class Page implements JsResult.ResultReceiver {
    /**
     * The result reports back to this Page through onJsResultComplete.
     */
    final JsPromptResult result = new JsPromptResult(this);
    boolean answered;

    @Override
    public void onJsResultComplete(JsResult r) {
        answered = true;
    }

    /** The confirmed answer; null while unanswered or when cancelled. */
    public String answer() {
        // getResult is false on cancel, so a cancelled prompt reads as null like an unanswered
        // one.
        return answered && result.getResult() ? result.getStringResult() : null;
    }

    public static Page prompt(Julia julia, String pageUrl, String message, String defaultValue) {
        Page p = new Page();
        WebView wv = julia.webApp().webView();
        // Calls the chrome client as the WebView would, with any page URL, so origin checks can be
        // tested.
        shadowOf(wv).getWebChromeClient().onJsPrompt(wv, pageUrl, message, defaultValue, p.result);
        return p;
    }

    /** prompt(message, "jsi:command") from the app's own page. */
    public static String jsi(Julia julia, String command, String message) {
        return prompt(julia, julia.webApp().mainFrameUrl(), message, "jsi:" + command).answer();
    }

    /** Polls the finished command until it answers "true", then asks the result command. */
    public static String await(Julia julia, String finished, String result, String id) throws Exception {
        // The 10 second limit makes a command that never finishes fail the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 10000;
        while (!"true".equals(jsi(julia, finished, id))) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(finished + " " + id + " never finished");
            // Work posted back to the UI thread runs only when the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return jsi(julia, result, id);
    }

    /** Taps the dialog's OK button; its click arrives through the main looper. */
    public static void clickOk(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without idling, the click listener has not run and the prompt stays unanswered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reads the content URI through the app's content resolver. */
    public static byte[] read(Julia julia, String uri) throws Exception {
        try (InputStream in = julia.getContentResolver().openInputStream(Uri.parse(uri))) {
            return in.readAllBytes();
        }
    }

    /** A JDK HTTP server on 127.0.0.1 at a free port. */
    public static HttpServer serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
