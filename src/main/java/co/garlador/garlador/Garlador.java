package co.garlador.garlador;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The main class of the SDK, from where its APIs are invoked.
 *
 * This class sets up the event bus, renderer, referral store, link handler, lifecycle
 * tracker and more.
 */
public class Garlador {
    /**
     * Observer registered with the event bus and started after construction.
     */
    private final ShotObserver shotObserver;

    /**
     * A reference to the active instance, for use from the static methods in this class.
     */
    private volatile static Garlador instance;

    /**
     * Saves the deep link if start() has not been called yet, otherwise null.
     */
    private static Uri pendingUrl;

    /**
     * Set if the identity reset has been called.
     */
    private static boolean identityResetPending;

    /**
     * Handles opened deep link.
     */
    private final LinkHandler linkHandler;

    /**
     * Renderer environment.
     */
    final RenderEnvironment renderEnvironment;

    /**
     * Dispatches link clicks and user ID updates.
     */
    private final ReferralTracker referralTracker;

    /**
     * Storage for referral codes.
     */
    private final ReferralStore referralStore;

    /**
     * Manages recordings.
     */
    final RecordingManager recordingManager;

    /**
     * Application context.
     */
    final Context appContext;

    /**
     * Base URL of shares.
     */
    @NonNull
    final Uri baseUrl;

    /**
     * Manages and persists shares.
     */
    final SharingManager sharingManager;

    /**
     * Event bus connected to the API server.
     */
    final ApiClient eventBus;

    /**
     * The last referralCode parsed as a deeplink.
     */
    private ReferralCode currentReferralCode;

    /**
     * Lock object for the internal state of this instance.
     */
    private final Object lock = new Object();

