/*
 * Runs a local editing studio inside a WebView. The page is served by an embedded Python module on
 * a loopback origin. onCreate builds the views and calls initializeStudio, which starts the
 * runtime off the UI thread, stores a session cookie and only then loads the home page. When home
 * finishes loading, attachWebHooks injects INSTALL_HOOKS and hands the page a message port, which
 * carries clipboard copies and CSV exports back to Java. Media and cover downloads go through
 * LocalExport, and CSV files go through MediaStore. The fields origin and home stay null until
 * startup succeeds, pageGeneration invalidates callbacks from earlier page loads, and destroyed
 * stops late callbacks from touching the torn-down views.
 */
package id.tallefen.studio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class StudioActivity extends Activity {
    private static final int PICK_VIDEOS = 1;
    /**
     * Dark colour shared by the window bars, the root layout, both WebViews and every overlay
     * panel, so nothing flashes a different colour while a page loads.
     */
    private static final int BACKGROUND = Color.rgb(14, 17, 21);
    /**
     * Display name given to every CSV entry written by saveCsv, whatever file name the page asked
     * for.
     */
    private static final String CSV_NAME = "tiktok-studio.csv";
    // Page script that routes CSV downloads and clipboard copies through a message port.
    private static final String INSTALL_HOOKS = """
        (() => {
          if (window.talleFenReady) return true;
          window.talleFenReady = true;
          let port;
          addEventListener('message', event => {
            if (event.data === 'ruang-edit-port' && event.ports.length === 1) {
              port = event.ports[0];
            }
          });
          window.talleFenSaveCsv = url => {
            if (!port || !url.startsWith('blob:' + location.origin + '/')) return false;
            fetch(url).then(response => {
              if (!response.ok) throw Error();
              return response.blob();
            }).then(blob => {
              if (blob.size > 8388608) throw Error();
              const reader = new FileReader();
              reader.onload = () => port.postMessage('csv:' + String(reader.result).split(',')[1]);
              reader.onerror = () => port.postMessage('csv-error');
              reader.readAsDataURL(blob);
            }).catch(() => port.postMessage('csv-error'));
            return true;
          };
          const click = HTMLAnchorElement.prototype.click;
          HTMLAnchorElement.prototype.click = function () {
            if (this.download === 'tiktok-studio.csv' && window.talleFenSaveCsv(this.href)) return;
            return click.call(this);
          };
          const exec = document.execCommand.bind(document);
          document.execCommand = function (command, ...args) {
            const focused = document.activeElement;
            if (command === 'copy' && port && focused instanceof HTMLTextAreaElement) {
              const text = focused.value.slice(focused.selectionStart, focused.selectionEnd);
              if (text.length <= 8192 && text.length) {
                port.postMessage('copy:' + text);
                return true;
              }
            }
            return exec(command, ...args);
          };
          return true;
        })()
        """;

    /**
     * Holds the studio WebView plus any overlays stacked on top of it: the cover panel, the
     * full-screen view and the connection error panel.
     */
    private FrameLayout root;
    private WebView studio;
    /**
     * Loopback origin returned by the Python runtime; it stays null until startup succeeds, and
     * isStudio returns false while it is null.
     */
    private Uri origin;
    /**
     * The origin plus a trailing slash; many checks compare the current URL against it exactly, so
     * a page such as home + "x" does not count as home.
     */
    private String home;
    /**
     * Set first thing in onDestroy so callbacks from the worker thread and CookieManager skip work
     * on destroyed views.
     */
    private boolean destroyed;
    /**
     * File chooser callback waiting for onActivityResult; it must be answered exactly once, with
     * files or with null.
     */
    private ValueCallback<Uri[]> pendingPick;
    private View fullScreen;
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    private LinearLayout coverPanel;
    private WebView coverView;
    private WebMessagePort messagePort;
    /**
     * Incremented on every page start, so an evaluateJavascript result that arrives after a
     * navigation can tell that it is stale.
     */
    private int pageGeneration;
    /**
     * Non-null while the error panel is shown; it doubles as the flag that stops hooks from
     * attaching under the panel.
     */
    private View connectionError;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        getWindow().setStatusBarColor(BACKGROUND);
        getWindow().setNavigationBarColor(BACKGROUND);

        root = new FrameLayout(this);
        root.setBackgroundColor(BACKGROUND);
        studio = new WebView(this);
        studio.setBackgroundColor(BACKGROUND);
        root.addView(studio, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings settings = studio.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Needed so that StudioChrome.onCreateWindow is called at all; the cover overlay is built
        // from that call.
        settings.setSupportMultipleWindows(true);

        // Only the loopback session cookie set in initializeStudio is meant to reach the page, so
        // third-party cookies are refused.
        CookieManager.getInstance().setAcceptThirdPartyCookies(studio, false);
        studio.setWebViewClient(new StudioNavigation());
        studio.setWebChromeClient(new StudioChrome());
        studio.setDownloadListener(this::download);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initializeStudio();
    }

    private void initializeStudio() {
        // Starting LocalExport, Python and the studio runtime blocks, so it runs on a named worker
        // thread, and results come back through runOnUiThread.
        new Thread(() -> {
            try {
                LocalExport.initialize(getApplicationContext());
                if (!Python.isStarted()) {
                    Python.start(new AndroidPlatform(getApplicationContext()));
                }
                // The module's start function gets the files directory and returns a list whose
                // first item is the loopback origin and whose second is the session cookie.
                List<PyObject> started = Python.getInstance()
                    .getModule("studio_runtime")
                    .callAttr("start", getFilesDir().getAbsolutePath())
                    .asList();
                String loopbackOrigin = started.get(0).toString();
                String sessionCookie = started.get(1).toString();
                runOnUiThread(() -> {
                    // The activity may have been destroyed while the runtime was starting; in that
                    // case the result is dropped.
                    if (destroyed) return;
                    origin = Uri.parse(loopbackOrigin);
                    home = loopbackOrigin + "/";
                    // The page is loaded only from the cookie callback, so the very first request
                    // to home already carries the HttpOnly session cookie.
                    CookieManager.getInstance().setCookie(
                        home,
                        "studio_local=" + sessionCookie + "; Path=/; HttpOnly; SameSite=Strict",
                        cookieSaved -> {
                            if (!destroyed) {
                                // Boolean.TRUE.equals also treats a null result as failure and
                                // shows the error panel instead of loading.
                                if (Boolean.TRUE.equals(cookieSaved)) {
                                    studio.loadUrl(home);
                                } else {
                                    showConnectionError();
                                }
                            }
                        });
                });
            } catch (RuntimeException failure) {
                // A RuntimeException from any startup step ends up here, including a start list
                // with fewer than two items; the user then sees the retry panel.
                Log.e("TalleFen", "Could not start local studio", failure);
                runOnUiThread(() -> {
                    if (!destroyed) showConnectionError();
                });
            }
        }, "Ruang Edit local server").start();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        studio.saveState(state);
    }

    private boolean isStudio(Uri uri) {
        return origin != null && "http".equals(uri.getScheme())
            && origin.getHost().equals(uri.getHost())
            && uri.getPort() == origin.getPort()
            && uri.getUserInfo() == null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores results for other requests, and results that arrive after the callback was
        // already answered, for example by onDestroy.
        if (requestCode != PICK_VIDEOS || pendingPick == null) return;

        Uri[] files = null;
        // The field is cleared before the callback runs, so a chooser opened from inside the
        // callback can register a new pendingPick.
        ValueCallback<Uri[]> callback = pendingPick;
        pendingPick = null;
        
        ArrayList<Uri> selected = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // Multi-select pickers return ClipData; single picks arrive through getData. Either
            // way, only content URIs survive addVideo.
            if (clip != null) {
                for (int index = 0; index < clip.getItemCount(); index++) {
                    addVideo(selected, clip.getItemAt(index).getUri());
                }
            } else {
                addVideo(selected, data.getData());
            }
            // If no usable URI was picked, the callback receives null, which the WebView treats as
            // a cancelled pick.
            if (!selected.isEmpty()) {
                files = selected.toArray(new Uri[0]);
            }
        }
        callback.onReceiveValue(files);
    }

    private static void addVideo(List<Uri> selected, Uri uri) {
        if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            selected.add(uri);
        }
    }

    private boolean isCover(Uri uri) {
        // A cover page is a studio-origin URL whose path starts with /cover/, so /covers/x and
        // /media/x do not qualify.
        return isStudio(uri) && uri.getPath() != null && uri.getPath().startsWith("/cover/");
    }

    /**
     * Builds a full-screen panel holding Close and Download buttons above a second WebView, then
     * hands that WebView to the pending window-creation message. Any earlier panel is closed
     * first, so at most one exists.
     */
    private void openCover(Message proposal) {
        closeCover();
        coverPanel = new LinearLayout(this);
        coverPanel.setOrientation(LinearLayout.VERTICAL);
        coverPanel.setBackgroundColor(BACKGROUND);

        LinearLayout controls = new LinearLayout(this);
        Button close = new Button(this);
        close.setText("Tutup");
        close.setOnClickListener(ignored -> closeCover());
        Button download = new Button(this);
        download.setText("Unduh cover");
        // The button starts disabled and is enabled by onPageFinished only once the loaded URL is
        // a cover page.
        download.setEnabled(false);
        controls.addView(close);
        controls.addView(download);
        coverPanel.addView(controls);

        coverView = new WebView(this);
        coverView.setBackgroundColor(BACKGROUND);
        coverView.getSettings().setAllowFileAccess(false);
        coverView.getSettings().setAllowContentAccess(false);
        coverView.getSettings().setUseWideViewPort(true);
        coverView.getSettings().setLoadWithOverviewMode(true);
        coverView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so this window can only move between
                // cover URLs.
                return !isCover(request.getUrl());
            }

            @Override
            public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse response
            ) {
                if (request.isForMainFrame()) notice("Cover belum bisa dibuka.");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                download.setEnabled(isCover(Uri.parse(url)));
            }
        });
        download.setOnClickListener(ignored -> {
            String url = coverView.getUrl();
            if (url != null && isCover(Uri.parse(url))) {
                // The cover is saved as a JPEG through the same path as video downloads; no
                // content disposition is passed, so the file name comes from the URL.
                queueDownload(url, coverView.getSettings().getUserAgentString(), null, "image/jpeg");
            }
        });
        coverPanel.addView(coverView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        root.addView(coverPanel, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        // While the overlay is open, the studio and its descendants are hidden from accessibility
        // services, so only the cover panel is reachable.
        studio.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        ((WebView.WebViewTransport) proposal.obj).setWebView(coverView);
        // The WebView must be set on the transport before the message is sent; sending the message
        // finishes window creation, and the popup's content then loads into coverView.
        proposal.sendToTarget();
    }

    private void closeCover() {
        if (coverPanel == null) return;
        // The panel is removed from the layout before the WebView is destroyed, and the
        // accessibility setting is restored so the studio becomes reachable again.
        root.removeView(coverPanel);
        coverPanel.removeView(coverView);
        coverView.destroy();
        coverView = null;
        coverPanel = null;
        studio.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    private void attachWebHooks() {
        // The generation is captured now so the callback can detect that a new page started while
        // the script ran.
        final int generation = pageGeneration;
        studio.evaluateJavascript(INSTALL_HOOKS, ready -> {
            // Continues only if the script reported true, the same page is still loaded, no port
            // exists yet, and the WebView is still on home.
            if (!"true".equals(ready) || generation != pageGeneration
                    || messagePort != null || home == null || !home.equals(studio.getUrl())) {
                return;
            }
            // ports[0] stays in Java. ports[1] is sent to the page, whose script keeps it when the
            // message data is exactly ruang-edit-port with one port attached.
            WebMessagePort[] ports = studio.createWebMessageChannel();
            messagePort = ports[0];
            messagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort port, WebMessage message) {
                    // Messages from a closed, earlier port, or after leaving home, are ignored.
                    if (port != messagePort || home == null || !home.equals(studio.getUrl())) return;
                    String data = message.getData();
                    if (data == null) return;
                    // The 8192-character cap matches the limit in the injected copy hook; longer
                    // text is never placed on the clipboard.
                    if (data.startsWith("copy:") && data.length() <= "copy:".length() + 8192) {
                        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                        clipboard.setPrimaryClip(ClipData.newPlainText("Ruang Edit", data.substring("copy:".length())));
                    } else if (data.startsWith("csv:") && data.length() <= "csv:".length() + 11184812) {
                        // Decoding and writing to MediaStore are done on a separate thread to keep
                        // them off the UI thread.
                        new Thread(() -> saveCsv(data.substring("csv:".length())), "Ruang Edit CSV").start();
                    } else if ("csv-error".equals(data)) {
                        notice("CSV gagal diunduh.");
                    }
                }
            });
            // The port is posted with the studio origin as the target, so the message is delivered
            // only while a page from that origin is loaded.
            studio.postWebMessage(new WebMessage("ruang-edit-port", new WebMessagePort[] { ports[1] }), origin);
        });
    }

    private void closeMessagePort() {
        if (messagePort == null) return;
        messagePort.close();
        messagePort = null;
    }

    private void download(String url, String userAgent, String disposition, String mime, long length) {
        // A blob URL from the studio origin cannot be fetched from Java, so the page's own
        // talleFenSaveCsv is asked to read it and send it back over the port. If that function is
        // missing or returns false, the user is told to reload.
        if (url.startsWith("blob:" + origin + "/") && home != null && home.equals(studio.getUrl())) {
            studio.evaluateJavascript(
                "Boolean(window.talleFenSaveCsv && window.talleFenSaveCsv(" + JSONObject.quote(url) + "))",
                saved -> {
                    if (!"true".equals(saved)) notice("CSV gagal diunduh. Coba muat ulang Ruang Edit.");
                });
            return;
        }
        Uri source = Uri.parse(url);
        // Apart from the CSV case, only studio URLs under /media/ are saved, always as video/mp4;
        // every other download request is ignored.
        if (isStudio(source) && source.getPath() != null && source.getPath().startsWith("/media/")) {
            queueDownload(url, userAgent, disposition, "video/mp4");
        }
    }

    private void queueDownload(String url, String userAgent, String disposition, String mime) {
        // Backslashes, slashes and control characters in the guessed name become underscores, so a
        // name like a/b.mp4 is saved as a_b.mp4.
        String filename = URLUtil.guessFileName(url, disposition, mime).replaceAll("[\\\\/\\p{Cntrl}]", "_");
        if (!isStudio(Uri.parse(url))) return;
        // The cookie and user agent are read on the UI thread and passed in, so the worker thread
        // does not need the WebView.
        String loopbackCookie = CookieManager.getInstance().getCookie(url);
        notice("Menyimpan file ke folder Unduhan.");
        new Thread(() -> {
            try {
                LocalExport.saveFromLoopback(url, loopbackCookie, userAgent, filename, mime);
                runOnUiThread(() -> notice("File tersimpan di folder Unduhan."));
            } catch (IOException | RuntimeException failure) {
                Log.e("TalleFen", "Could not export local media", failure);
                runOnUiThread(() -> notice("File gagal disimpan."));
            }
        }, "Ruang Edit MP4").start();
    }

    /**
     * Runs on a worker thread. The entry is inserted with IS_PENDING set to 1 while the bytes are
     * written, and is published by setting it to 0. Any failure, including invalid base64, deletes
     * the pending entry.
     */
    private void saveCsv(String encoded) {
        Uri pending = null;
        try {
            byte[] data = Base64.decode(encoded, Base64.DEFAULT);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, CSV_NAME);
            values.put(MediaStore.Downloads.MIME_TYPE, "text/csv");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            pending = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (pending == null) throw new IOException("No download entry");
            try (OutputStream output = getContentResolver().openOutputStream(pending, "w")) {
                if (output == null) throw new IOException("No output stream");
                output.write(data);
            }
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            // Exactly one updated row counts as success; any other count is treated as a failed
            // publish.
            if (getContentResolver().update(pending, values, null, null) != 1) {
                throw new IOException("Could not publish download");
            }
            runOnUiThread(() -> notice("CSV tersimpan di folder Unduhan."));
        } catch (IOException | RuntimeException failure) {
            if (pending != null) {
                try {
                    getContentResolver().delete(pending, null, null);
                } catch (RuntimeException cleanupFailure) {
                }
            }
            runOnUiThread(() -> notice("CSV gagal disimpan."));
        }
    }

    private void showConnectionError() {
        // Only one error panel exists at a time; repeated main-frame errors while it is shown do
        // nothing.
        if (connectionError != null) return;

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(32, 24, 32, 24);
        panel.setBackgroundColor(BACKGROUND);

        TextView message = new TextView(this);
        message.setText("Ruang Edit belum bisa dibuka.\nPeriksa ruang penyimpanan lalu coba lagi.");
        message.setTextColor(Color.WHITE);
        message.setTextSize(16);
        message.setGravity(Gravity.CENTER);
        panel.addView(message);

        Button retry = new Button(this);
        retry.setText("Coba lagi");
        retry.setOnClickListener(ignored -> {
            clearConnectionError();
            // Once home is set and the WebView has a URL, retry just reloads the page. Otherwise
            // startup never finished, so the runtime is started again.
            if (home != null && studio.getUrl() != null) {
                studio.reload();
            } else {
                initializeStudio();
            }
        });
        panel.addView(retry);

        connectionError = panel;
        root.addView(panel, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void clearConnectionError() {
        if (connectionError == null) return;
        root.removeView(connectionError);
        connectionError = null;
    }

    private void notice(String message) {
        // Every caller either runs on the UI thread or reaches here through runOnUiThread, because
        // a Toast must be shown from the UI thread.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void leaveFullScreen() {
        // The view is removed and the studio shown again before the callback is told, so the page
        // resumes under a visible studio.
        if (fullScreen == null) return;
        root.removeView(fullScreen);
        fullScreen = null;
        studio.setVisibility(View.VISIBLE);
        fullScreenCallback.onCustomViewHidden();
        fullScreenCallback = null;
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost layer first: full screen, then the cover panel, then WebView
        // history, and only then the activity.
        if (fullScreen != null) leaveFullScreen();
        else if (coverPanel != null) closeCover();
        else if (studio.canGoBack()) studio.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Set before teardown so a startup or cookie callback still in flight sees it and leaves
        // the destroyed views alone.
        destroyed = true;
        if (pendingPick != null) {
            // An open chooser is answered with null so the page's file input does not wait
            // forever.
            pendingPick.onReceiveValue(null);
        }
        leaveFullScreen();
        closeCover();
        closeMessagePort();
        // The studio is detached from the layout before destroy, after the overlays and the port
        // that depend on it are gone.
        root.removeView(studio);
        studio.destroy();
        super.onDestroy();
    }

    /**
     * Keeps the main WebView on the studio origin and decides when the hooks are attached and when
     * the error panel is shown.
     */
    private final class StudioNavigation extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels any navigation away from the studio origin; such links are
            // dropped, not opened elsewhere.
            return !isStudio(request.getUrl());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Bumping the generation and closing the port means neither a pending attachWebHooks
            // callback nor messages from the old page can reach the new one.
            pageGeneration++;
            closeMessagePort();
            clearConnectionError();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hooks are attached only when the finished URL is exactly home and no error panel is
            // covering the page.
            if (connectionError == null && home != null && home.equals(url)) attachWebHooks();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures show the panel; a failed subresource leaves the page as it
            // is.
            if (request.isForMainFrame()) showConnectionError();
        }

        @Override
        public void onReceivedHttpError(
            WebView view,
            WebResourceRequest request,
            WebResourceResponse response
        ) {
            if (request.isForMainFrame()) showConnectionError();
        }
    }

    /**
     * Handles popups, file picking and full-screen video for the studio page.
     */
    private final class StudioChrome extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message message) {
            // A popup is accepted only from a user gesture while the studio is on home; returning
            // false refuses the window.
            if (!gesture || home == null || !home.equals(studio.getUrl())) return false;
            openCover(message);
            return true;
        }

        @Override
        public boolean onShowFileChooser(
            WebView view,
            ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams params
        ) {
            // A newer chooser replaces an older one, and the older one is answered with null
            // first, so each callback still gets exactly one answer.
            if (pendingPick != null) pendingPick.onReceiveValue(null);
            pendingPick = callback;

            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("video/*");
            pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pick.putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
            try {
                startActivityForResult(pick, PICK_VIDEOS);
            } catch (ActivityNotFoundException missing) {
                pendingPick = null;
                callback.onReceiveValue(null);
                notice("Pemilih file tidak tersedia.");
            }
            // True tells the WebView that this activity owns the callback, including the path
            // where no picker app exists.
            return true;
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // A second custom view while one is showing is dismissed at once, so fullScreen and
            // fullScreenCallback always refer to the same view.
            if (fullScreen != null) {
                callback.onCustomViewHidden();
                return;
            }
            fullScreen = view;
            fullScreenCallback = callback;
            // The studio is made invisible rather than removed, so it keeps its state underneath
            // the full-screen view.
            studio.setVisibility(View.INVISIBLE);
            root.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onHideCustomView() {
            leaveFullScreen();
        }
    }
}
