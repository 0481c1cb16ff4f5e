package in.gentle.rummy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import in.gentle.rummy.base.MyApplication;

import java.util.Arrays;

import org.robolectric.Robolectric;

/**
 * Does the host's part that Robolectric leaves out: Android grants the manifest's normal
 * permissions at install, and creates its content providers, highest initOrder first, before
 * Application.onCreate. Firebase and Facebook start from theirs.
 */
public class TestApplication extends MyApplication {

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE);
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
            for (ProviderInfo info : providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
