/*
 * Starts install attribution and advertising-ID lookup when the app process starts. onCreate
 * stores the instance, hands an existing push token to AppsFlyer for uninstall tracking, registers
 * a conversion listener and starts the SDK, then fetches the Google advertising ID on a background
 * thread. Results land in public static fields that other code reads; they keep their defaults or
 * stay null until the callbacks or the background task fill them.
 */
package in.gentle.rummy.base;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import in.gentle.rummy.AdvertisingIdClient;
import in.gentle.rummy.MyFirebaseMessagingService;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;

public class MyApplication extends Application {

    private static final String TAG = "AppsFlyerAPI";

    public static MyApplication instance = null;

    //debug
    private static final boolean DEBUG = true;
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * 1 means organic and 2 non-organic; it starts at 1, so the install counts as organic until
     * conversion data arrives.
     */
    public static int afOrganic = 1;

    public static String source, adsChannel;
    public static String gaId;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The token is passed only if it was set before this runs; otherwise this step is skipped.
        if (MyFirebaseMessagingService.token != null){
            AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(),MyFirebaseMessagingService.token);
        }
        init();
        // The lookup runs off the main thread, so gaId stays null until it finishes and readers
        // must allow for that.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                gaId = AdvertisingIdClient.getGoogleAdId(getApplicationContext());
            } catch (Exception e) {
                // Any failure, such as a missing Google framework, leaves this fixed marker
                // instead of null.
                gaId = ("no-google-framework");
                e.printStackTrace();
            }
        });
    }

    private void init() {
        Log.i(TAG,"AppsFlyerAPI Init");
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                Object status = conversionData.get("af_status");
                // A missing af_status throws here, ending the callback before source and
                // adsChannel are updated.
                Objects.requireNonNull(status);
                // Any other status, for example "Non-organic", yields 2.
                if (status.toString().equals("Organic")) {
                    afOrganic = 1;
                } else {
                    afOrganic = 2;
                }
                Set<String> keySet = conversionData.keySet();
                for (String key : keySet) {
                    if ("media_source".equals(key)) {
                        source =  conversionData.get(key).toString();
                    }
                    if ("ad_id".equals(key)) {
                        adsChannel = conversionData.get(key).toString();
                    }
                }
                // Fields are never cleared, so values from an earlier callback can still satisfy
                // this check.
                if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(adsChannel)){
                    Log.i(TAG,"AF_SOURCE："+source);
                    Log.i(TAG,"AF_CHANNEL："+adsChannel);
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.i("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    Log.i("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.i("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        };
        // The listener must be registered in init before start so it receives the first conversion
        // data.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, getApplicationContext());
        AppsFlyerLib.getInstance().start(this);
    }
}
