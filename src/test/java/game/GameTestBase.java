package game;

import android.os.Looper;

import com.dramerix.coz2c1.Coz2cActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Launches Coz2cActivity as the host does, and reads what the game received. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<Coz2cActivity> controller;
    protected Coz2cActivity activity;

    @Before
    public void launch() {
        ShadowVelverelActivity.CALLS.clear();
        controller = Robolectric.buildActivity(Coz2cActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    /** Runs what is queued on the main looper, which is also the GL thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the game's call that starts with prefix and gives the rest of it. */
    protected static String await(String prefix) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            for (String call : ShadowVelverelActivity.CALLS) {
                if (call.startsWith(prefix)) return call.substring(prefix.length());
            }
            if (System.currentTimeMillis() > end) fail("no " + prefix + " in " + ShadowVelverelActivity.CALLS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The result the game got for a plugin request: "code data". */
    protected static String result(int requestCode) {
        return await("onPluginResult " + requestCode + " ");
    }
}
