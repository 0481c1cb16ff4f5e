/*
 * Exercises LocationAPI.getLocation against Robolectric's shadow location manager. Before each
 * test both location permissions are granted and the shadow is kept in `locations`, so a test can
 * switch providers on or off and seed cached fixes. With GPS on and cached fixes from two
 * providers, the callback must get exactly one answer, and that answer carries the fix with the
 * smaller accuracy radius. With GPS off, the location rationale dialog must appear and nothing may
 * reach Lua.
 */
package in.gentle.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationAPITest extends LaunchedApp {
    /**
     * Shadow of the app's LocationManager, set again before every test; the tests enable providers
     * and plant last-known fixes through it.
     */
    private ShadowLocationManager locations;

    @Before
    public void grantLocation() {
        // Granted on the shadow application before each test, so neither test has to answer a
        // permission screen.
        shadowOf(rummy.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) rummy.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Android's accuracy is a radius in metres, so a smaller value is a better fix; note the
     * argument order is longitude first, the same order as in the expected "longitude,latitude"
     * answer.
     */
    private static Location fix(String provider, double longitude, double latitude, float accuracy) {
        Location location = new Location(provider);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void theMoreAccurateCachedFixIsSent() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 77.5, 12.5, 30));
        // The network fix (5 m) is tighter than the GPS fix (30 m), so the expected answer is
        // "77.25,12.75", even though only GPS is switched on here.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 77.25, 12.75, 5));
        LocationAPI.getLocation(101);
        await(() -> !lua(101).isEmpty());
        // After the first answer, the sleep and idle give any second answer time to arrive, so the
        // single-element list check catches duplicates.
        Thread.sleep(300);
        idle();
        // Answered once, and no other id is called.
        assertEquals(Collections.singletonList("{\"success\":true,\"location\":\"77.25,12.75\"}"), lua(101));
        assertTrue(lua(0).isEmpty());
    }

    @Test
    public void withGpsOffTheSettingsDialogIsShownAndNothingSent() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationAPI.getLocation(102);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(rummy.getString(R.string.rationale_location_provider), shadowOf(dialog).getMessage().toString());
        // Waiting again after the dialog shows that no location answer arrives later either.
        Thread.sleep(300);
        idle();
        assertTrue(lua(102).isEmpty());
    }
}
