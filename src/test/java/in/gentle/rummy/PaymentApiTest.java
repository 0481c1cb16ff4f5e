/*
 * Calls PaymentApi.paytmDeposit with an order JSON. With orderId, mId, token and amount present,
 * the test expects a toast "Order o-1 was not paid" and, once 300 ms of main-looper time pass, a
 * restart of the Rummy activity. Without "token", no toast appears and no activity starts.
 */
package in.gentle.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PaymentApiTest extends LaunchedApp {

    @Test
    public void anUnpaidDepositIsToldAndTheAppRelaunched() {
        PaymentApi.paytmDeposit("{\"orderId\":\"o-1\",\"mId\":\"merchant\",\"token\":\"t\",\"amount\":\"99\"}");
        idle();
        assertEquals("Order o-1 was not paid", ShadowToast.getTextOfLatestToast());
        // idleFor moves the main looper's clock forward 300 ms, so delayed posts such as the
        // relaunch run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent relaunch = shadowOf(rummy).getNextStartedActivity();
        assertEquals(Rummy.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void aMissingKeyStartsNoTransaction() {
        // "token" is left out, so the expected result is no toast and no started activity.
        PaymentApi.paytmDeposit("{\"orderId\":\"o-2\",\"mId\":\"merchant\",\"amount\":\"99\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(rummy).getNextStartedActivity());
    }
}
