/*
 * Checks that battery broadcasts reach Lua through the callback id stored in BatteryReceiver, one
 * entry per broadcast with its level as text.
 */
package in.gentle.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import java.util.Arrays;

import org.junit.Test;

public class BatteryReceiverTest extends LaunchedApp {

    private void battery(int level) {
        // Only EXTRA_LEVEL is set; idle runs the main looper so the broadcast is delivered before
        // any assertion.
        rummy.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
        idle();
    }

    @Test
    public void eachBroadcastSendsItsLevelOnceACallbackIsSet() {
        // With id 0 a broadcast sends nothing, which lua(0) staying empty shows.
        BatteryReceiver.setBatteryChangedCallback(0);
        battery(15);
        assertTrue(lua(0).isEmpty());

        BatteryReceiver.setBatteryChangedCallback(7);
        battery(40);
        battery(39);
        assertEquals(Arrays.asList("40", "39"), lua(7));
    }
}
