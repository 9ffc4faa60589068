package game;

import android.os.Looper;

import com.dramerix.coz2c1.Coz2cActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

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
    private HttpServer server;

    @Before
    public void launch() {
        // CALLS is static, so it is emptied before each launch; otherwise calls left over from an
        // earlier test would satisfy await at once.
        ShadowVelverelActivity.CALLS.clear();
        controller = Robolectric.buildActivity(Coz2cActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void finish() {
        // Takes the activity through pause, stop and destroy, so the next test launches a fresh
        // one.
        controller.pause().stop().destroy();
        if (server != null) server.stop(0);
    }

    /** A server of the game's on 127.0.0.1, answering each request with the handler; stopped after the test. */
    protected String serve(HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    protected static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // HttpServer reads -1 as "no body" and 0 as a chunked body of unknown length, so an empty
        // body must go as -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Runs what is queued on the main looper, which is also the GL thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's part in each turn of waiting; a test that needs services hands them their intents here. */
    protected void playSystem() {
    }

    /** Runs the GL thread until done holds, for at most 15 seconds. */
    protected void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            playSystem();
            // done is checked only after idle and playSystem, so it sees what this turn queued and
            // delivered.
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out; the game got " + ShadowVelverelActivity.CALLS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the game's call that starts with prefix and gives the rest of it. */
    protected String await(String prefix) {
        String[] found = new String[1];
        waitFor(() -> {
            for (String call : ShadowVelverelActivity.CALLS) {
                // The loop keeps the last match, so if a prefix appears more than once the latest
                // call wins.
                if (call.startsWith(prefix)) found[0] = call.substring(prefix.length());
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The result the game got for a plugin request: "code data". */
    protected String result(int requestCode) {
        // For example, result(7) waits for "onPluginResult 7 " and gives the rest, such as "0
        // data".
        return await("onPluginResult " + requestCode + " ");
    }
}
