package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.ADSourceParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.huawei.adapter.HuaweiAdapter;
import com.brilavan.huawei.widget.HwNativeVideoAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Example: the host framework's part for the Huawei adapter (with the stand-ins in stubs/), one ADParam per ad type,
 * printing each ADParam's statuses. Run: mvn -B test -Dtest=HuaweiAdapterExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HuaweiAdapterExample {

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // SDKManager gets the application and the current activity before the adapter starts.
        SDKManager.getInstance().setApplication(app);
        SDKManager.getInstance().setCurrentActivity(activity);
        HuaweiAdapter adapter = new HuaweiAdapter();
        // Same order as the host: applicationOnCreate, then init, then loadAdSource, before any ad
        // is loaded.
        adapter.applicationOnCreate(app);
        adapter.init(activity);
        adapter.loadAdSource(new ADSourceParam("example-app"));
        System.out.println("adapter " + adapter.getName());

        // Each row is an ad type and its open type; only msg has an open type, which decides below
        // whether the game draws it.
        String[][] ads = {{"banner", null}, {"splash", null}, {"plaque", null}, {"plaqueVideo", null}, {"msg", "msg"},
                {"video", null}, {"natSplash", null}, {"natPlaque", null}, {"natBanner", null}, {"natVideo", null},
                {"yuans", null}};
        List<ADParam> params = new ArrayList<>();
        for (String[] ad : ads) {
            // Ids start at 1 in list order, and each slot name comes from the type, e.g. banner
            // gives slot-banner.
            ADParam param = new ADParam(params.size() + 1, ad[0], ad[1], "slot-" + ad[0]);
            params.add(param);
            adapter.loadAD(param);
        }
        // Gives the loads time to finish before the game looks for native data.
        pass(500);

        // The game draws the native ads that no widget shows (msg opened as "msg", natSplash) and registers its view.
        FrameLayout gameLayer = new FrameLayout(activity);
        activity.addContentView(gameLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        for (ADParam param : params) {
            NativeAdData data = param.getNativeData();
            if (data != null && (param.getType().equals("natSplash") || "msg".equals(param.getOpenType()))) {
                FrameLayout group = new FrameLayout(activity);
                TextView title = new TextView(activity);
                title.setText(data.getTittle());
                group.addView(title);
                gameLayer.addView(group);
                data.registerAd(group, Collections.<View>singletonList(title), null);
            }
        }

        ADContainer container = new ADContainer(activity);
        for (ADParam param : params) {
            adapter.openAD(param, container);
        }
        // Robolectric starts no activity by itself: start the native video screen that the adapter asked for.
        Intent videoScreen = shadowOf(activity).getNextStartedActivity();
        ActivityController<HwNativeVideoAdActivity> video =
                Robolectric.buildActivity(HwNativeVideoAdActivity.class, videoScreen).setup();
        // 6 s of app time for the opened ads to show and the video screen to run.
        pass(6000);

        // Pause then resume, as the host calls them when the game leaves and returns.
        adapter.onPause();
        adapter.onResume();
        for (ADParam param : params) {
            adapter.closeAD(param);
        }
        // The video screen is destroyed only after every ad has been closed.
        video.destroy();
        pass(2000);

        // The host's launch splash, opened by name: its results go to ADParam.splashTrack.
        adapter.openSplash("slot-launch", "example-app", "", "");
        // 5.5 s for the launch splash to finish before its tracks are read.
        pass(5500);
        System.out.println("openSplash " + ADParam.getSplashTracks());
        for (ADParam param : params) {
            System.out.println(param.getType() + (param.getOpenType() == null ? "" : "/" + param.getOpenType())
                    + " " + param.getStatuses());
        }
    }

    /** Lets ms of app time pass on the main looper, giving the picture threads real time too. */
    private static void pass(long ms) throws InterruptedException {
        // Each step sleeps 10 ms of real time and advances 50 ms of looper time, so pass(500)
        // takes about 100 ms of real time for 500 ms of app time.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
