package id.tallefen.studio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import id.tallefen.studio.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs StudioActivity under Robolectric with the stand-ins of stubs/,
 * prints the page it loaded and the session cookie, and keeps the studio serving until stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class StudioStart {
    @Test
    public void serve() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        var studio = StudioActivityTest.studio(Robolectric.buildActivity(StudioActivity.class).setup().get());
        StudioActivityTest.waitFor(() -> shadowOf(studio).getLastLoadedUrl() != null);
        String home = shadowOf(studio).getLastLoadedUrl();
        System.out.println("Ruang Edit loaded " + home + "\nCookie: " + CookieManager.getInstance().getCookie(home));
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
    }
}
