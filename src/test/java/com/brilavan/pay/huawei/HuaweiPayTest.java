/*
 * Robolectric tests of the HMS setup on the payment side. The application agent must hand the
 * Application to HuaweiMobileServicesUtil and report init finished. ConnectClientSupport must
 * answer a failed connection with null and give two callers that arrive before the looper runs a
 * connected client each. A later caller must then be answered at once with the last connected
 * client.
 */
package com.brilavan.pay.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.brilavan.pay.huawei.agents.HuaweiApplicationAgent;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.api.HuaweiMobileServicesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HuaweiPayTest {

    @Test
    public void applicationAgentHandsTheApplicationToHmsAndReportsInitFinished() {
        Application app = RuntimeEnvironment.getApplication();
        HuaweiApplicationAgent agent = new HuaweiApplicationAgent();
        agent.onCreate(app);
        assertSame(app, HuaweiMobileServicesUtil.getApplication());
        assertTrue(agent.isInitFinished());
    }

    @Test
    public void connectAnswersNullOnFailureThenEachCallerItsConnectedClientAndTheLastIsReused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<HuaweiApiClient> results = new ArrayList<>();
        // Makes the first connect fail; the test expects that caller to receive null.
        HuaweiApiClient.nextConnectError = 907135000;
        ConnectClientSupport.get().connect(activity, results::add);
        // Idling lets the failed first connect finish before the next two calls start.
        shadowOf(Looper.getMainLooper()).idle();
        ConnectClientSupport.get().connect(activity, results::add);
        ConnectClientSupport.get().connect(activity, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        // No idle follows this call, so a fourth result can only come from an immediate answer
        // with the client that is already connected.
        ConnectClientSupport.get().connect(activity, results::add);
        assertEquals(4, results.size());
        assertNull(results.get(0));
        assertTrue(results.get(1).isConnected());
        assertTrue(results.get(2).isConnected());
        // The two callers that came in together each received a client of their own.
        assertNotSame(results.get(1), results.get(2));
        assertSame(results.get(2), results.get(3));
    }
}
