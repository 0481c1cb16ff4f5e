/*
 * Forwards each battery-changed broadcast's charge level, as a decimal string, to the callback id
 * stored by setBatteryChangedCallback; while the id is 0, broadcasts are ignored.
 */
package in.gentle.rummy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            // A missing level extra becomes "0".
            String level = String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
            if (calId != 0) {
                Helper.luaJ(calId, level);
            }
        }
    }

    private static int calId = 0;

    public static void setBatteryChangedCallback(int callbackId) {
        calId = callbackId;
    }
}
