package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import androidx.annotation.NonNull;

import co.garlador.apiserver.ApiServer;
import co.garlador.garlador.EventListener;
import co.garlador.garlador.Garlador;
import co.garlador.garlador.GarladorConfig;
import co.garlador.garlador.LinkClickedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Garlador SDK as an app uses it, against the API server replacement on 127.0.0.1. Run with
 * mvn -B test -Dtest=GarladorExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GarladorExample {
    private static final String KEY = "mygame.app1.hawk1.secret1";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ApiServer server = ApiServer.start().addKey(KEY)) {
            System.out.println("API server at " + server.url());

            GarladorConfig config = new GarladorConfig()
                    .setApiBaseUrl(server.url())
                    .setEventListener(new EventListener() {
                        @Override
                        public void linkClicked(@NonNull LinkClickedEvent event) {
                            System.out.println("Link clicked: " + event);
                        }
                    });
            Garlador garlador = Garlador.start(app, KEY, config);
            System.out.println("Started: " + (garlador != null));

            final String[] userId = new String[1];
            garlador.setOnUserIdReceivedListener(new Garlador.OnUserIdReceivedListener() {
                @Override
                public void onUserIdReceived(@NonNull String id) {
                    userId[0] = id;
                }
            });

            Uri link = Uri.parse("https://mgcl.co/mygame/level/3?_m=abcdefgh1234");
            System.out.println("Handled " + link + ": " + Garlador.handleDeepLink(link));
            Uri foreign = Uri.parse("https://other.example/level/3");
            System.out.println("Handled " + foreign + ": " + Garlador.handleDeepLink(foreign));

            for (int i = 0; i < 250 && userId[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("User id from the server: " + userId[0]);
        }
    }
}
