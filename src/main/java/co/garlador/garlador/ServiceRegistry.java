package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

/**
 * The process-wide registry of the SDK's components. from(Context) creates it; each component is
 * built once, on first use, and every later call returns the same one.
 */
final class ServiceRegistry {
    /**
     * Volatile so the double-checked lock in from() hands other threads a fully built registry.
     */
    private static volatile ServiceRegistry instance;

    private final Context context;
    private final Settings settings = new Settings();
    private SharedPreferences preferences;
    private ReferralStore referralStore;
    private Gson gson;
    private ApiClient apiClient;
    private RefreshableTokenSource tokenSource;
    private RecordingManager recordingManager;
    private SharingManager sharingManager;
    private RenderEnvironment renderEnvironment;
    private RenderController renderController;
    private TargetResolver targetResolver;
    private BitmapDecoder bitmapDecoder;

    private ServiceRegistry(Context context) {
        this.context = context;
    }

    /**
     * Returns the registry, creating it with the application context on the first call.
     */
    @NonNull
    static ServiceRegistry from(@NonNull Context context) {
        // Checked first without the lock, so calls after creation do not synchronize.
        if (instance == null) {
            synchronized (ServiceRegistry.class) {
                if (instance == null) {
                    // The application context is kept so the registry never holds an activity; the
                    // given context is used only when that is null.
                    Context app = context.getApplicationContext();
                    instance = new ServiceRegistry(app != null ? app : context);
                }
            }
        }
        return instance;
    }

    /**
     * @return the registry, or null before from(Context) has been called
     */
    static ServiceRegistry getInstance() {
        return instance;
    }

    /**
     * Same as getInstance(): null before from(Context) has run.
     */
    static ServiceRegistry get() {
        return instance;
    }

    /**
     * Each getter is synchronized so two threads racing on first use build one instance, not two.
     */
    synchronized SharedPreferences getPreferences() {
        if (preferences == null) {
            // One private file, "garlador", shared by the referral store and the tracker reading
            // USER_ID_KEY.
            preferences = context.getSharedPreferences("garlador", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    synchronized ReferralStore getReferralStore() {
        if (referralStore == null) {
            referralStore = new ReferralStore(getPreferences());
        }
        return referralStore;
    }

    synchronized Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapterFactory(new DateTypeAdapterFactory())
                    .registerTypeAdapter(Share.class, new ShareSerializer())
                    .create();
        }
        return gson;
    }

    /**
     * Builds the client of the API server at baseUrl, which is also the uploader of shares and
     * the sink of debug data.
     */
    synchronized ApiClient createEventBus(ApiKey apiKey, IdStore idStore, String baseUrl, String appName, String appVersion, long httpTimeout, RetryPolicy retryPolicy) {
        // Every call replaces the client; getUploader returns the newest, but a RenderController
        // already built keeps the one it was given.
        apiClient = new ApiClient(apiKey, idStore, baseUrl, appName, appVersion, null, null,
                new File(context.getCacheDir(), "garlador-http"), httpTimeout, retryPolicy);
        Debugger.setDebugSink(apiClient);
        return apiClient;
    }

    /**
     * Null until createEventBus has run.
     */
    synchronized ApiClient getUploader() {
        return apiClient;
    }

    synchronized RefreshableTokenSource getTokenSource() {
        if (tokenSource == null) {
            tokenSource = new RefreshableToken();
        }
        return tokenSource;
    }

    /**
     * Loads the native backend ahead of the recording and sharing managers.
     */
    void warmUp() {
        // Not synchronized: it holds no registry state, it only loads the backend.
        JNI.getBackend();
    }

    synchronized RecordingManager getRecordingManager() {
        if (recordingManager == null) {
            recordingManager = new RecordingManager(context);
        }
        return recordingManager;
    }

    /**
     * The sharing manager reads the registry in its constructor, which the lock allows.
     */
    synchronized SharingManager getSharingManager() {
        if (sharingManager == null) {
            sharingManager = new SharingManager(context);
        }
        return sharingManager;
    }

    synchronized RenderEnvironment getRenderEnvironment() {
        if (renderEnvironment == null) {
            renderEnvironment = new RenderEnvironment();
        }
        return renderEnvironment;
    }

    synchronized RenderController getRenderController() {
        if (renderController == null) {
            // Takes apiClient as it is now, which is null if createEventBus has not run yet, and
            // keeps it from then on.
            renderController = new RenderController(apiClient);
        }
        return renderController;
    }

    synchronized TargetResolver getTargetResolver() {
        if (targetResolver == null) {
            targetResolver = new TargetResolver(context);
        }
        return targetResolver;
    }

    synchronized BitmapDecoder getBitmapDecoder() {
        if (bitmapDecoder == null) {
            bitmapDecoder = new BitmapDecoder();
        }
        return bitmapDecoder;
    }

    LinkHandler createLinkHandler(@NonNull Context context, @NonNull Uri baseUrl) {
        return new LinkHandler(baseUrl);
    }

    /**
     * The settings in force, applied from the config at start.
     */
    @NonNull
    Settings getSettings() {
        // Not synchronized: the same final object is always returned.
        return settings;
    }
}
