package cc.brivetro.julia;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cc.brivetro.julia.InProcService.InProcService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app with Robolectric as its Android host: the real InProcService is created and
 * handed to the app's bindService, Julia is launched, and the page's start and finish are
 * reported as a WebView would, since Robolectric's WebView loads nothing. Prints the app's log and
 * the URLs the app asked the WebView to load.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Creates the real InProcService and launches the activity, which binds it. */
    public static <T extends Julia> ActivityController<T> launch(Class<T> cls, Intent intent) {
        // The binder must be registered before the activity starts, because setup() takes it
        // through create, start and resume, where it binds; a later registration would leave that
        // bind unanswered.
        InProcService service = Robolectric.setupService(InProcService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), InProcService.class),
                service.onBind(null));
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Does the WebView's part: the page the app loaded starts and finishes. */
    public static void finishPage(Julia julia) {
        WebView wv = julia.webApp().webView();
        String url = shadowOf(wv).getLastLoadedUrl();
        // Started comes before finished, the order a WebView reports them in.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        // Runs the main-thread work the app posted in reply, so lastUrl afterwards sees any URL
        // loaded next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String lastUrl(Julia julia) {
        return shadowOf(julia.webApp().webView()).getLastLoadedUrl();
    }

    @Test
    public void run() {
        // Makes the app's log visible in the test output.
        ShadowLog.stream = System.out;
        Julia julia = launch(Julia.class, null).get();
        System.out.println("WebView loads: " + lastUrl(julia));
        finishPage(julia);
        System.out.println("WebView loads: " + lastUrl(julia));
    }
}
