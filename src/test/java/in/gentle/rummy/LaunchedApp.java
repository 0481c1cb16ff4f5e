package in.gentle.rummy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cclua.LuaJ;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches Rummy as Android does and reads what Lua receives from the engine stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {
    protected Rummy rummy;

    @Before
    public void launch() {
        rummy = Robolectric.buildActivity(Rummy.class).setup().get();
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
