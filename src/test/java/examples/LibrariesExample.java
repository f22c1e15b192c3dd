/*
 * Runs two small libraries for real and prints what they return. First, OpenIdInterface's proxy
 * talks to a plain Binder in the same process that plays the OpenID service, so each transact runs
 * its onTransact directly. Second, NormalLoadGif downloads two bodies of different size from a
 * local HTTP server and writes one of them to a file with byte2File.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.norneVio.HuaweiUtils.NormalLoadGif;
import com.sun.net.httpserver.HttpServer;

import openid.ipc.OpenIdInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Example: the small libraries, OpenIdInterface against a stand-in OpenID service and NormalLoadGif against a local
 * HTTP server. Run: mvn -B test -Dtest=LibrariesExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LibrariesExample {

    @Test
    public void openId() {
        // The device's OpenID service: transaction 1 reads three strings and answers with an id made from them.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Only the first call code is answered; returning false for any other code tells
                // the caller the transaction was not handled.
                if (code != IBinder.FIRST_CALL_TRANSACTION) return false;
                // Checks the interface token the proxy wrote first, so a proxy that writes another
                // descriptor fails here.
                data.enforceInterface("com.heytap.openid.IOpenID");
                // Reads the three strings in the order queryOpenId writes them; with com.game,
                // com.game.main and app-1 the reply is id:com.game/com.game.main/app-1.
                String id = "id:" + data.readString() + "/" + data.readString() + "/" + data.readString();
                // The reply starts with the no-exception header that AIDL-style proxies read
                // before the result.
                reply.writeNoException();
                reply.writeString(id);
                return true;
            }
        };
        OpenIdInterface openId = OpenIdInterface.OpenIdStub.asInterface(service);
        System.out.println("openId com.game  " + openId.queryOpenId("com.game", "com.game.main", "app-1"));
        System.out.println("openId com.other " + openId.queryOpenId("com.other", "com.other.main", "app-2"));
    }

    @Test
    public void normalLoadGif() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String name : new String[] {"small.gif", "large.gif"}) {
            // small.gif gets 120 zero bytes and large.gif gets 5000, so the printed lengths tell
            // the two downloads apart.
            byte[] body = new byte[name.startsWith("small") ? 120 : 5000];
            server.createContext("/" + name, exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // A concurrent map, because the print below allows for the listener running either on
            // the main looper or on another thread.
            Map<String, byte[]> loaded = new ConcurrentHashMap<>();
            // One loader per download: a loader keeps the uri and listener of its last getPicture call.
            for (String name : new String[] {"small.gif", "large.gif"}) {
                new NormalLoadGif().getPicture(base + name, picture -> {
                    System.out.println("onLoaded " + name + " " + picture.length + " bytes on "
                            + (Looper.myLooper() == Looper.getMainLooper() ? "the main looper" : "another thread"));
                    loaded.put(name, picture);
                });
            }
            // Stops once both files have arrived or after five seconds, whichever comes first; a
            // file that never arrived leaves loaded.get returning null below.
            for (long end = System.currentTimeMillis() + 5000; loaded.size() < 2 && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle(); // onLoaded runs here
            }

            File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gifs");
            // Writes the 5000-byte body to gifs/large.gif under the app's files directory;
            // File.length() prints 0 if no file was written.
            NormalLoadGif.byte2File(loaded.get("large.gif"), dir.getPath(), "large.gif");
            System.out.println("byte2File " + new File(dir, "large.gif").length() + " bytes");
        } finally {
            server.stop(0);
        }
    }
}
