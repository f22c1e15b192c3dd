/*
 * Drives the Huawei adapter under Robolectric through the host's call order: applicationOnCreate,
 * init and loadAdSource, then loadAD, openAD and closeAD for one ADParam per ad type. Each test
 * compares the ordered status strings an ADParam records with an expected sequence. Part of the
 * loading and picture work runs off the main thread, so await alternates main-looper idling with
 * short real sleeps until a status appears. idleFor advances the shadow clock to reach timed
 * displays and timeouts. The static HiAd.nextLoad steers the outcome of the next load, and
 * tearDown resets it after every test.
 */
package com.brilavan.huawei.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.ADSourceParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.core.kinetic.config.ConfigVigame;
import com.brilavan.huawei.ADAgents.HuaweiADManager;
import com.brilavan.huawei.widget.HwNativeBannerView;
import com.brilavan.huawei.widget.HwNativeDialogView;
import com.brilavan.huawei.widget.HwNativeVideoAdActivity;
import com.huawei.openalliance.ad.R;
import com.huawei.openalliance.ad.inter.HiAd;
import com.huawei.openalliance.ad.inter.RewardAdLoader;
import com.huawei.openalliance.ad.views.NativeVideoView;
import com.huawei.openalliance.ad.views.PPSBannerView;
import com.huawei.openalliance.ad.views.PPSNativeView;
import com.huawei.openalliance.ad.views.PPSSplashView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Drives HuaweiAdapter as the host framework does, one ADParam per ad type. */
@RunWith(RobolectricTestRunner.class)
public class HuaweiAdapterTest {
    /**
     * Static, so ids keep rising across test methods in the same JVM and no two ADParams built
     * here share an id.
     */
    private static int nextId = 1;
    private Application app;
    private Activity activity;
    private HuaweiAdapter adapter;
    private ADContainer container;

    @Before
    public void setUp() {
        // Wires the same objects the host framework would: the SDK manager gets the application
        // and a started activity before the adapter's lifecycle calls run. loadAdSource comes last
        // with app id app-1, which the first test expects to be kept.
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SDKManager.getInstance().setApplication(app);
        SDKManager.getInstance().setCurrentActivity(activity);
        adapter = new HuaweiAdapter();
        adapter.applicationOnCreate(app);
        adapter.init(activity);
        adapter.loadAdSource(new ADSourceParam("app-1"));
        container = new ADContainer(activity);
    }

    @After
    public void tearDown() {
        // Resets the load outcome to its default so a failure code set in one test does not leak
        // into the next.
        HiAd.nextLoad = 0;
    }

    /**
     * The slot id is "slot-" plus the type. For example, type "msg" gives "slot-msg", which the
     * native data title "Ad slot-msg" later echoes.
     */
    private ADParam load(String type, String openType) {
        ADParam param = new ADParam(nextId++, type, openType, "slot-" + type);
        adapter.loadAD(param);
        return param;
    }

