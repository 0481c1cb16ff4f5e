package in.gentle.rummy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cclua.LuaJ;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches Rummy as Android does and reads what Lua receives from the engine stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {
    protected ActivityController<Rummy> controller;
    protected Rummy rummy;

    /**
     * Each test is a new launch of the app, as in a new process: the process-wide singletons that
     * Robolectric's shared class loader would keep from the test before are cleared.
     */
    @Before
    public void launch() throws Exception {
        for (String field : new String[]{"S3API.instance", "MZDatabase.instance", "LocationAPI.mLocationManager"}) {
            String[] parts = field.split("\\.");
            Field f = Class.forName("in.gentle.rummy." + parts[0]).getDeclaredField(parts[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        controller = Robolectric.buildActivity(Rummy.class).setup();
        rummy = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** What Lua function id received, in order. */
    protected static List<String> lua(int id) {
        return luaLog("function " + id + ": ");
    }

    /** The data of each event name that Lua received, in order. */
    protected static List<String> events(String name) {
        return luaLog("event " + name + ": ");
    }

    private static List<String> luaLog(String prefix) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LuaJ.TAG)) {
            if (item.msg.startsWith(prefix)) {
                found.add(item.msg.substring(prefix.length()));
            }
        }
        return found;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds, for at most ten seconds. */
    protected static void await(Supplier<Boolean> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.get()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }
}
