/*
 * Answers a location request from the script side, identified by an integer callback id.
 * getLocation stores the id in luaCallFun, asks for fine and coarse location permission, sets up
 * the LocationManager through initGPS on the first grant, then reads the most accurate cached fix
 * across all providers. The result goes to Helper.luaJ as {"success":true,"location":"lon,lat"}
 * from a Timer task 100 ms later, run on the GL thread. luaCallFun is the state these paths share:
 * every delivery checks it and then clears it, so a request is answered at most once.
 */
package in.gentle.rummy;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dou361.dialogui.DialogUIUtils;
import com.dou361.dialogui.listener.DialogUIListener;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationAPI {
    /**
     * Callback id of the pending request, or 0 when none is pending. getLocation sets it, and the
     * first scheduled delivery that runs clears it.
     */
    private static int luaCallFun = 0;
    /**
     * Set by initGPS even when GPS turns out to be off. Because onGranted calls initGPS only while
     * this is null, later requests read cached locations directly and register no updates.
     */
    private static LocationManager mLocationManager;

    /**
     * Registered by initGPS for GPS updates. Incoming fixes are ignored; only a provider being
     * enabled leads to a fresh read.
     */
    private static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Rereads the cached locations, which also answers a pending request if luaCallFun is
            // still nonzero.
            getLastKnownLocation();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
    /**
     * Returns true whenever the GPS provider is enabled, even without fine-location permission, in
     * which case nothing is read or registered. Returns false after queuing the settings dialog.
     */
    private static boolean initGPS() {
        mLocationManager = (LocationManager) Rummy.instance.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGPSProviderEnabled) {
            if (ContextCompat.checkSelfPermission(Rummy.instance.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                getLastKnownLocation();
                // Asks for updates no more often than every 2000 ms or 8 m of movement, delivered
                // on the main looper.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 8, locationListener, Looper.getMainLooper());
            }
            return true;
        } else {
            // The dialog is built and shown on the UI thread.
            Rummy.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog cannot be dismissed by back or outside touch, so the user must
                    // pick cancel or sure; sure opens the system location settings.
                    new AlertDialog.Builder(Rummy.instance, R.style.Transparent).setTitle(R.string.location)
                            .setMessage(R.string.rationale_location_provider)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // The settings screen reports back to Rummy.instance under
                                    // Rummy.GPS_REQUEST_CODE.
                                    Rummy.instance.startActivityForResult(intent, Rummy.GPS_REQUEST_CODE);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            });
            // On false, onGranted returns without answering, and luaCallFun keeps this request's
            // id.
            return false;
        }
    }
    /**
     * Nothing is answered when permission is denied or GPS is off. A second call before delivery
     * overwrites luaCallFun, so at most one request is pending at a time.
     */
    public static void getLocation(final int ptr){
        luaCallFun = ptr;
        List<String> list = new ArrayList<>();
        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        XXPermissions.with(Rummy.instance)
        .permission(list)
        .request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                // all is false when only some of the two permissions were granted; in that case no
                // callback is sent.
                if (all) {
                    if(mLocationManager==null) {
                        if(!initGPS()) return;
                    }
                    // luaCallFun is still set here, so this call also schedules its own delivery
                    // next to the one below. Whichever runs first sends the result and clears
                    // luaCallFun, so the request is answered once.
                    Location location = getLastKnownLocation();
                    // Longitude comes first. For example, longitude 77.5 and latitude 12.9 give
                    // "77.5,12.9", and no fix gives "", so the script receives
                    // {"success":true,"location":""}.
                    String location_s = (location != null)?(location.getLongitude()+","+location.getLatitude()):"";
                    final String s_result = "{\"success\":true,\"location\":\""+location_s+"\"}";
                    final int callback = ptr;
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            Rummy.instance.runOnGLThread(new Runnable(){
                                public void run(){
                                    // Delivers only if luaCallFun still equals this request's id.
                                    // If a newer getLocation replaced it, or an earlier task
                                    // already answered and cleared it, the result is dropped.
                                    if(callback !=0 && callback == luaCallFun && s_result !=null){
                                        Helper.luaJ(callback, s_result);
                                        luaCallFun = 0;
                                    }
                                }
                            });
                        }
                    };
                    // A fresh Timer is created for each delivery, and it fires once after 100 ms.
                    Timer timer = new Timer();
                    timer.schedule(task, 100);
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                // never is true when the permission is denied permanently; the dialog then offers
                // the app's permission page. A plain denial shows nothing and sends no callback.
                if (never) {
                    DialogUIUtils.showMdAlert(Rummy.instance, "", Rummy.instance.getString(R.string.rationale_location_provider),new DialogUIListener(){
                        @Override
                        public void onPositive() {
                            XXPermissions.startPermissionActivity(Rummy.instance, permissions);
                        }
                        @Override
                        public void onNegative() {
                        }
                    }).show();
                }
            }
        });
    }
    /**
     * Returns null without fine-location permission or when no provider has a cached fix. It also
     * schedules delivery of what it found to any pending request.
     */
    private static Location getLastKnownLocation() {
        Location bestLocation = null;
        if (ActivityCompat.checkSelfPermission(Rummy.instance, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            return null;
        List<String> providers = mLocationManager.getAllProviders();
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // A lower accuracy value is a tighter radius. For example, fixes with 50 m and 20 m
            // give the 20 m one; on a tie the provider listed first is kept.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        // luaCallFun is tested now but read again when the task runs, so the result goes to
        // whichever request is pending at that moment.
        if (luaCallFun != 0) {
            String location_s = (bestLocation != null)?(bestLocation.getLongitude()+","+bestLocation.getLatitude()):"";
            final String s_result = "{\"success\":true,\"location\":\""+location_s+"\"}";
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Rummy.instance.runOnGLThread(new Runnable(){
                        public void run(){
                            // luaCallFun is read when the task runs, not when it is scheduled.
                            // A request already answered has cleared it.
                            if (luaCallFun != 0) {
                                Helper.luaJ(luaCallFun, s_result);
                                luaCallFun = 0;
                            }
                        }
                    });
                }
            };
            Timer timer = new Timer();
            timer.schedule(task, 100);
        }
        return bestLocation;
    }
}
