/*
 * Drives the launched Rummy activity with a back key, activity results and a new intent, and
 * checks the events Lua is told through LaunchedApp's log. A last test reads the app name and the
 * Wi-Fi address.
 */
package in.gentle.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import com.dou361.dialogui.DialogUIUtils;
import com.dou361.dialogui.listener.DialogUIListener;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ActivityEventsTest extends LaunchedApp {

    @Test
    public void backKeyReachesLuaAndClearsTheRationaleDialog() {
        // Opens a storage rationale dialog before Back is pressed; the key handler is expected to
        // drop this reference.
        S3API.storageRationaleDialog = DialogUIUtils.showMdAlert(rummy, "", "", new DialogUIListener() {
            public void onPositive() {
            }

            public void onNegative() {
            }
        });
        rummy.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(S3API.storageRationaleDialog);
        // The event data is the key code written as a decimal string.
        assertEquals(Collections.singletonList("" + KeyEvent.KEYCODE_BACK), events("onKeyDown"));
    }

    @Test
    public void activityResultsAndNewIntentsReachLua() {
        // Without READ_EXTERNAL_STORAGE the result reaches Lua as ACTIVITY_RESULT but no
        // PERMISSION_GRANTED follows. After the grant, the second call adds both, hence two "1025"
        // entries but only one permission entry.
        rummy.onActivityResult(1025, Activity.RESULT_OK, null);
        assertEquals(Collections.emptyList(), events("PERMISSION_GRANTED"));

        shadowOf(rummy.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        rummy.onActivityResult(1025, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("1025", "1025"), events("ACTIVITY_RESULT"));
        assertEquals(Collections.singletonList(Manifest.permission.READ_EXTERNAL_STORAGE), events("PERMISSION_GRANTED"));

        controller.newIntent(new Intent());
        // A new intent with no data is reported with empty data.
        assertEquals(Collections.singletonList(""), events("NEW_INTENT"));
    }

    @Test
    public void deviceInfo() throws Exception {
        assertEquals(rummy.getString(R.string.app_name), Rummy.getAppName());

        WifiManager wifi = (WifiManager) rummy.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Gives the Wi-Fi connection a loopback address, then launches another activity before the
        // address is read.
        shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName("127.0.0.1"));
        Robolectric.buildActivity(Rummy.class).setup();
        assertEquals("127.0.0.1", Rummy.getLocalIpAddress());
    }
}
