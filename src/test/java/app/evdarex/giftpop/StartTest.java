/*
 * Robolectric tests of the start screen: each builds a Page, checks the URL page.shadow last
 * loaded and the status bar colour, then advances the main looper's clock to see when the
 * ImageView overlay disappears, after a page load or by timeout.
 */
package app.evdarex.giftpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ImageView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * A null from page.overlay means the splash has been removed.
     */
    static ImageView splash(Page page) {
        return page.overlay(ImageView.class);
    }

    @Test
    public void startsBridgeOnPortalWithSplashUntilPageLoads() {
        Page page = new Page();
        System.out.println("MainActivity started; the bridge loaded " + page.shadow.getLastLoadedUrl());
        assertEquals("https://portal.example", page.shadow.getLastLoadedUrl());
        assertEquals(0xFF141432, page.activity.getWindow().getStatusBarColor());
        assertNotNull(splash(page));

        page.loaded("https://portal.example/");
        // 300 ms after the load the splash must still be up; after 1100 ms in total it must be
        // gone.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertNotNull("kept for 0.7 s", splash(page));
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertNull(splash(page));
    }

    @Test
    public void splashGoesBy3500msWithoutPageLoad() {
        Page page = new Page();
        // With no load reported, only the timeout can remove it: still up at 3000 ms, gone by 4000
        // ms.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertNotNull(splash(page));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(splash(page));
    }
}
