package in.gentle.rummy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as Android would: the application (with its providers), then
 * the launcher activity through create, start and resume. The log goes to the console. Run it with
 * the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Rummy rummy = Robolectric.buildActivity(Rummy.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg + (item.throwable != null ? " (" + item.throwable + ")" : ""));
        }
        System.out.println("MyApplication started: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Rummy started: " + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(rummy) + ", splash on screen="
                + rummy.getWindow().getDecorView().findViewById(android.R.id.content).isShown());
    }
}
