package id.tallefen.studio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudioActivityTest {
    @Test
    public void manifestAndResourcesLoad() {
        var activity = Robolectric.buildActivity(StudioActivity.class).setup().get();
        assertEquals(R.drawable.studio_icon, activity.getApplicationInfo().icon);
        assertEquals(R.xml.network_security, activity.getResources().getIdentifier("network_security", "xml", "id.tallefen.studio"));
    }
}
