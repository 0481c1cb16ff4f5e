package in.gentle.rummy.openudid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A lasting device id shared by the apps that carry OpenUDID_service. sync keeps the stored id;
 * without one it asks the other apps' services one by one and takes the id most of them give, or
 * makes a new random id when none answers.
 */
public class OpenUDID_manager implements ServiceConnection {
    public static final String PREFS_NAME = "openudid_prefs";
    public static final String PREF_KEY = "openudid";
    public static final String ACTION = "org.OpenUDID.GETUDID";
    private static final String TAG = "OpenUDID";

    private static String openUDID = null;
    private static boolean initialized = false;

    private final Context context;
    private final SharedPreferences preferences;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> receivedIds = new HashMap<>();
    private List<ResolveInfo> services;

    private OpenUDID_manager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void sync(Context context) {
        OpenUDID_manager manager = new OpenUDID_manager(context);
        openUDID = manager.preferences.getString(PREF_KEY, null);
        if (openUDID != null) {
            initialized = true;
            return;
        }
        manager.services = new ArrayList<>(context.getPackageManager().queryIntentServices(new Intent(ACTION), 0));
        manager.askNextService();
    }

    /**
     * Binds the next service in the list; onServiceConnected reads its answer and moves on. When
     * the list is done, the id is chosen and stored.
     */
    private void askNextService() {
        while (services != null && !services.isEmpty()) {
            ResolveInfo info = services.remove(0);
            Intent intent = new Intent(ACTION);
            intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
            if (context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                return;
            }
        }
        String best = null;
        for (Map.Entry<String, Integer> entry : receivedIds.entrySet()) {
            if (best == null || entry.getValue() > receivedIds.get(best)) {
                best = entry.getKey();
            }
        }
        openUDID = best != null ? best : String.format("%016x", random.nextLong());
        preferences.edit().putString(PREF_KEY, openUDID).apply();
        initialized = true;
        Log.d(TAG, "OpenUDID: " + openUDID);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The service echoes the int first, then writes its id.
            int token = random.nextInt();
            data.writeInt(token);
            service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            if (reply.readInt() == token) {
                String id = reply.readString();
                if (id != null) {
                    Integer count = receivedIds.get(id);
                    receivedIds.put(id, count == null ? 1 : count + 1);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "no answer from " + name, e);
        } finally {
            data.recycle();
            reply.recycle();
        }
        context.unbindService(this);
        askNextService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
