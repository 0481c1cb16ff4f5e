/*
 * Registers Chrome as a package offering the Custom Tabs connection service. Opening a URL must
 * then start a view intent for that page, aimed at Chrome and carrying a session extra. Lua must
 * also get two PUSHLOG events as JSON, loadStart first and loadComplete second.
 */
package in.gentle.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class BrowserOpenUtilsTest extends LaunchedApp {

    @Test
    public void aCustomTabOpensThePageInChromeBetweenTwoPushLogs() throws Exception {
        // The service only counts as a Custom Tabs provider once it has an intent filter for
        // ACTION_CUSTOM_TABS_CONNECTION.
        ComponentName chrome = new ComponentName("com.android.chrome", "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService");
        shadowOf(rummy.getPackageManager()).addServiceIfNotPresent(chrome);
        shadowOf(rummy.getPackageManager()).addIntentFilterForService(chrome,
                new IntentFilter(BrowserOpenUtils.ACTION_CUSTOM_TABS_CONNECTION));

        BrowserOpenUtils.openUrlByBrowser("https://pay.example.com/order/5", Color.BLUE);
        Intent tab = shadowOf(rummy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("https://pay.example.com/order/5"), tab.getData());
        assertEquals("com.android.chrome", tab.getPackage());
        // The session extra marks the launch as a Custom Tab rather than a plain browser view.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // Each PUSHLOG datum is a JSON object whose element field names the loading stage.
        List<String> logs = events("PUSHLOG");
        assertEquals(2, logs.size());
        assertEquals("loadStart", new JSONObject(logs.get(0)).getString("element"));
        assertEquals("loadComplete", new JSONObject(logs.get(1)).getString("element"));
    }
}
