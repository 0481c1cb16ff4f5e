/*
 * Checks that launch places the splash ImageView last in the content view, visible, and that
 * Rummy.hideSplash sets it to GONE; also that MyApplication.gaId ends up as "no-google-framework"
 * when Google Play services are missing.
 */
package in.gentle.rummy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import in.gentle.rummy.base.MyApplication;

import org.junit.Test;

public class RummyTest extends LaunchedApp {

    @Test
    public void launchShowsTheSplashAndHideSplashHidesIt() {
        ViewGroup content = rummy.findViewById(android.R.id.content);
        // The splash is taken as the last, and so topmost, child of the content view.
        ImageView splash = (ImageView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, splash.getVisibility());

        Rummy.hideSplash();
        idle();
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void withoutGooglePlayServicesTheAdIdIsMarked() throws Exception {
        // gaId is filled in asynchronously, so the test waits for it to be non-null before
        // comparing.
        await(() -> MyApplication.gaId != null);
        assertEquals("no-google-framework", MyApplication.gaId);
    }
}