    /** Runs the main looper, giving picture threads time, until the param has the status. */
    private static List<String> await(ADParam param, String status) {
        // Allows at most 1000 rounds of idle plus a 10 ms sleep, about ten seconds of real time,
        // before the assertion below fails. It sleeps only while the status is still missing, so
        // it returns at once when the status arrives.
        for (int i = 0; i < 1000 && !param.getStatuses().contains(status); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!param.getStatuses().contains(status)) sleep();
        }
        // The failure message carries the param and every status seen so far, so a timeout shows
        // how far the flow got.
        assertTrue(param + " " + param.getStatuses(), param.getStatuses().contains(status));
        return param.getStatuses();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure rather than letting the test carry on with
            // half-run background work.
            throw new AssertionError(e);
        }
    }

    private static void idleFor(long ms) {
        // Runs every main-looper task that falls due within the given span of the shadow clock,
        // including delayed ones such as display timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends View> T find(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    /**
     * Depth-first search in child order that also checks the starting view. It returns the first
     * match, or null when the tree has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void touch(View view) {
        // Sends only a DOWN event at (0,0) with zero times and no meta state; no UP event follows.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void initSetsUpTheSdkOnceWithTheFirstAppId() {
        // A second ad source with a different app id must not replace the id given at the first
        // initialization.
        adapter.loadAdSource(new ADSourceParam("app-2"));
        assertEquals("huawei", adapter.getName());
        assertTrue(ConfigVigame.getInstance().isBlackFirst());
        assertEquals("app-1", HuaweiADManager.getInstance().getAppId());
    }

    @Test
    public void bannerShowsInTheContainerUntilClosed() {
        // The banner view enters the activity's window as soon as openAD runs, before openSuccess
        // is recorded. closeAD must detach it again.
        ADParam banner = load("banner", null);
        adapter.openAD(banner, container);
        PPSBannerView view = find(PPSBannerView.class);
        assertNotNull(view);
        await(banner, "openSuccess");
        adapter.closeAD(banner);
        assertNull(view.getParent());
        assertEquals(Arrays.asList("loadSuccess", "dataLoaded", "openSuccess", "closed"), banner.getStatuses());

        // With a null container the open fails with an empty code field, which gives the double
        // colon in "openFail::Can't show banner".
        ADParam noContainer = load("banner", null);
        adapter.openAD(noContainer, null);
        assertEquals(Arrays.asList("loadSuccess", "openFail::Can't show banner"), noContainer.getStatuses());
    }

    @Test
    public void plaqueAndPlaqueVideoShowOnceLoaded() {
        for (String type : new String[]{"plaque", "plaqueVideo"}) {
            // This param is never passed to loadAD, so opening it yields the generic -10 failure
            // and nothing else.
            ADParam early = new ADParam(nextId++, type, null, "slot");
            adapter.openAD(early, container);
            assertEquals(Collections.singletonList("openFail:-10:unknow error"), early.getStatuses());

            ADParam plaque = load(type, null);
            await(plaque, "loadSuccess");
            adapter.openAD(plaque, container);
            await(plaque, "openSuccess");
            // Dismissing the shown dialog is what produces the final "closed" status.
            ShadowDialog.getLatestDialog().dismiss();
            assertEquals(Arrays.asList("dataLoaded", "loadSuccess", "show", "openSuccess", "closed"), await(plaque, "closed"));
        }
    }

    @Test
    public void videoClosesAShowingMsgAndRewardsAWatchedVideo() {
        // A msg ad is opened first so that opening the reward video can be seen closing it. The
        // msg statuses must already end in "closed" right after the video's openAD.
        ADParam msg = load("msg", "msg");
        await(msg, "nativeDataLoadSuccess");
        adapter.openAD(msg, container);
        ADParam video = load("video", null);
        await(video, "loadSuccess");
        adapter.openAD(video, container);
        assertEquals(Arrays.asList("nativeDataLoadSuccess", "openSuccess", "closed"), msg.getStatuses());

        // Advances the clock by the loader's video length so playback finishes before the dialog
        // is dismissed.
        idleFor(RewardAdLoader.VIDEO_MS);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(Arrays.asList("loadSuccess", "openSuccess", "closed"), await(video, "closed"));
    }

    @Test
    public void splashShowsInTheSplashLayerAndTimesOutWhenTheAdNeverAnswers() {
        ADParam splash = load("splash", null);
        adapter.openAD(splash, container);
        // The splash root is taken from the activity by its layout id, so later checks can see it
        // leave the window.
        View root = activity.findViewById(R.id.huawei_splash_layout);
        await(splash, "openSuccess");
        assertEquals(View.VISIBLE, root.findViewById(R.id.ad_tag).getVisibility());
        // Waits the splash display time plus a 500 ms margin, after which the root must be
        // detached.
        idleFor(PPSSplashView.DISPLAY_MS + 500);
        assertNull(root.getParent());
        assertEquals(Arrays.asList("loadSuccess", "openSuccess", "closed"), splash.getStatuses());

        // NO_ANSWER makes the next splash load never answer. Idling 2100 ms must reach the
        // adapter's load timeout, recorded with an empty code and followed by "closed".
        HiAd.nextLoad = HiAd.NO_ANSWER;
        ADParam silent = load("splash", null);
        adapter.openAD(silent, container);
        idleFor(2100);
        assertEquals(Arrays.asList("loadSuccess", "openFail::load timeout", "closed"), silent.getStatuses());
    }

    @Test
    public void openSplashByNameUsesTheFastServiceOnNewEmuiElseTheInAppSplash() {
        // Opens a splash by slot name alone. On the default system properties this takes the
        // in-app path, which records a SHOW track for the slot.
        adapter.openSplash("slot-app", "app-1", "key", "{}");
        idleFor(100);
        assertTrue(ADParam.getSplashTracks().contains("huawei:SHOW:slot-app"));
        View root = activity.findViewById(R.id.huawei_splash_layout);
        // The splash view leaves the layout after its display time, and the layout root itself
        // goes about 1.5 s later.
        idleFor(PPSSplashView.DISPLAY_MS + 500);
        assertNull(root.findViewById(R.id.pps_splash_view));
        idleFor(1500);
        assertNull(root.getParent());

        // Reporting an EMUI 11 base version switches openSplash to binding a service in the
        // com.huawei.hwid package instead of showing the in-app layout.
        ShadowSystemProperties.override("persist.sys.hiview.base_version", "EmotionUI 11.0.0.100");
        adapter.openSplash("slot-fast", "app-1", "key", "{}");
        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals("com.huawei.hwid", bound.getPackage());
        // The displayed broadcast from that service must leave no in-app splash layout in the
        // activity.
        app.sendBroadcast(new Intent("com.huawei.hms.ads.EXSPLASH_DISPLAYED"));
        idleFor(500);
        assertNull(activity.findViewById(R.id.huawei_splash_layout));
    }

    @Test
    public void msgGivesTheHostNativeDataAndItsRegisteredViewOpensAndCloses() {
        ADParam msg = load("msg", "msg");
        await(msg, "nativeDataLoadSuccess");
        NativeAdData data = msg.getNativeData();
        assertEquals("Ad slot-msg", data.getTittle());
        FrameLayout host = new FrameLayout(activity);
        activity.setContentView(host);
        FrameLayout group = new FrameLayout(activity);
        TextView cta = new TextView(activity);
        group.addView(cta);
        host.addView(group);
        // Registering wraps the host's group in a PPSNativeView, which becomes the group's parent
        // and is what closeAD later detaches.
        data.registerAd(group, Collections.<View>singletonList(cta), null);
        View wrapper = (View) group.getParent();
        assertTrue(wrapper instanceof PPSNativeView);

        adapter.openAD(msg, container);
        // A touch on the registered click view is recorded as "clicked" between "openSuccess" and
        // "closed".
        touch(cta);
        adapter.closeAD(msg);
        assertNull(wrapper.getParent());
        assertEquals(Arrays.asList("nativeDataLoadSuccess", "show", "openSuccess", "clicked", "closed"), msg.getStatuses());
    }

    @Test
    public void msgOpensByItsOpenTypeAndClosesWhatItOpened() {
        // A msg ad opens in the form named by its openType: plaque gives a native dialog, banner a
        // native banner view, video a started video activity.
        ADParam plaque = load("msg", "plaque");
        await(plaque, "nativeDataLoadSuccess");
        adapter.openAD(plaque, container);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof HwNativeDialogView);
        adapter.closeAD(plaque);
        await(plaque, "closed");
        assertFalse(dialog.isShowing());

        ADParam banner = load("msg", "banner");
        await(banner, "nativeDataLoadSuccess");
        adapter.openAD(banner, container);
        assertNotNull(find(HwNativeBannerView.class));
        adapter.closeAD(banner);
        assertNull(find(HwNativeBannerView.class));

        ADParam video = load("msg", "video");
        await(video, "nativeDataLoadSuccess");
        adapter.openAD(video, container);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HwNativeVideoAdActivity.class.getName(), started.getComponent().getClassName());

        // A splash openType adds no status beyond the load result.
        ADParam splashOpen = load("msg", "splash");
        await(splashOpen, "nativeDataLoadSuccess");
        adapter.openAD(splashOpen, container);
        assertEquals(Collections.singletonList("nativeDataLoadSuccess"), splashOpen.getStatuses());
    }

    @Test
    public void natSplashBindsAHostViewOnceItIsAttached() {
        ADParam natSplash = load("natSplash", null);
        await(natSplash, "nativeDataLoadSuccess");
        FrameLayout group = new FrameLayout(activity);
        natSplash.getNativeData().registerAd(group, Collections.<View>emptyList(), null);
        // The ad was registered while the group was still detached. Wrapping is checked only after
        // the group is attached and 500 ms have passed.
        activity.setContentView(group);
        idleFor(500);
        assertTrue(group.getParent() instanceof PPSNativeView);
        adapter.openAD(natSplash, container);
        // For natSplash, openAD records "show" but no "openSuccess".
        assertEquals(Arrays.asList("nativeDataLoadSuccess", "show"), natSplash.getStatuses());
    }

    @Test
    public void natPlaqueShowsADialogThatAClickedAdClosesOnResume() {
        // Opening a natPlaque that was never loaded fails with -10 and the "native ad not loaded"
        // message.
        ADParam early = new ADParam(nextId++, "natPlaque", null, "slot");
        adapter.openAD(early, container);
        assertEquals(Collections.singletonList("openFail:-10:native ad not loaded"), early.getStatuses());
        ADParam natPlaque = load("natPlaque", null);
        await(natPlaque, "nativeDataLoadSuccess");
        adapter.openAD(natPlaque, container);
        HwNativeDialogView dialog = (HwNativeDialogView) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        await(natPlaque, "openSuccess");
        PPSNativeView adView = find(dialog.getWindow().getDecorView(), PPSNativeView.class);
        // A touch followed by performClick registers the click. The pause and resume that follow
        // must then close the dialog and record "closed".
        touch(adView);
        adView.performClick();
        adapter.onPause();
        adapter.onResume();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("nativeDataLoadSuccess", "openSuccess", "clicked", "closed"), await(natPlaque, "closed"));

        ADParam cancelled = load("natPlaque", null);
        await(cancelled, "nativeDataLoadSuccess");
        adapter.openAD(cancelled, container);
        await(cancelled, "openSuccess");
        ((HwNativeDialogView) ShadowDialog.getLatestDialog()).cancleAD();
        // Cancelling through the dialog's cancleAD must record "closed" with no click.
        idleFor(100);
        assertEquals(Arrays.asList("nativeDataLoadSuccess", "openSuccess", "closed"), cancelled.getStatuses());
    }

    @Test
    public void natBannerShowsItsBannerUntilClosed() {
        // A fresh String object with the same characters, so the adapter must match the type by
        // content rather than by reference to the literal.
        ADParam natBanner = new ADParam(nextId++, new String("natBanner"), null, "slot-nb");
        adapter.loadAD(natBanner);
        await(natBanner, "loadSuccess");
        adapter.openAD(natBanner, container);
        HwNativeBannerView view = find(HwNativeBannerView.class);
        await(natBanner, "openSuccess");
        assertEquals(View.VISIBLE, view.getVisibility());
        adapter.closeAD(natBanner);
        assertNull(view.getParent());
        assertEquals(Arrays.asList("loadSuccess", "openSuccess", "closed"), natBanner.getStatuses());
    }

    @Test
    public void natVideoPlaysInItsActivityUntilClosed() {
        ADParam natVideo = load("natVideo", null);
        await(natVideo, "nativeDataLoadSuccess");
        assertTrue(natVideo.getNativeData().getMediaView() instanceof NativeVideoView);
        adapter.openAD(natVideo, container);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The captured intent is started as a real activity to check that the download control in
        // the video layout is visible.
        ActivityController<HwNativeVideoAdActivity> video = Robolectric.buildActivity(HwNativeVideoAdActivity.class, started).setup();
        assertEquals(View.VISIBLE, video.get().findViewById(R.id.pps_download).getVisibility());
        // Lets the native video run its full length before closeAD, which must finish the
        // activity.
        idleFor(NativeVideoView.VIDEO_MS);
        adapter.closeAD(natVideo);
        assertTrue(video.get().isFinishing());
        // Destroys the activity before the statuses are read.
        video.destroy();
        assertEquals(Arrays.asList("nativeDataLoadSuccess", "show", "openSuccess", "closed"), natVideo.getStatuses());
    }

    @Test
    public void yuansAndUnknownTypesDoNothing() {
        // Both types must leave no status at all after load, open, close and 100 ms of idling.
        for (String type : new String[]{"yuans", "other"}) {
            ADParam param = load(type, null);
            adapter.openAD(param, container);
            adapter.closeAD(param);
            idleFor(100);
            assertTrue(param.getStatuses().isEmpty());
        }
    }

    @Test
    public void loadFailuresReachTheParam() {
        // With failure code 3 set, a banner still records "loadSuccess" on load, and the failure
        // surfaces on open with code 3.
        HiAd.nextLoad = 3;
        ADParam banner = load("banner", null);
        adapter.openAD(banner, container);
        assertEquals(Arrays.asList("loadSuccess", "openFail:3:banner ad failed to load"), await(banner, "openFail:3:banner ad failed to load"));
        adapter.closeAD(banner);

        HiAd.nextLoad = 3;
        // Each ad type reports a load failure with its own message, and the plaque also records
        // "closed".
        assertEquals(Arrays.asList("loadFail:3:ad failed to load", "closed"), await(load("plaque", null), "closed"));
        HiAd.nextLoad = 3;
        assertEquals(Collections.singletonList("loadFail:3:video ad failed to load"), await(load("video", null), "loadFail:3:video ad failed to load"));
        HiAd.nextLoad = 3;
        assertEquals(Collections.singletonList("loadFail:3:native ad failed to load"), await(load("natPlaque", null), "loadFail:3:native ad failed to load"));

        // The splash loads with the default outcome, and the failure code is set only before
        // openAD. The failure therefore appears as an open failure followed by "closed".
        ADParam splash = load("splash", null);
        HiAd.nextLoad = 3;
        adapter.openAD(splash, container);
        assertEquals(Arrays.asList("loadSuccess", "openFail:3:ad failed to load", "closed"), await(splash, "closed"));
    }
}
