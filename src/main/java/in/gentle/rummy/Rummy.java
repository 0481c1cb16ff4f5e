/*
 * Hosts the game's Android activity on top of AppContext and relays lifecycle, key and
 * activity-result events to Lua as named events through LuaJ.dispatchEvent. onCreate registers
 * crash reporting, lays a splash image over the content, sets the dialog library's button text,
 * starts several SDK helpers, caches the Wi-Fi IPv4 address and registers a battery receiver that
 * onDestroy unregisters. The static methods reach the running activity through the static instance
 * field, so they need onCreate to have assigned it first. splash also needs showSplash to have
 * created the image view, while hideSplash tolerates its absence.
 */
package in.gentle.rummy;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import cclua.AppContext;
import cclua.LuaJ;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.BugsnagCocos2dxPlugin;
import com.dou361.dialogui.config.DialogConfig;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.hjq.permissions.XXPermissions;

import in.gentle.rummy.openudid.OpenUDID_manager;

public class Rummy extends AppContext {

    /**
     * Public so other code can hold a lock here. onPause releases whatever lock is set and nulls
     * the field so the same lock is not released twice.
     */
    public PowerManager.WakeLock mWakeLock = null;
    private BatteryReceiver batteryReceiver;
    /**
     * Written only by the asynchronous installations callback in onCreate, so it stays null until
     * that succeeds.
     */
    private String firebaseId = null;

    public static final int GPS_REQUEST_CODE = 10;
    private static final String TAG = "Rummy";


    /***********************
     * Instances
     ***********************/
    public static Rummy instance = null;
    static String hostIPAdress = "0.0.0.0";

    private static ImageView sSplashBgImageView;

    /**
     * Needs instance to be set, which is why onCreate calls it only after assigning instance.
     */
    private static void showSplash() {
        sSplashBgImageView = new ImageView(instance);
        sSplashBgImageView.setImageResource(R.drawable.splash);
        sSplashBgImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // The image is added on top of the existing content, not in its place.
        instance.addContentView(sSplashBgImageView, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
    }

    /**
     * Has no null check, unlike hideSplash, so showSplash must already have run.
     */
    private static void splash() {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                sSplashBgImageView.setVisibility(View.VISIBLE);

            }
        });
    }
    /**
     * LIFE CYCLE
     */
    public static void exitApp() {
        // finish alone only closes the activity. System.exit then ends the whole process.
        instance.finish();
        System.exit(0);
    }

    public static void hideSplash() {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guards against a call made before showSplash has created the view.
                if (sSplashBgImageView != null) {
                    sSplashBgImageView.setVisibility(View.GONE);
                }
            }
        });
    }

    /******************
     * Lifecycles
     ******************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init instance
        instance = this;
        BugsnagCocos2dxPlugin.register();
        Bugsnag.init(getApplicationContext());

        // Must come after instance = this, because showSplash builds the view with instance as its
        // context.
        showSplash();

        // Sets static fields of the dialog library, so every later dialog uses this text,
        // including the storage rationale dialog in S3API.
        DialogConfig.dialogui_btnTxt1 = getString(R.string.sure);
        DialogConfig.dialogui_btnTxt2 = getString(R.string.cancel);
        DialogConfig.dialogui_bottomTxt = getString(R.string.cancel);

        // Runs asynchronously. Only a success stores the id, and a failure leaves firebaseId null.
        FirebaseInstallations.getInstance().getId().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String s) {
                firebaseId = s;
            }
        });

        FacebookAPI.start();
        FreshchatAPI.doStart();
        Helper.setContext(this);
        MZDatabase.setContext(this);
        PaymentApi.setContext(this);

        Log.d(TAG, "onCreate");

        // Read once at startup, so later network changes are not reflected in hostIPAdress.
        hostIPAdress = getHostIpAddress();

        // The referrer lookup starts only while nothing is stored under GoogleReferrerHelper.TAG.
        // The "" default makes a missing entry count as not stored.
        if (SharedPreferencesUtil.getString(this, GoogleReferrerHelper.TAG, "").equals("")) {
            GoogleReferrerHelper.getInstance().start(this);
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(batteryReceiver, filter); // listen battery status

        if (!OpenUDID_manager.isInitialized()) {
            OpenUDID_manager.sync(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != mWakeLock) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Clearing the dialog handle lets the next permanent storage denial in S3API show its
            // rationale dialog again. That dialog is only built while the handle is null.
            S3API.storageRationaleDialog = null;
            // The Lua event is raised on the GL thread, and super.onKeyDown below still runs, so
            // the default Back handling goes ahead as well.
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    LuaJ.dispatchEvent("onKeyDown", "" + keyCode);
                }
            });
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(batteryReceiver);
        FreshchatAPI.onTerminate();
        MZDatabase.destroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is announced to Lua with its request code before any code-specific handling
        // below.
        LuaJ.dispatchEvent("ACTIVITY_RESULT", "" + requestCode);
        switch (requestCode) {
            // Paytm results get no extra handling beyond the Lua event above.
            case PaymentApi.PAYTM_CODE:
                break;
            // Reached when returning from the XXPermissions settings page that S3API opens after a
            // permanent denial. Lua hears of storage access only if it was granted there.
            case XXPermissions.REQUEST_CODE:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    LuaJ.dispatchEvent("PERMISSION_GRANTED", "android.permission.READ_EXTERNAL_STORAGE");
                }
                break;
            // Any other request code is passed to the Facebook helper.
            default:
                FacebookAPI.activityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LuaJ.dispatchEvent("NEW_INTENT", "");
    }

    /***************
     * Functions
     ***************/
    public String getHostIpAddress() {
        WifiManager wifiManager =
                (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipInt = wifiInfo.getIpAddress();

        String ipAddress =
                ((ipInt & 0xff) + "." + ((ipInt >>>= 8) & 0xff) + "." + ((ipInt >>>= 8) & 0xff) + "." + ((ipInt >>>= 8) & 0xff));
        return ipAddress;
    }

    public static String getLocalIpAddress() {
        return hostIPAdress;
    }

    public static String getAppName() {
        // Depends on instance having been assigned in onCreate.
        return instance.getString(R.string.app_name);
    }

    /**
     * callback is a Lua function handle handed to Helper.luaJ. Only the success path calls it, so
     * Lua gets no reply if the token fetch fails.
     */
    public static void getFirebaseToken(final int callback) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String s) {
                Helper.luaJ(callback, s);
            }
        });
    }
}
