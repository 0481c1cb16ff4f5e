/*
 * Checks the Facebook bridge through the activities it starts for a result: sharing a link and
 * logging in both open FacebookActivity.
 */
package in.gentle.rummy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class FacebookAPITest extends LaunchedApp {

    @Test
    public void shareStartsFacebookShareForTheLink() {
        FacebookAPI.share("https://example.com/invite");
        Intent intent = shadowOf(rummy).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", intent.getComponent().getClassName());
        // The shared link is read from the method arguments bundle, under params and then link.
        assertEquals("https://example.com/invite", intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")
                .getBundle("params").getString("link"));
    }

    @Test
    public void aCancelledLoginSendsStateThree() {
        FacebookAPI.doSdkLogin(71);
        ShadowActivity.IntentForResult login = shadowOf(rummy).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        // Answering the login with RESULT_CANCELED and no data must, once the looper runs, send
        // {"state":3} to callback id 71.
        shadowOf(rummy).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Collections.singletonList("{\"state\":3}"), lua(71));
    }
}
