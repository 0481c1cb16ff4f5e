/*
 * Reads the Play install referrer once per start call, saves the referrer string in shared
 * preferences under the TAG key, and logs it with its click and install timestamps. start replaces
 * any earlier client and opens a connection; getArgs runs only when setup reports OK, and ends the
 * connection after a read or a RemoteException.
 */
package in.gentle.rummy;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GoogleReferrerHelper {
    private static GoogleReferrerHelper instance;

    public static GoogleReferrerHelper getInstance() {
        if (instance == null) {
            instance = new GoogleReferrerHelper();
        }
        return instance;
    }

    private InstallReferrerClient mReferrerClient;

    public void start(Context context) {
        Log.d(TAG, "start");
        // Ending a client left from an earlier start keeps only one connection open.
        if (mReferrerClient != null) end();
        mReferrerClient = InstallReferrerClient.newBuilder(context).build();

        InstallReferrerStateListener installReferrerStateListener = new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                final String FORMAT = "onInstallReferrerSetupFinished, responseCode: %d";
                Log.d(TAG, String.format(FORMAT, responseCode));
                // Other response codes are only logged, and the client stays until end or the next
                // start.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established
                        getArgs();
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Log.d(TAG, "onInstallReferrerServiceDisconnected");
            }
        };
        mReferrerClient.startConnection(installReferrerStateListener);
    }

    public void getArgs() {
        try {
            // Needs a connected client, which holds when called from the OK setup callback.
            ReferrerDetails response = mReferrerClient.getInstallReferrer();
            String referrerUrl = response.getInstallReferrer();
            SharedPreferencesUtil.putString(Rummy.instance, TAG, referrerUrl);
            Log.d(TAG, String.format("--- args: %s", referrerUrl));

            long referrerClickTime = response.getReferrerClickTimestampSeconds();
            long installTime = response.getInstallBeginTimestampSeconds();
            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

            // The map only feeds the log line; both timestamps are in seconds.
            Map<String, Object> data = new HashMap<>();
            data.put("referrerUrl", referrerUrl);
            data.put("referrerClickTime", referrerClickTime);
            data.put("installTime", installTime);
            data.put("instantExperienceLaunched", instantExperienceLaunched);
            Log.d(TAG, String.format("--- args: %s", new JSONObject(data).toString()));
            // The connection is ended after the read, and also when the read fails.
            end();
        } catch (RemoteException e) {
            e.printStackTrace();
            end();
        }
    }

    /**
     * Nulls the client after ending it, so a repeated call does nothing.
     */
    public void end() {
        if (mReferrerClient != null) {
            mReferrerClient.endConnection();
            mReferrerClient = null;
        }
    }

    public static final String TAG = "--- ReferrerHelper";
}
