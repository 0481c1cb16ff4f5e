package in.gentle.rummy;

import android.content.Context;

/**
 * The Google advertising id. Must not run on the main thread; throws where Google Play services
 * are missing.
 */
public class AdvertisingIdClient {

    public static String getGoogleAdId(Context context) throws Exception {
        return com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }
}
