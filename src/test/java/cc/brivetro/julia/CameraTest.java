/*
 * Tests the snapIntent command. The page asks for a photo, and the test plays the camera app by
 * writing a 160x120 JPEG into the content URI named by the capture intent, then delivers the
 * result. The page callback receives the URI, and the stored image has been resized to the
 * requested width. An ajax POST then uploads the image to a local server as multipart form data. A
 * media provider stub is registered before launch so the photo entry can be created and opened.
 */
package cc.brivetro.julia;

import static cc.brivetro.julia.Page.jsi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import cc.brivetro.julia.stubs.MediaStoreProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Callback gotPhoto with width 80. The test photo is 160 wide, so the stored image must be
     * half that width.
     */
    static final String SNAP = "{\"cbName\":\"gotPhoto\",\"width\":80,\"height\":0,\"hint\":\"Saving...\"}";
    Julia julia;

    @Before
    public void launch() {
        // Registered under the "media" authority so that the EXTRA_OUTPUT URI resolves in
        // Robolectric.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        julia = Start.launch(Julia.class, null).get();
        Start.finishPage(julia);
    }

    /** The page asks for a photo; answers the camera app's intent. */
    Intent snap() {
        assertEquals("true", jsi(julia, "snapIntent", SNAP));
        Intent camera = shadowOf(julia).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        return camera;
    }

    static int indexOf(byte[] body, byte[] part) {
        // Tries every start index where part still fits and returns the first match, or -1. A body
        // of 5 bytes and a part of 2 are tried at indexes 0 to 3.
        for (int i = 0; i + part.length <= body.length; i++)
            if (Arrays.equals(body, i, i + part.length, part, 0, part.length))
                return i;
        return -1;
    }

    @Test
    public void snapIntentTakesAResizedPhotoThatAjaxUploads() throws Exception {
        Intent camera = snap();
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(photo);
        // the camera app writes its photo into the given entry
        try (OutputStream out = julia.getContentResolver().openOutputStream(photo)) {
            // The test writes a blank JPEG through the URI the intent gave, as a camera app would.
            ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        shadowOf(julia).receiveResult(camera, Activity.RESULT_OK, null);
        // Each '/' in the URI appears as '\/' inside the callback's argument array.
        assertEquals("javascript:gotPhoto.apply(null, [true,\"" + photo.toString().replace("/", "\\/") + "\"]);",
                Start.lastUrl(julia));
        byte[] jpeg = Page.read(julia, photo.toString());
        // rewritten by resize: 160 pixels wide as taken, 80 as asked
        assertEquals(80, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The Content-Type header and the body go into one buffer so both can be checked after the
        // exchange.
        HttpServer server = Page.serve(x -> {
            received.write(x.getRequestHeaders().getFirst("Content-Type").getBytes());
            received.write(x.getRequestBody().readAllBytes());
            // A length of 2 matches the "up" that follows.
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("up".getBytes());
            x.close();
        });
        try {
            String id = jsi(julia, "ajax", "{\"url\":\"" + Page.url(server, "/upload") + "\",\"type\":\"POST\","
                    + "\"accKey\":\"\",\"accSecret\":\"\",\"data\":{\"file\":\"" + photo + "\",\"note\":\"hi\"}}");
            assertEquals("up", Page.await(julia, "ajaxFinished", "ajaxResult", id));
        } finally {
            server.stop(0);
        }
        byte[] body = received.toByteArray();
        assertTrue(new String(body).startsWith("multipart/form-data"));
        // The index must be above 0 because the buffer starts with the Content-Type bytes. Finding
        // the exact resized bytes shows the stored file was sent unchanged.
        assertTrue(indexOf(body, jpeg) > 0);
    }

    @Test
    public void snapIntentCancelled() {
        shadowOf(julia).receiveResult(snap(), Activity.RESULT_CANCELED, null);
        // A cancelled capture calls back with false and "canceled".
        assertEquals("javascript:gotPhoto.apply(null, [false,\"canceled\"]);", Start.lastUrl(julia));
    }
}
