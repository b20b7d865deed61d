package id.tallefen.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    static int status(String url, String cookie) throws Exception {
        var connection = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        return connection.getResponseCode();
    }

    @Test
    public void opensTheStudioWithItsSessionCookie() throws Exception {
        var activity = Robolectric.buildActivity(StudioActivity.class).setup().get();
        assertEquals(R.drawable.studio_icon, activity.getApplicationInfo().icon);
        var studio = studio(activity);
        waitFor(() -> shadowOf(studio).getLastLoadedUrl() != null);
        String home = shadowOf(studio).getLastLoadedUrl();
        String cookie = CookieManager.getInstance().getCookie(home);
        assertTrue(home, home.matches("http://127\\.0\\.0\\.1:\\d+/"));
        assertTrue(cookie, cookie.startsWith("studio_local="));
        assertEquals(200, status(home, cookie));
        assertEquals(403, status(home, null));
        assertEquals(403, status(home, "studio_local=wrong"));
    }
}