    /**
     * Creates and starts the SDK. See start for details
     */
    Garlador(@NonNull Context context,
                    @NonNull String apiKeyToken,
                    @NonNull GarladorConfig config) {
         // The key is parsed first because its domain is needed for the default base URL further
         // down.
         ApiKey apiKey = ApiKey.parse(apiKeyToken);
         this.appContext = context.getApplicationContext();

         final ServiceRegistry di = ServiceRegistry.from(this.appContext);
         final SharedPreferences prefs = di.getPreferences();
         this.referralStore = di.getReferralStore();

         final IdStore idStore = new IdStore(context);

         // Applies a resetIdentity() call made before start: the ids and stored referral codes are
         // cleared before the event bus is built with idStore. The flag is then cleared so a later
         // start does not reset again.
         if (Garlador.identityResetPending) {
             Debugger.recordBoolean("resetId", true);
             idStore.reset();
             this.referralStore.clear();
             Garlador.identityResetPending = false;
         }

         Uri baseUri = config.getBaseUri();
         if (baseUri != null) {
             this.baseUrl = baseUri;
         } else {
             this.baseUrl = UrlUtils.buildBaseUri(apiKey.getDomain(), this.appContext.getResources());
         }

         // The time offset saved earlier is restored before the event bus is created, so its first
         // requests already use the corrected clock.
         long timeDiff = prefs.getLong("garlador-local-time-offset", 0);
         Clock.setClockOffset(timeDiff);

         String clientPackage = this.appContext.getPackageName();
         String versionName = "NA";
         try{
             PackageInfo pInfo = this.appContext.getPackageManager().getPackageInfo(clientPackage, 0);
             versionName = pInfo.versionName;
         } catch (PackageManager.NameNotFoundException e){
             // versionName stays "NA"
         }

         this.eventBus = di.createEventBus(apiKey, idStore, config.getApiBaseUrl(), clientPackage, versionName, config.getHttpTimeout(), config.getRetryPolicy());

         this.referralTracker = new ReferralTracker(this.referralStore, prefs, config.getSettings());
         // The tracker is registered before any deep link is handled, because a link saved before
         // start is dispatched right after construction.
         this.eventBus.register(this.referralTracker);

         Debugger.recordObject("eventBus", this.eventBus);

         this.renderEnvironment = di.getRenderEnvironment();

         // Warm-up runs before the recording and sharing managers are fetched from the registry.
         di.warmUp();

         this.recordingManager = di.getRecordingManager();
         this.sharingManager = di.getSharingManager();

         // The observer is only registered here; start() calls shotObserver.start() after
         // construction, in registerCallbacks.
         this.shotObserver = new ShotObserver(this.appContext, new OwnerCallback(this));
         this.eventBus.register(this.shotObserver);

         this.linkHandler = di.createLinkHandler(this.appContext, this.baseUrl);
         LifecycleTracker tracker = new LifecycleTracker(this.linkHandler);
         ((Application) this.appContext).registerActivityLifecycleCallbacks(tracker);
         // When started from an Activity, that activity is already past onCreate/onStart/onResume,
         // so the tracker would never see those callbacks; they are replayed here in lifecycle
         // order.
         if (context instanceof Activity) {
             Activity activity = (Activity) context;
             tracker.onActivityCreated(activity, null);
             tracker.onActivityStarted(activity);
             tracker.onActivityResumed(activity);
         }

         String versionNumber = this.readVersionName(context);
         if (versionNumber != null) {
             VersionReporter.report(versionNumber);
         }

         // The share-selected receiver is only registered from API 22 on; older devices never get
         // ACTION_SHARE_SELECTED.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ShareResultReceiver receiver = new ShareResultReceiver(sharingManager);
            IntentFilter filter = new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            // From API 33 a receiver registered at run time must say whether other apps may reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.appContext.registerReceiver(receiver, filter);
            }
         }

         // Settings from the config are applied last, once every component that reads them exists.
         di.getSettings().apply(config.getSettings());
     }

    /**
     * Return an instance if started, otherwise null.
     *
     * @return instance, or null if not started
     */
    @Keep
    @Nullable
    public static Garlador getInstance() {
        return instance;
    }

    /**
     * Handle a deep link.
     *
     * If start() has not been called yet, the link is saved and handled once the SDK starts.
     *
     * @param data url containing the deep link.
     * @return whether the link was handled.
     */
    @Keep
    public static boolean handleDeepLink(@Nullable Uri data) {
        // Returns true only when the link parsed as one of the SDK's own and was passed to the
        // handler and tracker. Null, pre-start and foreign links, and any RuntimeException, return
        // false.
        Debugger.instrumentLow("handle-deep-link");
        try {
            if (data == null) {
                Debugger.recordString("url", null);
                return false;
            }

            Garlador s = getInstance();
            if (s == null) {
                // Only the most recent pre-start link is kept; start() replays it and then clears
                // it.
                pendingUrl = data;
                Debugger.recordBoolean("preStart", true);
                Debugger.traceMessage("Saving pre-start() url for later");
                return false;
            }

            Debugger.recordObject("baseUrl", s.baseUrl);
            final ParsedDeepLink parsedLink = UrlUtils.parseDeepLink(s.baseUrl, data);
            Debugger.recordBoolean("successfulParse", parsedLink != null);

            if (parsedLink == null) {
                Log.i("Garlador", String.format(Locale.ENGLISH, "Ignoring apparently non-Garlador Uri: %s", data.toString()));
                return false;
            }

            // The referral code is resolved from the user id in the link and may be null; the
            // event allows this.
            final ReferralCode code = s.referralStore.resolve(parsedLink.userId);
            final LinkClickedEvent event = new LinkClickedEvent(Uri.parse(parsedLink.url), code);

            // The code is stored before the handler and tracker run, so a listener they call sees
            // the current referral code.
            s.currentReferralCode = code;
            s.linkHandler.handle(data, true);
            s.referralTracker.dispatch(event);

        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
            return false;
        } finally {
            Debugger.endCurrentInstrumentation();
        }
        // Reached only when no early return and no exception happened.
        return true;
    }

    /**
     * Initialize the calling thread as render thread of the SDK's renderer.
     */
    @Keep
    public static void initRenderThread() {
        JNI.getBackend().initRenderThread();
    }

    /**
     * Notify the SDK that the external render thread has completed its rendering loop.
     */
    @Keep
    public static void notifyRenderComplete() {
        JNI.getBackend().notifyRenderComplete();
    }

    /**
     * Reset the current identity held by the SDK.
     *
     * This does not take effect immediately. Instead, the identity is reset in the
     * following start call.
     */
    @Keep
    public static void resetIdentity() {
        // Only sets a flag. The next Garlador constructor clears the ids and referral store; an
        // instance that is already running is not affected.
        identityResetPending = true;
    }

    /**
     * Set the debug mode for the entire SDK.
     *
     * @param newVal Whether debug mode should be enabled or not.
     */
    @Keep
    public static void setDebug(boolean newVal) {
        Debugger.setEnabled(newVal);
    }

    /**
     * Start the SDK for this application with the default configuration.
     *
     * @param context context of the application.
     * @param apiKey a valid API key.
     * @return the instance
     */
    @Keep
    @Nullable
    public static Garlador start(@NonNull Context context, @NonNull String apiKey) {
        return start(context, apiKey, new GarladorConfig());
    }

    /**
     * Submit additional debug data
     *
     * @param note additional description of the failure
     */
    @Keep
    public static void submitDebugData(@Nullable String note) {
        Debugger.submitDebugData(note);
    }

    /**
     * Start the SDK, or return the instance if it was already started.
     *
     * @param context context of the application.
     * @param apiKey a valid API key.
     * @param config the desired configuration to initialize with. Defaults to configuration, if null.
     */
    @Keep
    @Nullable
    public static Garlador start(@NonNull Context context, @NonNull String apiKey, @Nullable GarladorConfig config) {
        // Debugger is set up before anything else, because the instrumentation below and every
        // later SDK call record through it.
        Debugger.initialize(context);
        Debugger.instrumentLow("start");
        try {
            // Double-checked locking: instance is volatile, so a fully built instance is seen by
            // other threads, and only one thread constructs it.
            if (instance == null) {
                boolean registerCallbacks = false;
                synchronized (Garlador.class) {
                    // Another thread may have started the SDK meanwhile.
                    if (instance == null) {
                        instance = new Garlador(context, apiKey, config == null ? new GarladorConfig() : config);
                        registerCallbacks = true;
                    }
                }
                // Callbacks are registered outside the lock, and only by the thread that built the
                // instance, so they run exactly once.
                if (registerCallbacks) {
                    instance.registerCallbacks();
                }
            }
            // Replays a link that arrived before start. It is handled even when the instance
            // already existed, and it is cleared after the attempt whether or not it was handled.
            if (pendingUrl != null) {
                Debugger.recordBoolean("preStartupUrl", true);
                handleDeepLink(pendingUrl);
                pendingUrl = null;
            }
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
        // Null if construction threw, because the exception is logged and swallowed.
        return instance;
    }

    /**
     * Capture a single frame of a view.
     */
    @Keep
    public void captureFrame(@Nullable View cameraView) {
        captureFrame(cameraView, null, false);
    }

    /**
     * Delete a recording.
     *
     * @param recordingId ID of the recording to delete.
     */
    @Keep
    public void deleteRecording(@Nullable String recordingId) {
        // Recording and encoding need API 18; on older devices these calls log a trace and do
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Debugger.trace("Recording and encoding require at least API 18");
            return;
        }
        Debugger.instrumentMediumDefault("recording-delete");
        try {
            this.recordingManager.delete(recordingId);
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    /**
     * Delete shares.
     *
     * @param filter filter selecting the shares to delete.
     */
    @Keep
    public void deleteShares(@NonNull Garlador.ShareFilter filter) {
        Debugger.instrumentMediumDefault("shares-delete");
        try {
            this.sharingManager.removeShares(filter);
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    /**
     * @return the default recording configuration.
     */
    @Keep
    @NonNull
    public RecordingConfig getDefaultRecordingConfig() {
        return recordingManager.getDefaultConfig();
    }

    /**
     * @return the default share configuration.
     */
    @Keep
    @NonNull
    public ShareConfig getDefaultShareConfig() {
        return this.sharingManager.getShareConfig();
    }

    /**
     * Retrieve the frame rate of a recording.
     *
     * @param recordingId the ID of the recording to retrieve the frame rate of.
     */
    @Keep
    public int getFrameRate(@Nullable String recordingId) {
        Debugger.instrumentMediumDefault("get-frame-rate");
        try {
            return this.recordingManager.getFrameRate(recordingId);
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
        // Fallback of 10 frames per second is returned only when the lookup throws.
        return 10;
    }

    /**
     * Retrieve the number of frames in a recording.
     *
     * @param recordingId the ID of the recording to retrieve the number of frames of.
     * @return the number of frames, or -1 if the recording is not found.
     */
    @Keep
    public int getNumberOfFrames(@Nullable String recordingId) {
        Debugger.instrumentMediumDefault("recording-get-number-of-frames");
        try {
            Recording r = this.recordingManager.findRecording(recordingId);
            if (r == null) {
                Debugger.recordString("recordingId", recordingId);
                return -1;
            }
            Debugger.recordObject("recording", r);
            return r.getFrameCount();
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
            return -1;
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    /**
     * Return preview data of a recording.
     *
     * @param recordingId the ID of the recording you want to read the preview data of.
     *
     * @return the preview data, or null
     */
    @Keep
    @Nullable
    public PreviewData getPreviewDataForRecording(@Nullable String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Debugger.trace("Recording and encoding require at least API 18");
            return null;
        }

        Debugger.instrumentMediumDefault("preview");
        try {
            return this.recordingManager.buildPreview(recordingId);
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
            return null;
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    /**
     * Get the score for a recording.
     *
     * @param recordingId ID of the recording to get score for.
     * @return the score, or -1 if the recording is not found.
     */
    @Keep
    public int getRecordingScore(@Nullable String recordingId) {
        Debugger.instrumentMediumDefault("recording-get-score");
        try {
            Recording r = this.recordingManager.findRecording(recordingId);
            if (r == null) {
                Debugger.recordString("recordingId", recordingId);
                return -1;
            }
            Debugger.recordObject("recording", r);
            return r.getScore();
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
            return -1;
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    /**
     * Return all shares.
     *
     * @param callback optional callback passed on to the sharing manager.
     *
     * @return The list of shares.
     */
    @Keep
    @NonNull
    public List<Share> getShares(@Nullable Garlador.ShareCallback callback) {
        return getShares(callback, null);
    }

    /**
     * Pause the recording.
     */
    @Keep
    public void pauseRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Debugger.trace("Recording and encoding require at least API 18");
            return;
        }

        Debugger.instrumentMediumDefault("recording-pause");
        try {
            this.recordingManager.pause();
            // On API above 25, pausing also flushes pending shares.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                this.sharingManager.submitUnsubmittedShares();
            }
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    /**
     * Register a score change of one.
     */
    @Keep
    public void registerScoreChange() {
        registerScoreChange(1);
    }

    /**
     * Returns a view which renders a preview of the default recording.
     *
     * @return view showing a preview, or null.
     */
    @Keep
    @Nullable
    public GifImageView renderPreviewOfGif() {
        return renderPreviewOfGif("");
    }

    /**
     * Set the capture method.
     *
     * @param captureMethod capture method to use.
     */
    @Keep
    public void setCaptureMethod(@NonNull Garlador.CaptureMethod captureMethod) {
        setCaptureMethod(captureMethod, 0);
    }

    /**
     * Set the default recording config for this application.
     *
     * @param recordingConfig the new default recording configuration.
     */
    @Keep
    public void setDefaultRecordingConfig(@Nullable RecordingConfig recordingConfig) {
        this.recordingManager.setDefaultConfig(recordingConfig);
    }

    /**
     * Set the default share config for this application.
     *
     * @param shareConfig the new default share configuration.
     */
    @Keep
    public void setDefaultShareConfig(@Nullable ShareConfig shareConfig) {
        this.sharingManager.setShareConfig(shareConfig);
    }

    /**
     * Set the active GIF color table.
     *
     * @param newColorTable The new color table.
     */
    @Keep
    public void setGifColorTable(@NonNull GifColorTable newColorTable) {
        GifSettings.colorTable = newColorTable;
    }

    /**
     * Set whether completed recordings are kept.
     *
     * @param keepCompleted Whether completed recordings should be kept.
     */
    @Keep
    public void setKeepCompletedRecordings(boolean keepCompleted) {
        this.recordingManager.setKeepCompleted(keepCompleted);
    }

    /**
     * Specify a listener to be notified of the user ID.
     *
     * @param listener observer to be notified of the result once available.
     */
    @Keep
    public void setOnUserIdReceivedListener(@NonNull Garlador.OnUserIdReceivedListener listener) {
        Debugger.instrumentMediumDefault("get-user-id");
        try {
            this.referralTracker.setListener(listener);
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    /**
     * Share using the default share config.
     */
    @Keep
    public void share(@NonNull Activity activity) {
        shareWithBundle(activity, null, null);
    }

    /**
     * Share a screenshot of a view.
     *
     * @param activity our current Activity.
     * @param screenshotView a view from which to take a screenshot.
     */
    @Keep
    public void shareScreenshot(@NonNull Activity activity, @Nullable View screenshotView) {
        shareScreenshot(activity, screenshotView, null, null);
    }

    /**
     * Share a recording via mail.
     */
    @Keep
    public void shareToMail(@NonNull Activity activity) {
        shareToMail(activity, null);
    }


    /**
     * Share a recording via text message.
     */
    @Keep
    public void shareToMessages(@NonNull Activity activity) {
        shareToMessages(activity, null);
    }

    /**
     * Start a new recording.
     *
     * @param view the view to record.
     */
    @Keep
    public void startRecording(@Nullable View view) {
        startRecording(view, null);
    }

    /**
     * Stop the current recording.
     */
    @Keep
    public void stopRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Debugger.trace("Recording and encoding require at least API 18");
            return;
        }
        Debugger.instrumentMediumDefault("recording-stop");
        try {
            this.recordingManager.stop();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                // Same rule as pauseRecording: pending shares are flushed on API above 25.
                this.sharingManager.submitUnsubmittedShares();
            }
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    @Nullable
    private String readVersionName(@NonNull Context context) {
        final PackageManager manager = context.getPackageManager();
        try {
            final PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0 /* no flags */);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null so the caller skips the version report; start is not aborted.
            Log.w("Garlador", "Could not retrieve host application version", e);
            return null;
        }
    }

    /**
     * Called once, by the thread that constructed the instance in start.
     */
    private void registerCallbacks() {
        // Start the screen shot observer
        this.shotObserver.start();

        this.eventBus.register(new RecordingResetListener(this));
        this.sharingManager.setResetListener(new ShareResetListener(this));

        // Remove any leftover screenshot recording
        this.recordingManager.delete("co.garlador.garlador.ScreenshotRecordingId");
    }

    /**
     * Capture a single frame of a view.
     *
     * @param config the configuration to use, or null to use the default config.
     */
    @Keep
    public void captureFrame(@Nullable View cameraView, @Nullable RecordingConfig config) {
        captureFrame(cameraView, config, false);
    }

    /**
     * Return shares matching the optional filter.
     *
     * @param callback optional callback passed on to the sharing manager.
     *
     * @param filter optional filter to check each share against.
     */
    @Keep
    @NonNull
    public List<Share> getShares(@Nullable Garlador.ShareCallback callback, @Nullable Garlador.ShareFilter filter) {
        Debugger.instrumentMediumDefault("shares-get");
        try {
            // The slot is only set when a callback is given, before the manager runs.
            if (callback != null) {
                HandlerHolder.looperHandler.set(UrlUtils.createLooperHandler("ShareCallback"));
            }
            return sharingManager.getShares(callback, filter);
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
        // An empty list is returned only when the manager throws, so the caller never gets null.
        return Collections.emptyList();
    }

    /**
     * Register a score change with an arbitrary number.
     */
    @Keep
    public void registerScoreChange(int scoreDelta) {
        Debugger.instrumentHighRaw("register-score-change");
        try {
            Debugger.recordInt("delta", scoreDelta);
            this.recordingManager.registerScore(scoreDelta);
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    /**
     * Pauses recording and returns a view which renders a preview of a recording.
     *
     * @param recordingId the ID of the recording to get preview of.
     *
     * @return view showing a preview, or null.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Keep
    @Nullable
    public GifImageView renderPreviewOfGif(@Nullable String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Debugger.trace("Recording and encoding require at least API 18");
            return null;
        }

        Debugger.instrumentMediumDefault("preview-view");
        try {
            // Recording is paused before the preview is built, so the preview does not change
            // while it is shown.
            this.pauseRecording();
            PreviewData p = this.recordingManager.buildPreview(recordingId);
            if (p == null) {
                return null;
            }
            return GifImageView.create(this.appContext, p);
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
            return null;
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    /**
     * Set the capture method.
     *
     * @param captureMethod capture method to use.
     * @param scaleFactor the scale factor to use with the capture method.
     */
    @Keep
    public void setCaptureMethod(@NonNull Garlador.CaptureMethod captureMethod, double scaleFactor) {
        Debugger.instrumentLow("set-capture-method");
        try {
            Debugger.recordString("method", captureMethod.name());
            Debugger.recordDouble("scaleFactor", scaleFactor);
            RecordingManager.setCaptureMethod(captureMethod, scaleFactor);
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    /**
     * Share using the given config.
     */
    @Keep
    public void share(@NonNull Activity activity, @Nullable ShareConfig config) {
        shareWithBundle(activity, config, null);
    }

    /**
     * Share a screenshot of a view.
     *
     * @param activity our current Activity.
     * @param screenshotView a view from which to take a screenshot.
     * @param recordingConfig the configuration to use for this screenshot, or null to use the default config.
     * @param shareConfig the config for the new screenshot-based share, null for the default config
     */
    @Keep
    public void shareScreenshot(@NonNull Activity activity, @Nullable View screenshotView, @Nullable RecordingConfig recordingConfig, @Nullable ShareConfig shareConfig) {
        Debugger.instrumentLow("share-screenshot");
        try {
            // From API 18 a screenshot task is queued on the recording manager. Older devices skip
            // the screenshot and share with shareConfig directly, ignoring recordingConfig and the
            // view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The time is taken when shareScreenshot is called, not when the queued task runs.
                long now = System.nanoTime();
                recordingManager.scheduleTask(new ScreenshotTask(this, now, recordingConfig, screenshotView, shareConfig, activity));
            } else {
                share(activity, shareConfig);
            }
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    /**
     * Share a recording via mail.
     *
     * @param config the share to use, or null for default config.
     */
    @Keep
    public void shareToMail(@NonNull Activity activity, @Nullable ShareConfig config) {
        Debugger.instrumentMediumDefault("share");
        try {
            // Recording is paused before each share, so the shared recording stops changing.
            this.recordingManager.pause();
            this.sharingManager.shareToMail(activity, config, this.baseUrl);
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    /**
     * Share a recording via text message.
     *
     * @param config the share to use, or null for default config.
     */
    @Keep
    public void shareToMessages(@NonNull Activity activity, @Nullable ShareConfig config) {
        Debugger.instrumentMediumDefault("share");
        try {
            this.recordingManager.pause();
            this.sharingManager.shareToMessaging(activity, config, this.baseUrl);
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    /**
     * Start a new recording.
     *
     * @param view the view to record.
     * @param config the configuration to use for this recording, or null to use the default config.
     */
    @Keep
    public void startRecording(@Nullable View view, @Nullable RecordingConfig config) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Debugger.trace("Recording and encoding require at least API 18");
            return;
        }
        Debugger.instrumentMediumDefault("recording-start");
        try {
            this.recordingManager.startRecording(view, config);
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    /**
     * Capture a single frame of a view.
     *
     * @param cameraView the view to capture.
     *
     * @param config the configuration to use, or null to use the default config.
     * @param autoStop passed on to the recording manager.
     */
    @Keep
    public void captureFrame(@Nullable View cameraView, @Nullable RecordingConfig config, boolean autoStop) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Debugger.trace("Recording and encoding require at least API 18");
            return;
        }

        Debugger.instrumentHighRaw("capture-frame");
        try {
            this.recordingManager.captureFrame(cameraView, config, autoStop);
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    /**
     * Pauses recording and shows a share dialog using some data.
     */
    void shareWithBundle(@NonNull Activity activity, @Nullable ShareConfig config, @Nullable Bundle data) {
        Debugger.instrumentMediumDefault("share");
        try {
            this.recordingManager.pause();
            // The null argument is passed through to sharingManager.startShare as given.
            this.sharingManager.startShare(activity, config, this.baseUrl, null, data);
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }
    /**
     * @return Application context.
     */
    @NonNull
    Context getContext() {
        return appContext;
    }

    /**
     * Chooses the shares that getShares returns or deleteShares removes.
     */
    @Keep
    public interface ShareFilter {
        boolean accept(@NonNull Share share);
    }

    /**
     * Receives the refreshed shares, on the thread that asked for them when it has a Looper.
     */
    @Keep
    public interface ShareCallback extends HandlerHolder {
        void shares(@NonNull List<Share> shares);
    }

    /**
     * How frames are captured.
     */
    @Keep
    public enum CaptureMethod {
        VIEW, OPENGL, SCREEN
    }

    /**
     * Receives the user ID once the server has given it.
     */
    @Keep
    public interface OnUserIdReceivedListener {
        void onUserIdReceived(@NonNull String userId);
    }
}
