/*
 * Drives StudioActivity under Robolectric from start to finish. Each test builds the activity with
 * open(), which waits until the WebView has loaded a loopback page and reads that page's session
 * cookie. The tests then send real HttpURLConnection requests to the activity's local HTTP server,
 * and call its WebView callbacks through Robolectric shadows. Files the app publishes are read
 * back through the MediaStoreProvider stub that device() registers before every test. The fields
 * set by open() are shared by root(), button() and pagePort(), so open() must run before them.
 */
package id.tallefen.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import id.tallefen.studio.stubs.MediaStoreProvider;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class StudioActivityTest {
    /**
     * Polls up to 600 times, 50 ms apart, so a condition gets about 30 seconds before the final
     * assertTrue fails the test. The main looper is drained on each round because work the app
     * posts to the main thread only runs when the looper is idled.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Assumes the content view holds a ViewGroup whose first child is the WebView; if the layout
     * puts another view first, this cast fails in every test.
     */
    static WebView studio(StudioActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    /**
     * Writing the body sends the request before any status is read. The connection is returned
     * unread, so each caller picks the response code, error stream or input stream. A null cookie
     * sends no Cookie header.
     */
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
        // Any status other than 200 fails the test with the server's error body as the message, so
        // a refused call shows its reason.
        if (connection.getResponseCode() != 200) throw new AssertionError(new String(connection.getErrorStream().readAllBytes()));
        try (var in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Matches relative path and display name exactly, and only rows with IS_PENDING 0, so a file
     * still being written is not found and the assertion fails with its name. relativePath must be
     * spelled as the app stores it, with or without the trailing slash.
     */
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
        // Runs before each test so that the app's MediaStore calls and download() reach the same
        // stub provider under the authority "media".
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private StudioActivity activity;
    private WebView studio;
    private String home;
    private String cookie;

    /**
     * setup() takes the activity through create, start and resume. The WebView's URL is recorded
     * asynchronously, so waitFor blocks until it appears. The cookie is then read from
     * CookieManager for that exact URL.
     */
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
        // A request without the cookie, or with a wrong value, is answered 403, so every later
        // call sends the cookie.
        assertEquals(403, status(home, null));
        assertEquals(403, status(home, "studio_local=wrong"));
    }

    @Test
    public void exportsFramesToAPublishedMp4() throws Exception {
        open();
        String id = post(home + "export?width=64&height=48", cookie, new byte[0]).getString("id");
        // One 64x48 I420 frame is 3072 luma bytes plus two 768-byte chroma planes, 4608 bytes in
        // all, which is width*height*3/2.
        var frame = new byte[64 * 48 * 3 / 2];
        for (int i = 0; i < 5; i++) {
            // The five frames are flat greys 40, 70, 100, 130 and 160, so each encoded picture
            // differs.
            java.util.Arrays.fill(frame, (byte) (40 + 30 * i));
            post(home + "export/" + id + "/frame", cookie, frame);
        }
        var saved = post(home + "export/" + id + "/finish", cookie, new byte[0]);
        // finish gives both the URL served under /media/ and the MediaStore path of the published
        // copy, both named after the export id.
        assertEquals("/media/" + id + ".mp4", saved.getString("url"));
        assertEquals("Download/Ruang Edit/Studio-video-" + id + ".mp4", saved.getString("saved"));
        assertEquals(200, status(home + "media/" + id + ".mp4", cookie));

        var mp4 = download("Download/Ruang Edit/", "Studio-video-" + id + ".mp4");
        // The published bytes are parsed with jcodec's demuxer to show they form an MP4 with five
        // frames at the requested size.
        var track = MP4Demuxer.createMP4Demuxer(ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(mp4)))
            .getVideoTracks().get(0).getMeta();
        assertEquals(5, track.getTotalFrames());
        assertEquals(64, track.getVideoCodecMeta().getSize().getWidth());
        assertEquals(48, track.getVideoCodecMeta().getSize().getHeight());
    }

    /**
     * A main-frame GET with a user gesture, used as the request that the WebView would pass to
     * shouldOverrideUrlLoading or onReceivedError.
     */
    static WebResourceRequest navigation(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private ViewGroup root() {
        return (ViewGroup) studio.getParent();
    }

    /**
     * Returns the first Button under the WebView's parent whose text matches, or null when none is
     * shown; tests use null to check that a panel was removed.
     */
    private Button button(String text) {
        var found = new ArrayList<View>();
        root().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.stream().filter(view -> view instanceof Button).findFirst().orElse(null);
    }

    private void noticed(String text) throws InterruptedException {
        // Toasts may come after background work, so the latest toast text is polled rather than
        // read once.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Finishes home as the WebView would and answers the hook script, returning the page's end of the port. */
    private WebMessagePort pagePort() {
        // The test plays the WebView's part: it reports home as finished, then answers the
        // evaluated hook script with "true" before reading the first created port pair.
        shadowOf(studio).getWebViewClient().onPageFinished(studio, home);
        shadowOf(studio).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        return shadowOf(studio).getCreatedPorts().get(0)[1];
    }

    @Test
    public void errorPanelRetriesAndForeignPagesAreRefused() throws Exception {
        open();
        var client = shadowOf(studio).getWebViewClient();
        // true means the app handles the navigation itself instead of the WebView, so a foreign
        // origin never loads. A path under home returns false and loads normally.
        assertTrue(client.shouldOverrideUrlLoading(studio, navigation("http://example.com/")));
        assertFalse(client.shouldOverrideUrlLoading(studio, navigation(home + "media/x.mp4")));
        // A load error on home puts an error panel over the page; its retry button removes the
        // panel and loads home again.
        client.onReceivedError(studio, navigation(home), null);
        assertTrue(ShadowView.innerText(root()).contains("Ruang Edit belum bisa dibuka"));
        button("Coba lagi").performClick();
        assertNull(button("Coba lagi"));
        assertEquals(home, studio.getUrl());
    }

    @Test
    public void picksOnlyContentVideos() throws Exception {
        open();
        var picked = new ArrayList<Uri[]>();
        var chrome = shadowOf(studio).getWebChromeClient();
        // createIntent gives null here, and the assertions below check the activity's own
        // GET_CONTENT intent with multiple selection allowed.
        var params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[] {"video/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        assertTrue(chrome.onShowFileChooser(studio, picked::add, params));
        var pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        var result = new Intent();
        // The result holds one content URI and one file URI; only the content URI reaches the
        // callback.
        var clip = ClipData.newRawUri("", Uri.parse("content://media/video/1"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/a.mp4")));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[] {Uri.parse("content://media/video/1")}, picked.get(0));

        chrome.onShowFileChooser(studio, picked::add, params);
        // A cancelled pick still calls the callback, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get(1));

        // checkActivities(true) makes Robolectric throw when no activity resolves an intent, like
        // a device with no file picker. The activity then answers null and shows a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        chrome.onShowFileChooser(studio, picked::add, params);
        assertNull(picked.get(2));
        noticed("Pemilih file tidak tersedia.");
    }

    @Test
    public void savesStudioMediaToDownloads() throws Exception {
        open();
        var video = "movie bytes".getBytes(StandardCharsets.UTF_8);
        // The file is written directly into filesDir/media, and the server serves that folder as
        // /media/; the download listener copies it from there.
        Files.write(new File(activity.getFilesDir(), "media/0123456789abcdef.mp4").toPath(), video);
        shadowOf(studio).getDownloadListener().onDownloadStart(home + "media/0123456789abcdef.mp4", "test", null, "video/mp4", 0);
        // The first toast is shown at once; the success toast comes later, so it is polled.
        assertEquals("Menyimpan file ke folder Unduhan.", ShadowToast.getTextOfLatestToast());
        noticed("File tersimpan di folder Unduhan.");
        assertArrayEquals(video, download("Download", "0123456789abcdef.mp4"));

        // No file exists under this name, so saving fails and says so.
        shadowOf(studio).getDownloadListener().onDownloadStart(home + "media/fedcba9876543210.mp4", "test", null, "video/mp4", 0);
        noticed("File gagal disimpan.");
    }

    @Test
    public void refusesWhatIsNotTheLoopbackStudio() throws Exception {
        // saveFromLoopback runs before open(), so LocalExport is initialized here by hand. A URL
        // off the loopback server is refused with this message.
        LocalExport.initialize(RuntimeEnvironment.getApplication());
        var refused = assertThrows(IOException.class,
            () -> LocalExport.saveFromLoopback("http://example.com/media/x.mp4", null, null, "x.mp4", "video/mp4"));
        assertEquals("Lokasi ekspor tidak sesuai", refused.getMessage());
        open();
        var frame = post(home + "export?width=64&height=48", cookie, new byte[0]).getString("id");
        // 100 bytes is not the 4608 of one 64x48 frame, so the server answers 500 with the reason.
        var wrong = request(home + "export/" + frame + "/frame", cookie, new byte[100]);
        assertEquals(500, wrong.getResponseCode());
        assertTrue(new String(wrong.getErrorStream().readAllBytes()).contains("Invalid YUV frame"));
        // After that failure the export id is no longer known, so even a correctly sized frame
        // gets 404.
        assertEquals(404, request(home + "export/" + frame + "/frame", cookie, new byte[64 * 48 * 3 / 2]).getResponseCode());
    }

    @Test
    public void opensAndSavesACover() throws Exception {
        open();
        // A JPEG start marker and end marker around three arbitrary bytes, which the server
        // accepts as a cover.
        var jpeg = new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        var saved = post(home + "cover", cookie, jpeg);
        // The returned url starts with '/', so substring(1) joins it to home without a double
        // slash; name is its last segment.
        String url = home + saved.getString("url").substring(1);
        String name = url.substring(url.lastIndexOf('/') + 1);
        assertEquals("Download/Ruang Edit/Studio-cover-" + name, saved.getString("saved"));
        assertArrayEquals(jpeg, download("Download/Ruang Edit/", "Studio-cover-" + name));

        var chrome = shadowOf(studio).getWebChromeClient();
        // With no user gesture and no transport in the message, no window is created. With both,
        // the new WebView is handed back through the transport.
        assertFalse(chrome.onCreateWindow(studio, false, false, Message.obtain()));
        var window = Message.obtain(new Handler(Looper.getMainLooper()));
        window.obj = studio.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(studio, false, true, window));
        var cover = ((WebView.WebViewTransport) window.obj).getWebView();
        var client = shadowOf(cover).getWebViewClient();
        // Inside the cover window, covers/<name> pages are taken over by the app, while the media
        // URL itself may load.
        assertTrue(client.shouldOverrideUrlLoading(cover, navigation(home + "covers/" + name)));
        assertFalse(client.shouldOverrideUrlLoading(cover, navigation(url)));
        // The download button stays disabled until the cover page has finished loading.
        assertFalse(button("Unduh cover").isEnabled());
        cover.loadUrl(url);
        client.onPageFinished(cover, url);
        button("Unduh cover").performClick();
        noticed("File tersimpan di folder Unduhan.");
        assertArrayEquals(jpeg, download("Download", name));
        button("Tutup").performClick();
        assertNull(button("Unduh cover"));
    }

    @Test
    public void savesTheCsvFromThePage() throws Exception {
        open();
        var port = pagePort();
        // "csv:" messages carry base64 text, which the activity decodes and saves as
        // tiktok-studio.csv in Download.
        port.postMessage(new WebMessage("csv:" + Base64.getEncoder().encodeToString("nama\nklip.mp4".getBytes())));
        noticed("CSV tersimpan di folder Unduhan.");
        assertEquals("nama\nklip.mp4", new String(download("Download", "tiktok-studio.csv")));
        // Text that is not valid base64 reports failure instead of saving.
        port.postMessage(new WebMessage("csv:*not base64*"));
        noticed("CSV gagal disimpan.");
    }

    @Test
    public void copiesTheCaption() throws Exception {
        open();
        pagePort().postMessage(new WebMessage("copy:Caption baru #studio"));
        var clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("Caption baru #studio", clip.getItemAt(0).getText().toString());
    }

    @Test
    public void backClosesTheTopLayerFirst() throws Exception {
        open();
        var hidden = new boolean[1];
        // Showing a custom view hides the WebView as INVISIBLE until back is pressed.
        shadowOf(studio).getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0] = true);
        assertEquals(View.INVISIBLE, studio.getVisibility());
        shadowOf(studio).setCanGoBack(true);
        // Back closes the custom view first, then goes back in history while it can, and only
        // after that finishes the activity.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, studio.getVisibility());
        activity.onBackPressed();
        assertEquals(1, shadowOf(studio).getGoBackInvocations());
        shadowOf(studio).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
