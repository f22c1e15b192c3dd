/*
 * Tests NormalLoadGif's download against a local JDK HTTP server on a free port. A served file
 * must reach the listener byte for byte on the main looper's thread, and a 404 must never call the
 * listener. The download runs on another thread and posts back, so each test uses idleUntil to
 * poll the main looper until a result arrives or the time limit passes.
 */
package com.norneVio.HuaweiUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NormalLoadGifTest {
    /**
     * Starts with the GIF89a signature and adds three more bytes; the test compares the whole
     * array.
     */
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 2, 3};
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, so base is built from the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ad.gif", exchange -> {
            exchange.sendResponseHeaders(200, GIF.length);
            exchange.getResponseBody().write(GIF);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the main looper until the download thread has posted, or 5 s have passed. */
    private void idleUntil(AtomicReference<?> result, long millis) throws InterruptedException {
        // Each round sleeps to give the download thread real time, then runs whatever it posted to
        // the main looper; the loop ends early once the reference is set.
        long end = System.currentTimeMillis() + millis;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void servedBytesArriveOnTheCallersLooper() throws Exception {
        AtomicReference<byte[]> bytes = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        new NormalLoadGif().getPicture(base + "/ad.gif", picture -> {
            thread.set(Thread.currentThread());
            bytes.set(picture);
        });
        idleUntil(bytes, 5000);
        assertArrayEquals(GIF, bytes.get());
        // The callback has to run on the main looper's thread, not on the download thread, which
        // shows that the loader posts its result back.
        assertSame(Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void notFoundCallsNothing() throws Exception {
        AtomicReference<byte[]> bytes = new AtomicReference<>();
        new NormalLoadGif().getPicture(base + "/missing.gif", bytes::set);
        // Waits the full second unless something arrives; a null afterwards means the listener was
        // not called within that time.
        idleUntil(bytes, 1000);
        assertNull(bytes.get());
    }
}
