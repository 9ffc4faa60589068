/*
 * Exercises the file-downloader plugin against a local HTTP server that serves seeded random bytes
 * by byte range. The server can also be told to drop a connection or to answer one range with a
 * whole-file 200. Each test calls setUp first, loads the plugin, sends a check command (rtype 1)
 * listing files as name, URL, MD5 and size, then a download command (rtype 2), and reads each
 * answer with result(code). playSystem stands in for Android's service lifecycle so the
 * downloader's services actually run. The ranges list, written by server threads, lets the tests
 * assert which byte ranges were fetched.
 */
package com.velverel.plugin;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.velverel.plugin.coz2.DownloadService.GpDownloaderService;

import game.GameTestBase;
import game.ShadowVelverelActivity;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DownloaderTest extends GameTestBase {
    /**
     * Live service controllers keyed by class name; a class gets a new instance only after stop
     * removes its entry.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Path plus Range header of each request, appended by server threads while the test thread
     * reads it, hence the copy-on-write list.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<String>();
    /**
     * 3158073 bytes; the tests expect the last range fetched from it to run from 2097152 to the
     * end.
     */
    private final byte[] big = new byte[3 * 1024 * 1024 + 12345];
    /**
     * Read on server threads; while false, the range starting at 2097152 is answered with a 200
     * whose body is not the file.
     */
    private volatile boolean honourRange = true;
    /**
     * Counted down once per /big range served; the refused range waits for two of them so the
     * earlier ranges finish before the failure.
     */
    private final CountDownLatch firstRanges = new CountDownLatch(2);
    private File dir;
    private String url;

    /** Plays Android: hands each started intent to its service, one instance per class, until it stops. */
    @Override
    protected void playSystem() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) stop(intent.getComponent().getClassName());
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, 1);
        }
        // Iterates over a copy because stop removes entries from the map while the loop runs.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) stop(name);
        }
    }

    private ServiceController<? extends Service> service(String className) {
        // Builds and creates the service on first use only; a class name that cannot be loaded
        // surfaces as an unchecked exception.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private void stop(String className) {
        // Removing first makes stop a no-op for a class with no instance, and lets the next start
        // build a fresh one.
        ServiceController<? extends Service> s = services.remove(className);
        if (s != null) s.destroy();
    }

    private void setUp() throws Exception {
        // Fixed seed, so the content and its MD5 are the same on every run.
        new Random(7).nextBytes(big);
        dir = Files.createTempDirectory("game").toFile();
        url = serve(exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            String path = exchange.getRequestURI().getPath();
            // /big gives the whole content, /drop its first 100000 bytes, and any other path the
            // five bytes of "small", which also covers /ok and /obb.
            byte[] body = path.equals("/big") ? big : path.equals("/drop") ? Arrays.copyOf(big, 100000) : "small".getBytes();
            ranges.add(path + " " + range);
            // Needs a closed "bytes=from-to" header; "bytes=2097152-3158072" gives from 2097152
            // and, since the end is inclusive, to 3158073, the exclusive bound copyOfRange takes.
            int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-\\d+", "$1"));
            int to = Integer.parseInt(range.replaceAll("bytes=\\d+-(\\d+)", "$1")) + 1;
            // The list holds one entry only for the first request the server sees, so only the
            // first /drop range fails and its retry is served normally.
            if (path.equals("/drop") && ranges.size() == 1) {
                // Sends part of the range in chunks, pausing long enough for a progress report, then drops the connection.
                exchange.sendResponseHeaders(206, 0);
                exchange.getResponseBody().write(body, 0, 1000);
                exchange.getResponseBody().flush();
                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                exchange.getResponseBody().write(body, 1000, 1000);
                exchange.getResponseBody().flush();
                // Throwing after a length-0 (chunked) header cuts the body short; the test expects
                // the plugin to report "Premature EOF".
                throw new IOException("connection dropped");
            }
            if (!honourRange && from == 2 * 1024 * 1024) {
                try {
                    // Bounded at five seconds, then half a second more so the two finished ranges
                    // are saved before this one fails.
                    firstRanges.await(5, TimeUnit.SECONDS);
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // The test expects this reply to make the plugin answer "Do not support
                // particle!".
                reply(exchange, 200, "whole file".getBytes());
                return;
            }
            reply(exchange, 206, Arrays.copyOfRange(body, from, to));
            if (body == big) firstRanges.countDown();
        });
    }

    private static String md5(byte[] content) throws Exception {
        // Signum 1 keeps the digest non-negative and %032x restores leading zeros, so a digest
        // starting with byte 0x0f still gives 32 hex digits beginning "0f".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
    }

    private static JSONArray file(String name, String url, String md5, int size) {
        return new JSONArray().put(name).put(url).put(md5).put(size);
    }

    private JSONObject request(int rtype) throws Exception {
        return new JSONObject().put("rtype", rtype).put("path", dir.getPath());
    }

    @Test
    public void checksThenDownloadsInRangesAndResumesAfterAnError() throws Exception {
        setUp();
        // ok.txt already matches its listed MD5, changed.txt does not, and data7.pkg is not listed
        // at all.
        Files.write(new File(dir, "ok.txt").toPath(), "kept".getBytes());
        Files.write(new File(dir, "changed.txt").toPath(), "old".getBytes());
        Files.write(new File(dir, "data7.pkg").toPath(), "pkg".getBytes());
        JSONArray files = new JSONArray().put(file("ok.txt", url + "/ok", md5("kept".getBytes()), 4))
                .put(file("changed.txt", url + "/small", md5("small".getBytes()), 5))
                .put(file("big.bin", url + "/big", md5(big), big.length));
        InterfacePlugin downloader = PluginUtils.loadPlugin("com/velverel/plugin/PluginFileDownloader");
        downloader.sendCommand(1, 4, request(1).put("files", files));
        // Only the two mismatched files are to be fetched, so downloadSize is 5 + 3158073.
        assertEquals("0 {\"downloadSize\":" + (5 + big.length) + ",\"files\":[\"changed.txt\",\"big.bin\"]}",
                result(1));
        await("sendEvent 5 3 100");

        // This attempt fails at the 2097152 range after the small file and the first two /big
        // ranges, four requests in all.
        honourRange = false;
        downloader.sendCommand(3, 4, request(2));
        assertEquals("4 Do not support particle!", result(3));
        assertEquals(4, ranges.size());
        ranges.clear();
        honourRange = true;
        // Starts the retry, then sends a check while it runs, which is answered with code 2.
        downloader.sendCommand(4, 4, request(2));
        downloader.sendCommand(2, 4, request(1));
        assertEquals("2 null", result(2));
        assertEquals("0 {\"okFiles\":[\"ok.txt\",\"changed.txt\",\"big.bin\",\"data7.pkg\"]}", result(4));
        // The game's next request, sent the moment the download's result arrives, gets its own answer.
        downloader.sendCommand(5, 4, request(1).put("files", files));
        assertEquals("0 {\"downloadSize\":0,\"okFiles\":[\"ok.txt\",\"changed.txt\",\"big.bin\",\"data7.pkg\"]}",
                result(5));
        // Only the failed range is fetched again; the first two were kept from the failed attempt.
        assertTrue(ranges.contains("/big bytes=2097152-" + (big.length - 1)));
        assertEquals(1, ranges.stream().filter(r -> r.startsWith("/big")).count());
        assertArrayEquals(big, Files.readAllBytes(new File(dir, "big.bin").toPath()));
        int total = 5 + big.length;
        // The final progress event has finish equal to total, 5 + 3158073 = 3158078.
        await("sendEvent 5 4 {\"total\":" + total + ",\"finish\":" + total + "}");
        // The services stop themselves when done and playSystem destroys them, emptying the map.
        waitFor(services::isEmpty);
        idle();
        // No command was answered with code -1 along the way.
        assertFalse(ShadowVelverelActivity.CALLS.toString().contains("onPluginResult -1 "));
    }

    @Test
    public void aRangeWhoseConnectionDropsIsRetriedFromItsSavedProgress() throws Exception {
        setUp();
        byte[] content = Arrays.copyOf(big, 100000);
        InterfacePlugin downloader = PluginUtils.loadPlugin("com/velverel/plugin/PluginFileDownloader");
        downloader.sendCommand(1, 4, request(1).put("files",
                new JSONArray().put(file("drop.bin", url + "/drop", md5(content), content.length))));
        result(1);
        downloader.sendCommand(2, 4, request(2));
        assertEquals("4 Premature EOF", result(2));
        downloader.sendCommand(3, 4, request(2));
        assertEquals("0 {\"okFiles\":[\"drop.bin\"]}", result(3));
        assertEquals(2, ranges.size());
        // The retry resumes from the progress saved during the dropped range, not from byte 0.
        assertFalse(ranges.get(1).startsWith("/drop bytes=0-"));
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "drop.bin").toPath()));
    }

    @Test
    public void aWrongMd5OrARefusedLicenceEndsInAnError() throws Exception {
        setUp();
        InterfacePlugin downloader = PluginUtils.loadPlugin("com/velverel/plugin/PluginFileDownloader");
        downloader.sendCommand(1, 4, request(1).put("files",
                new JSONArray().put(file("bad.txt", url + "/small", md5("other".getBytes()), 5))));
        result(1);
        downloader.sendCommand(2, 4, request(2));
        assertEquals("4 md5 check error, please try again", result(2));

        downloader.changeConfigs(new JSONObject().put("secret", "app-public-key"));
        ServiceController<? extends Service> gp = service(GpDownloaderService.class.getName());
        // A bind to GpDownloaderService returns the binder of the instance in the service map, so
        // binds and playSystem's starts reach one object; the download of main.3.obb is then
        // expected to end with code 4 and "Error".
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, GpDownloaderService.class), gp.get().onBind(null));
        downloader.sendCommand(3, 4, request(1).put("files",
                new JSONArray().put(file("main.3.obb", url + "/obb", md5("obb".getBytes()), 3))));
        result(3);
        downloader.sendCommand(4, 4, request(2));
        assertEquals("4 Error", result(4));
    }
}
