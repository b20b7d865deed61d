package id.tallefen.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import id.tallefen.studio.stubs.MediaStoreProvider;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StudioActivityTest {
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static WebView studio(StudioActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    static HttpURLConnection request(String url, String cookie, byte[] body) throws Exception {
        var connection = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
        }
        return connection;
    }

    static int status(String url, String cookie) throws Exception {
        return request(url, cookie, null).getResponseCode();
    }

    static JSONObject post(String url, String cookie, byte[] body) throws Exception {
        var connection = request(url, cookie, body);
        if (connection.getResponseCode() != 200) throw new AssertionError(new String(connection.getErrorStream().readAllBytes()));
        try (var in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static byte[] download(String relativePath, String name) throws Exception {
        var resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (var row = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Downloads._ID},
                MediaStore.Downloads.RELATIVE_PATH + "=? AND " + MediaStore.Downloads.DISPLAY_NAME + "=? AND "
                    + MediaStore.Downloads.IS_PENDING + "=0", new String[] {relativePath, name}, null)) {
            assertTrue(name, row.moveToFirst());
            var uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.getLong(0));
            try (var in = resolver.openInputStream(uri)) {
                return in.readAllBytes();
            }
        }
    }

    @Before
    public void device() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private StudioActivity activity;
    private WebView studio;
    private String home;
    private String cookie;

    private void open() throws Exception {
        activity = Robolectric.buildActivity(StudioActivity.class).setup().get();
        studio = studio(activity);
        waitFor(() -> shadowOf(studio).getLastLoadedUrl() != null);
        home = shadowOf(studio).getLastLoadedUrl();
        cookie = CookieManager.getInstance().getCookie(home);
    }

    @Test
    public void opensTheStudioWithItsSessionCookie() throws Exception {
        open();
        assertEquals(R.drawable.studio_icon, activity.getApplicationInfo().icon);
        assertTrue(home, home.matches("http://127\\.0\\.0\\.1:\\d+/"));
        assertTrue(cookie, cookie.startsWith("studio_local="));
        assertEquals(200, status(home, cookie));
        assertEquals(403, status(home, null));
        assertEquals(403, status(home, "studio_local=wrong"));
    }

    @Test
    public void exportsFramesToAPublishedMp4() throws Exception {
        open();
        String id = post(home + "export?width=64&height=48", cookie, new byte[0]).getString("id");
        var frame = new byte[64 * 48 * 3 / 2];
        for (int i = 0; i < 5; i++) {
            java.util.Arrays.fill(frame, (byte) (40 + 30 * i));
            post(home + "export/" + id + "/frame", cookie, frame);
        }
        var saved = post(home + "export/" + id + "/finish", cookie, new byte[0]);
        assertEquals("/media/" + id + ".mp4", saved.getString("url"));
        assertEquals("Download/Ruang Edit/Studio-video-" + id + ".mp4", saved.getString("saved"));
        assertEquals(200, status(home + "media/" + id + ".mp4", cookie));

        var mp4 = download("Download/Ruang Edit/", "Studio-video-" + id + ".mp4");
        var track = MP4Demuxer.createMP4Demuxer(ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(mp4)))
            .getVideoTracks().get(0).getMeta();
        assertEquals(5, track.getTotalFrames());
        assertEquals(64, track.getVideoCodecMeta().getSize().getWidth());
        assertEquals(48, track.getVideoCodecMeta().getSize().getHeight());
    }
}
