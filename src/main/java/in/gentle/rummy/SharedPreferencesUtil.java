/*
 * Keeps string values in the app's private preferences file share_data, looking it up through the
 * given context on each call. putString saves with apply, so the new value is in memory at once
 * and reaches disk later.
 */
package in.gentle.rummy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in one preferences file of the app.
 */
public class SharedPreferencesUtil {
    private static final String FILE_NAME = "share_data";

    public static String getString(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
