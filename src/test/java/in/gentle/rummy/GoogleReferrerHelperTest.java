/*
 * Fakes the Play Store's install referrer service under Robolectric. A launch must save the
 * referrer string in preferences under GoogleReferrerHelper.TAG, and a launch after that must not
 * ask again. Each ask is counted by its "start" log under the same tag.
 */
package in.gentle.rummy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class GoogleReferrerHelperTest extends LaunchedApp {
    /**
     * The action through which the referrer service is found and bound.
     */
    private static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    /** The Play Store's referrer service, as the install referrer client binds it. */
    private static class PlayStoreReferrer extends Binder implements IGetInstallReferrerService {
        PlayStoreReferrer() {
            // Attaching the interface under its descriptor lets a local lookup return this object,
            // so the client calls it directly without parceling.
            attachInterface(this, IGetInstallReferrerService.class.getName());
        }

        @Override
        public Bundle c(Bundle request) {
            Bundle details = new Bundle();
            details.putString("install_referrer", "utm_source=friend&utm_medium=invite");
            return details;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Builds and tears down another Rummy activity, running the looper between so the referrer
     * answer is handled before it closes.
     */
    private void relaunch() {
        ActivityController<Rummy> again = Robolectric.buildActivity(Rummy.class).setup();
        idle();
        again.pause().stop().destroy();
    }

    @Test
    public void theReferrerIsSavedAndThenNoLongerAskedFor() {
        ComponentName store = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = store.getPackageName();
        // The Play Store package is installed with a version code and its service is registered
        // for ACTION, so binding that intent returns PlayStoreReferrer.
        playStore.versionCode = 80837300;
        shadowOf(rummy.getPackageManager()).installPackage(playStore);
        shadowOf(rummy.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(rummy.getPackageManager()).addIntentFilterForService(store, new IntentFilter(ACTION));
        shadowOf(rummy.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(store), store, new PlayStoreReferrer());

        relaunch();
        assertEquals("utm_source=friend&utm_medium=invite",
                SharedPreferencesUtil.getString(rummy, GoogleReferrerHelper.TAG, ""));
        relaunch();
        // Three launches happen: the one before the fake store existed, which asks and gets
        // nothing, then one that saves the referrer, then one that skips asking. That makes two
        // starts.
        assertEquals(2, ShadowLog.getLogsForTag(GoogleReferrerHelper.TAG).stream()
                .filter(item -> item.msg.equals("start")).count());
    }
}
