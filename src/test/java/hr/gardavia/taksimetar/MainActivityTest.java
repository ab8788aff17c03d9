/*
 * Starts MainActivity under Robolectric and checks the web layer: the page at BuildConfig.WEB is
 * loaded, the Taksimetar bridge is registered, and ispred follows the activity into and out of the
 * foreground.
 */
package hr.gardavia.taksimetar;

import static org.junit.Assert.*;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void pokretanjeOtvaraWebSlojIPratiIspred() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = PosloviTest.web(c.get());
        assertEquals(BuildConfig.WEB, Shadows.shadowOf(web).getLastLoadedUrl());
        assertNotNull(Shadows.shadowOf(web).getJavascriptInterface("Taksimetar"));
        assertTrue(MainActivity.ispred);
        // pause runs onPause, which clears ispred.
        c.pause();
        assertFalse(MainActivity.ispred);
        // stanje's text must parse as JSON, or the constructor throws and the test fails.
        System.out.println(new JSONObject(((MainActivity.Most) Shadows.shadowOf(web).getJavascriptInterface("Taksimetar")).stanje()));
    }
}
