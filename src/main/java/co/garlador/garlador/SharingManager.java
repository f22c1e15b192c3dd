/*
 * Runs the share flow and keeps the local record of shares. startShare drops a call made while
 * another share is flagged in progress and less than 2000 ms old, then posts an AsyncShareTask to
 * a dedicated handler thread. buildShareIntent creates a Share with a new referral code, encodes
 * the recorded media or marks a fallback image, uploads and stores the share, and wraps a chooser
 * over resolved app targets in an intent for ShareActivity. Shares persist as a set of JSON
 * strings in shared preferences, always loaded, changed and rewritten as a whole. As listener for
 * the uploader it marks returned shares submitted, parks ready media in a retry directory, and
 * reports the chosen channel.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CyclicBarrier;

/**
 * Handles the core logic for the sdk, creates and handles share intents.
 */
class SharingManager implements ShareListener, FileListener, ShareUpdateListener, DataListener {

    /**
     * Static, so the debounce spans every instance; read and written only under the
     * SharingManager.class lock.
     */
    private static boolean inProgress = false;
    private static long lastShareTimeMs = 0;
    /**
     * A share flagged in progress blocks new ones only for this long; after 2000 ms a new share
     * proceeds even if the flag was never reset.
     */
    private static long shareTimeoutMs = 2000L;

    /**
     * Substrings matched with contains by matchesFilter, so "mail" admits any package whose name
     * contains it; resolveTargetIntents also compares these arrays by identity to tag the channel.
     */
    private static final String[] mailPackages = {"mail", ".gm", "outlook", "k9"};
    private static final String[] messagingPackages = {
            "messaging", "message", "mms", "sms", "text", "conversations",
            "com.calea.echo"};

    /**
     * Guards the four behavior maps so getBehaviors never sees a mix of old and new sets while
     * setShareBehaviors swaps them.
     */
    private final Object behaviorLock = new Object();

    /**
     * Null until setShareBehaviors supplies a map; null or empty makes chooseBehaviors fall back
     * to BehaviorDefaults, as for the three maps below.
     */
    @Nullable
    private Map<String, Integer> linkGifBehaviors;
    @Nullable
    private Map<String, Integer> linkImageBehaviors;
    @Nullable
    private Map<String, Integer> mediaGifBehaviors;
    @Nullable
    private Map<String, Integer> mediaImageBehaviors;

    private TargetResolver targetResolver;

    final ApiClient uploader;
    final Handler shareHandler;
    final RefreshableTokenSource tokenSource;
    final RenderController renderController;
    final ShareTracker shareTracker;
    final ReferralStore referralStore;
    private final Gson gson;
    private final RecordingManager recordingManager;

    private final SharedPreferences preferences;
    private final Context context;

    /**
     * Starts at 0 so the first cleanupIfDue call always runs cleanup.
     */
    private long lastCleanupMs = 0;

    private String channel;
    private ShareResetListener resetListener;
    /**
     * Volatile so the share thread sees a config replaced from another thread; setShareConfig
     * keeps it non-null.
     */
    private volatile ShareConfig shareConfig = new ShareConfig();

    public SharingManager(Context context) {
        this.context = context;
        ServiceRegistry serviceRegistry = ServiceRegistry.getInstance();
        this.gson = serviceRegistry.getGson();
        this.referralStore = serviceRegistry.getReferralStore();
        this.recordingManager = serviceRegistry.getRecordingManager();

        this.uploader = serviceRegistry.getUploader();
        this.tokenSource = serviceRegistry.getTokenSource();
        // Registers this instance as the uploader's share-update, file and (below) data listener,
        // so uploader callbacks land in the Override methods further down.
        this.uploader.setShareUpdateListener(this);
        this.uploader.setFileListener(this);

        this.renderController = serviceRegistry.getRenderController();
        this.shareTracker = new ShareTracker(renderController);
        this.preferences = ServiceRegistry.getInstance().getPreferences();
        // All share building posted through post() runs on this one thread, one task at a time.
        this.shareHandler = UrlUtils.newHandlerThread("ShareThread");
        this.targetResolver = serviceRegistry.getTargetResolver();
        uploader.setDataListener(this);

        // DelayedStartTask runs on the share thread 2000 ms after construction.
        this.shareHandler.postDelayed(new DelayedStartTask(this), 2000L);
    }

    /**
     * Each of these four accessors reads its field as set by setShareBehaviors; getBehaviors calls
     * them while holding behaviorLock.
     */
    @NonNull
    private Map<String, Integer> linkGifBehaviors() {
        return chooseBehaviors(linkGifBehaviors, BehaviorDefaults.linkGif);
    }

    @NonNull
    private Map<String, Integer> linkImageBehaviors() {
        return chooseBehaviors(linkImageBehaviors, BehaviorDefaults.linkImage);
    }

    @NonNull
    private Map<String, Integer> mediaGifBehaviors() {
        return chooseBehaviors(mediaGifBehaviors, BehaviorDefaults.mediaGif);
    }

    @NonNull
    private Map<String, Integer> mediaImageBehaviors() {
        return chooseBehaviors(mediaImageBehaviors, BehaviorDefaults.mediaImage);
    }

    /**
     * Must match the authority of the file provider declared by the app; toContentUri logs
     * "missing-authority" when it does not.
     */
    private String getFileProviderAuthority() {
        return context.getPackageName() + ".garlador_file_provider";
    }

    /**
     * Parses every stored JSON string into a Share; entries that throw JsonParseException or parse
     * to null are skipped rather than failing the load. An empty or absent set yields an empty
     * list, and the result is sorted by Share's natural order.
     */
    @NonNull
    private List<Share> loadShares() {
        List<Share> out = new ArrayList<Share>();
        Set<String> stored = preferences.getStringSet("garlador-shares", Collections.<String>emptySet());

        for (String json : stored) {
            try {
                Share share = gson.fromJson(json, Share.class);
                if (share != null) {
                    out.add(share);
                }
            }
            catch (JsonParseException e) {
                Debugger.trace("Local share JSON was malformed, skipping it (got %s)", e);
            }
        }
        Collections.sort(out);
        return out;
    }

    void cleanupIfDue() {
        // 300000 ms, so cleanup runs at most once every five minutes of offset clock time.
        if (Clock.currentTimeWithOffset() - lastCleanupMs >= 300000L) {
            targetResolver.cleanup();
            lastCleanupMs = Clock.currentTimeWithOffset();
        }
    }

    /**
     * Clears the flag so the next startShare proceeds at once instead of waiting out the 2000 ms
     * timeout.
     */
    static void resetInProgress() {
        synchronized (SharingManager.class) {
            inProgress = false;
        }
    }

    /**
     * Replaces the entire stored set with the given list, so any share missing from the list is
     * dropped; two shares with identical JSON collapse into one entry, and apply() writes in the
     * background.
     */
    private void saveShares(@NonNull List<Share> shares) {
        Set<String> out = new HashSet<String>();
        for (Share share : shares) {
            out.add(gson.toJson(share));
        }
        preferences.edit().putStringSet("garlador-shares", out).apply();
    }

    /**
     * Marks every share submitted before storing them; no callback is passed, so nothing is
     * dispatched.
     */
    private void submitShares(List<Share> shares) {
        for (Share share : shares) {
            share.setSubmitted(true);
        }
        upsertShares(shares, null);
    }

    @Nullable
    String getChannel() {
        return channel;
    }

    /**
     * Null resets to a default config, which keeps getShareConfig non-null.
     */
    void setShareConfig(@Nullable ShareConfig shareConfig) {
        if (shareConfig == null) {
            this.shareConfig = new ShareConfig();
        } else {
            this.shareConfig = shareConfig;
        }
    }

    void shareToMail(@NonNull Activity from, @Nullable ShareConfig overrideShareConfig, @NonNull Uri referralBaseUri) {
        startShare(from, overrideShareConfig, referralBaseUri, mailPackages, null);
    }

    private static String joinWithNewline(String a, String b) {
        return a + "\n" + b;
    }

    /**
     * Read-modify-write of the whole store: the first stored share with the same shareId is
     * replaced, otherwise the share is appended, then the full list is written back.
     */
    private void upsertShare(Share share) {
        List<Share> shares = loadShares();
        boolean isNew = true;
        for (int i = 0; i < shares.size(); i++) {
            Share existing = shares.get(i);
            if (existing.shareId().equals(share.shareId())) {
                shares.set(i, share);
                isNew = false;
                break;
            }
        }

        if (isNew) {
            shares.add(share);
        }

        saveShares(shares);
    }

    private static String buildHtmlMessage(String message, String link) {
        return message + "<br /><a href=\"" + link + "\">" + link.replaceFirst("[a-z]+://", "") + "</a>";
    }

    @NonNull
    ShareConfig getShareConfig() { return shareConfig; }

    /**
     * Re-sends stored shares not yet submitted; the flag is set only by submitShares, reached
     * through onSharesReceived and onSharesUpdated.
     */
    void submitUnsubmittedShares() {
        for (Share share : loadShares()) {
            if (!share.isSubmitted()) {
                uploader.uploadShare(share);
            }
        }
    }

    void setChannel(@Nullable String channel) {
        this.channel = channel;
    }

    void setResetListener(@Nullable ShareResetListener resetListener) {
        this.resetListener = resetListener;
    }

    @Nullable
    BaseEventListener eventListener() {
        return ServiceRegistry.getInstance().getSettings().getEventListener();
    }

    /**
     * The chooser's result, from ShareActivity: the share completed or was dismissed. A result that comes after the
     * share's timeout is still told.
     */
    void onShareResult(boolean didShare, @Nullable String shareId) {
        // The tracker is finished before listeners run, and the reset listener is called on both
        // outcomes.
        shareTracker.finish(shareId);
        BaseEventListener listener = eventListener();
        if (listener != null) {
            if (didShare) {
                listener.shareCompleted();
            } else {
                listener.shareDismissed();
            }
        }
        if (resetListener != null) {
            resetListener.onReset();
        }
    }

    /**
     * Re-uploads every media file left in the retry directory by moveMediaFile. A null listing
     * from the file system ends the retry with a log entry.
     */
    void retryMediaFiles() {
        File[] files = UrlUtils.getRetryDir(context).listFiles();
        if (files == null) {
            Debugger.traceMessage("Failed to get files in media retry directory");
            return;
        }

        for (File file : files) {
            // First media type whose extension ends the file name wins; files matching none are
            // skipped.
            MediaType type = null;
            for (MediaType candidate : MediaType.values()) {
                if (file.getName().endsWith(candidate.extension)) {
                    type = candidate;
                    break;
                }
            }

            if (type != null) {
                // Retry files are named after the share ID, see moveMediaFile()
                String shareId = file.getName().replace(type.extension, "");
                // The store is reloaded for each retry file.
                List<Share> storedShares = loadShares();
                Share share = null;
                for (Share candidate : storedShares) {
                    if (candidate.shareId().equals(shareId)) {
                        share = candidate;
                        break;
                    }
                }

                // A share no longer in the store is rebuilt from its ID alone, with null URL and
                // data, so its media can still upload.
                if (share == null) {
                    share = new Share(null, null, new ReferralCode(null, shareId));
                }
                uploader.uploadGif(context, type, file, share);
            }
        }
    }

    void post(Runnable callback) {
        shareHandler.post(callback);
    }

    /**
     * Null leaves the current maps in place. Entries whose strategy failed to deserialize are
     * skipped, a later entry for the same strategy replaces an earlier one, and any strategy
     * absent from the list is reset to null, which restores its defaults.
     */
    @Override
    public void setShareBehaviors(@Nullable List<ShareBehavior> behaviors) {
        if (behaviors == null) {
            Debugger.trace("Received null share behaviors");
            return;
        }

        Map<String, Integer> linkGifBehaviors = null;
        Map<String, Integer> linkImageBehaviors = null;
        Map<String, Integer> mediaGifBehaviors = null;
        Map<String, Integer> mediaImageBehaviors = null;

        for (ShareBehavior behavior : behaviors) {
            InternalShareStrategy strategy = behavior.strategy;

            if (strategy == null) {
                Debugger.trace("Skipping share behaviors that failed to deserialize");
                continue;
            }

            switch (strategy) {
                case LINK_GIF:
                    linkGifBehaviors = behavior.behaviors;
                    break;
                case LINK_IMAGE:
                    linkImageBehaviors = behavior.behaviors;
                    break;
                case MEDIA_GIF:
                    mediaGifBehaviors = behavior.behaviors;
                    break;
                case MEDIA_IMAGE:
                    mediaImageBehaviors = behavior.behaviors;
                    break;
            }
        }

        // All four maps are replaced together under the lock.
        synchronized (behaviorLock) {
            this.linkGifBehaviors = linkGifBehaviors;
            this.linkImageBehaviors = linkImageBehaviors;
            this.mediaGifBehaviors = mediaGifBehaviors;
            this.mediaImageBehaviors = mediaImageBehaviors;
        }
    }

    /**
     * @param from                    The activity this share originated from.
     * @param overrideShareConfig     ShareConfig override
     * @param referralBaseUri         Base URI for the share
     * @param allowedPackages         Apps to share with directly. If none of them are found, the default chooser is used. Optional, pass in null to share with default chooser
     * @param bundle                  Extras to add to the send intents
     */
    public void startShare(@NonNull Activity from, @Nullable ShareConfig overrideShareConfig, final @NonNull Uri referralBaseUri, final @Nullable String[] allowedPackages, @Nullable Bundle bundle) {

        // Check and set happen under one lock, so two concurrent calls cannot both pass the
        // in-progress check.
        long now;
        synchronized (SharingManager.class) {
            now = SystemClock.elapsedRealtime();
            if (inProgress && (now - lastShareTimeMs < shareTimeoutMs)) {
                Debugger.traceMessage("Share already in progress, aborting");
                return;
            }
            inProgress = true;
            lastShareTimeMs = now;
        }

        // The same start time is stored on ShareActivity and passed to the async task.
        long shareStart = ShareActivity.shareStartNanos = System.nanoTime();

        // Overrides apply to this share only; the stored config is not changed.
        ImmutableShareConfig merged = shareConfig.merge(overrideShareConfig);

        Debugger.recordObject("shareConfig", merged);
        Debugger.recordString("baseUrl", referralBaseUri.getHost() + referralBaseUri.getPath());
        Locale locale = Locale.getDefault();
        Debugger.recordString("locale_country", locale.getCountry());
        Debugger.recordString("locale_language", locale.getLanguage());
        // Locale.getScript exists only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Debugger.recordString("locale_script", locale.getScript());
        }

        // Everything past the debounce and logging runs on the share thread.
        post(new AsyncShareTask(this, shareStart, merged, referralBaseUri, allowedPackages, bundle, from));
    }

    /**
     * Each share triggers its own load and rewrite of the store, so N shares mean N full
     * read/write cycles; the callback is handed to UrlUtils.postOrRun only after all are stored.
     */
    void upsertShares(@NonNull List<Share> shares, @Nullable Garlador.ShareCallback callback) {
        for (Share share : shares) {
            upsertShare(share);
        }

        if (callback != null) {
            UrlUtils.postOrRun(callback, new DispatchSharesTask(this, callback, shares));
        }
    }

    @Override
    public void onSharesReceived(List<Share> shares) {
        submitShares(shares);
    }

    /**
     * Keeps at most one older retry file per extension, chosen by MediaFileFilter, then moves the
     * new file in as <shareId><extension>, the naming retryMediaFiles parses back.
     */
    void moveMediaFile(File file, Share share) {
        File outFile = UrlUtils.getRetryDir(context);
        String extension = UrlUtils.getExtension(file);
        File[] existingMedia = outFile.listFiles(new MediaFileFilter(this, extension));
        if (existingMedia == null) {
            Debugger.trace("Unable to delete existing media, none found");
        } else {
            List<File> existingMediaList = new ArrayList<File>(Arrays.asList(existingMedia));
            List<File> sortedFiles = UrlUtils.sortByDate(existingMediaList, false);
            // Removes from the front of the oldest-first list until one file remains.
            while (sortedFiles.size() >= 2) {
                File oldest = sortedFiles.remove(0);
                if (!oldest.delete()) {
                    Debugger.debug("Failed to delete file: %s", oldest.getAbsolutePath());
                }
            }
        }

        outFile = new File(outFile.getAbsolutePath() + "/" + share.shareId() + extension);
        // A failed rename is only logged; the source file stays where it was.
        if (!file.renameTo(outFile)) {
            Debugger.traceMessage("Unable to rename " + file.getPath() + " to " + outFile.getPath());
        }
    }

    /**
     * Order matters: the referral code and Share come first, the media ID is fixed before encoding
     * and before the content URIs are built from it, and the share is uploaded and stored before
     * the chooser is built.
     */
    @NonNull
    Intent buildShareIntent(@NonNull ImmutableShareConfig shareConfig, @NonNull Uri referralBaseUri, @Nullable String[] allowedPackages, @Nullable Bundle bundle) {
        ReferralCode referralCode = referralStore.newCode();
        Debugger.recordBoolean("hasUserId", referralCode.hasUserId());

        Share share = shareConfig.createShare(referralCode);
        share.setBaseUrlFromUri(referralBaseUri);
        tokenSource.regenerate();
        shareTracker.start(share);

        RecordingConfig recordingConfig = new RecordingConfig().id(shareConfig.getRecordingId());
        Recording recording = recordingManager.createRecording(recordingConfig);

        if (recording.getMediaId() == null) {
            // A random UUID gives the recording a media ID when it has none, so the share and the
            // media files name the same ID.
            recording.setMediaId(UUID.randomUUID().toString());
        }

        share.setMediaId(recording.getMediaId());

        Uri shareUrl = resolveShareUri(referralBaseUri, share);

        File fallbackImage = null;
        Debugger.recordString("media", "no-source");
        if (recording.hasMedia()) {
            // A single-encoder recording uses the shared encoder with no barrier.
            if (recording.isSingleEncoder()) {
                encodeWith(MediaEncoder.getSharedInstance(), recording, shareConfig, share, null);
            } else {

                List<MediaEncoder> encoders = MediaEncoder.createEncoders(context);
                CyclicBarrier barrier = null;
                // The barrier is sized to the encoder count and created only for two or more
                // encoders; a lone encoder gets null.
                if (encoders.size() > 1) {
                    barrier = new CyclicBarrier(encoders.size());
                }
                for (MediaEncoder mediaEncoder : encoders) {
                    encodeWith(mediaEncoder, recording, shareConfig, share, barrier);
                }
            }
            Debugger.recordString("media", "encode");
        } else {
            // Without recorded media the share is marked fallback and its image file is fetched
            // for targets that accept it.
            share.markFallback();

            long writeFallbackStart = System.nanoTime();
            fallbackImage = UrlUtils.getFallbackImageFile(context, shareConfig);
            Debugger.recordElapsed("writeFallbackMs", writeFallbackStart);
        }

        // Stored as unsubmitted until an uploader callback reaches submitShares.
        uploader.uploadShare(share);
        saveShare(share);

        String url = shareUrl.toString();
        // Plain text is the config message, a newline and the share URL.
        String message = joinWithNewline(shareConfig.getMessage(), url);
        String htmlMessage = buildHtmlMessage(shareConfig.getMessage(), url);

        Intent chooserIntent = createChooserIntent(recording, message, htmlMessage, share.shareId(), shareConfig, fallbackImage, allowedPackages, bundle);

        // ShareActivity receives the chooser and the share ID instead of the chooser being started
        // directly.
        Intent shareActivityIntent = new Intent(context, ShareActivity.class);
        shareActivityIntent.putExtra("EXTRA_SHARE_INTENT", chooserIntent);
        shareActivityIntent.putExtra("EXTRA_SHARE_ID", share.shareId());
        return shareActivityIntent;
    }

    void shareToMessaging(@NonNull Activity from, @Nullable ShareConfig overrideShareConfig, @NonNull Uri referralBaseUri) {
        startShare(from, overrideShareConfig, referralBaseUri, messagingPackages, null);
    }

    private Uri resolveShareUri(@NonNull Uri referralBaseUri, @NonNull Share share) {
        return share.buildShareUri(referralBaseUri.getHost(), referralBaseUri.getPath());
    }

    /**
     * With resolved targets, the last intent becomes the chooser's main target and the rest go
     * into EXTRA_INITIAL_INTENTS: [A, B, C] gives target C and others [A, B]. With none, a plain
     * chooser sends the fallback image, or else the recording's GIF file.
     */
    private Intent createChooserIntent(@NonNull Recording recording, @NonNull String message, @NonNull String htmlMessage, @NonNull String shareId, @NonNull ImmutableShareConfig shareConfig, @Nullable File fallbackImage, @Nullable String[] allowedPackages, @Nullable Bundle bundle) {

        List<LabeledIntent> targetIntents = resolveTargetIntents(recording, message, htmlMessage, fallbackImage, allowedPackages, bundle, shareConfig.getStrategy());
        if (targetIntents.isEmpty()) {
            Debugger.trace("Unable to create Garlador chooser intent (no intents found to handle media), defaulting to standard system chooser intent for GIFs only.");
            Uri imageUri = toContentUri(fallbackImage != null ? fallbackImage : MediaType.GIF.fileFor(context, recording.getId(), recording.getMediaId()));
            Intent sendIntent = buildSendIntent(imageUri, message, htmlMessage, null, null);
            return Intent.createChooser(sendIntent, shareConfig.getModalTitle());
        }

        Iterator<LabeledIntent> intents = targetIntents.iterator();
        LabeledIntent targetIntent = null;
        // One slot fewer than the targets, leaving room for the main target; the empty case has
        // already returned.
        LabeledIntent[] other = new LabeledIntent[targetIntents.size() - 1];

        int i = 0;
        while (intents.hasNext()) {
            targetIntent = intents.next();
            if (!intents.hasNext()) {
                break;
            }
            other[i++] = targetIntent;
        }

        Debugger.recordInt("activityCount", targetIntents.size());

        Intent chooserIntent;

        // createChooser with an IntentSender needs API 22, so older devices get a chooser with no
        // selection callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent resultCallback = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            resultCallback.putExtra("EXTRA_SHARE_ID", shareId);
            // The broadcast carries the share ID and the main target intent alongside whatever the
            // chooser fills in.
            resultCallback.putExtra("co.garlador.garlador.SharingManager.ORIGINAL_INTENT", targetIntent);
            // Mutable, so the chooser can fill in the chosen component; explicit, as Android 14 requires of a mutable one.
            resultCallback.setPackage(context.getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each share
            // overwrites the previous extras.
            PendingIntent pendingCallback = PendingIntent.getBroadcast(context, 0, resultCallback, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            IntentSender intentSender = pendingCallback.getIntentSender();
            chooserIntent = Intent.createChooser(targetIntent, shareConfig.getModalTitle(), intentSender);
        } else {
            chooserIntent = Intent.createChooser(targetIntent, shareConfig.getModalTitle());
        }
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, other);

        return chooserIntent;
    }

    /**
     * Asks the resolver for targets under the chosen behaviors, keeps those matching
     * allowedPackages, and builds for each an explicit send intent with a URI chosen from its
     * flags, plus its label and icon.
     */
    private List<LabeledIntent> resolveTargetIntents(@NonNull Recording recording, @NonNull String message, @NonNull String htmlMessage, @Nullable File fallbackImage, @Nullable String[] allowedPackages, @Nullable Bundle bundle, @NonNull SharingStrategy strategy) {
        Map<String, Integer> behaviors = getBehaviors(strategy, recording);
        // Same test as in getBehaviors: the recording must want MP4 and the device must support
        // it.
        boolean isGifChannels = recording.wantsMp4() && MediaType.MP4.isSupported(context);
        List<ShareTarget> targetResolveInfos = targetResolver.resolveTargets(isGifChannels, behaviors);
        List<LabeledIntent> targetIntents = new ArrayList<LabeledIntent>(targetResolveInfos.size());
        Debugger.recordInt("activities", targetResolveInfos.size());

        String recordingId = recording.getId();
        String mediaId = recording.getMediaId();
        Uri pngContentUri = toContentUri(MediaType.PNG.fileFor(context, recordingId, mediaId));
        Uri gifContentUri = toContentUri(MediaType.GIF.fileFor(context, recordingId, mediaId));
        // No MP4 URI on devices without MP4 support, so chooseUri cannot pick it there.
        Uri mp4ContentUri = MediaType.MP4.isSupported(context) ? toContentUri(MediaType.MP4.fileFor(context, recordingId, mediaId)) : null;
        Uri fallbackImageUri = toContentUri(fallbackImage);

        for (ShareTarget info : targetResolveInfos) {

            String pkg = info.packageName();
            // Null allowedPackages admits every target.
            if (!matchesFilter(allowedPackages, pkg)) {
                continue;
            }

            int shareTargetFlags = info.flags();
            Uri contentUri = chooseUri(shareTargetFlags, fallbackImageUri, recording, pngContentUri, gifContentUri, mp4ContentUri);
            Intent shareIntent = buildSendIntent(contentUri, message, htmlMessage, bundle, pkg);
            shareIntent.setComponent(new ComponentName(pkg, info.activityName()));
            // Flag bit 1 asks for the target to be started in a new task
            if ((shareTargetFlags & 1) != 0) {
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            targetIntents.add(new LabeledIntent(shareIntent, pkg, info.label(), info.icon()));
        }

        // If no intents were found when filtering by package, retry resolving targets without the filter.
        if (allowedPackages != null) {
            if (targetIntents.isEmpty()) {
                Debugger.trace("Unable to get targeted intents, defaulting to regular share");
                // The retry passes null for allowedPackages, so it recurses at most once.
                return resolveTargetIntents(recording, message, htmlMessage, fallbackImage, null, bundle, strategy);
            } else {
                // Identity comparison, so only calls through shareToMail and shareToMessaging are
                // tagged; another array with the same contents is not.
                if (allowedPackages == mailPackages) {
                    Debugger.recordString("targetChannel", "mail");
                } else if (allowedPackages == messagingPackages) {
                    Debugger.recordString("targetChannel", "messages");
                }
            }
        }
        return targetIntents;
    }

    /**
     * Picks one of four maps from the strategy and the MP4 test: LINK with a recording wanting MP4
     * on a supporting device gives the link-gif map, any other strategy without MP4 gives
     * media-image.
     */
    @NonNull
    private Map<String, Integer> getBehaviors(@NonNull SharingStrategy strategy, @NonNull Recording recording) {

        boolean isGifChannels = recording.wantsMp4() && MediaType.MP4.isSupported(context);
        synchronized (behaviorLock) {
            if (strategy == SharingStrategy.LINK) {
                if (isGifChannels) {
                    Debugger.recordString("behavior", "link-gif");
                    return linkGifBehaviors();
                } else {
                    Debugger.recordString("behavior", "link-image");
                    return linkImageBehaviors();
                }
            } else {
                if (isGifChannels) {
                    Debugger.recordString("behavior", "media-gif");
                    return mediaGifBehaviors();
                } else {
                    Debugger.recordString("behavior", "media-image");
                    return mediaImageBehaviors();
                }
            }

        }
    }

    /**
     * An empty override counts as missing, so a server map with no entries cannot empty the
     * behavior set.
     */
    @NonNull
    private Map<String, Integer> chooseBehaviors(@Nullable Map<String, Integer> override, @NonNull Map<String, Integer> defaultBehaviors) {
        if (override == null || override.isEmpty()) {
            Debugger.recordBoolean("localStrategy", true);
            return defaultBehaviors;
        } else {
            return override;
        }
    }

    /**
     * Substring match: "com.example.messaging" passes the messaging list because it contains
     * "messaging".
     */
    private static boolean matchesFilter(@Nullable String[] allowedPackages, @NonNull String pkg) {
        if (allowedPackages == null) {
            return true;
        }
        for (String allowed : allowedPackages) {
            if (pkg.contains(allowed)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks the target's flag bits in a fixed order; the first rule that applies decides. A null
     * result makes buildSendIntent send text only.
     */
    private static Uri chooseUri(int shareTargetFlags, @Nullable Uri fallbackImage, @NonNull Recording recording, @Nullable Uri pngUri, @Nullable Uri gifUri, @Nullable Uri mp4Uri) {
        boolean hasVideo = recording.hasMedia();

        // Bit 4 with a fallback image wins before any other rule, even for recordings that have
        // media.
        if (fallbackImage != null && (shareTargetFlags & 4) != 0) {
            return fallbackImage;
        }

        // No media without a recording, or when the target's flags rule it out
        if (!hasVideo || (shareTargetFlags & 2) != 0) {
            return null;
        }

        // Single-encoder recordings give the PNG to bit-4 targets; without bit 4 they continue to
        // the checks below.
        if (recording.isSingleEncoder()) {
            if ((shareTargetFlags & 4) != 0) {
                return pngUri;
            }
        }

        if (gifUri != null && (shareTargetFlags & 4) != 0) {
            return gifUri;
        }

        // With flags 8 and media, not single encoder, the MP4 URI is chosen when it exists; flags
        // 0 fall through to the GIF.
        if (mp4Uri != null && (shareTargetFlags & 8) != 0) {
            return mp4Uri;
        }

        // Default to the GIF
        return gifUri;
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void encodeWith(@NonNull MediaEncoder encoder, @NonNull Recording recording, @NonNull ImmutableShareConfig shareConfig, @NonNull Share share, @Nullable CyclicBarrier cyclicBarrier) {
        encoder.encode(context, recording, shareConfig, share, uploader, cyclicBarrier);
    }

    /**
     * Null in gives null out; a missing provider for the authority is caught as a
     * NullPointerException and also yields null, so targets fall back to text.
     */
    @Nullable
    Uri toContentUri(@Nullable File file) {
        if (file == null) {
            return null;
        }

        String authority = getFileProviderAuthority();
        Uri contentUri = null;
        try {
            contentUri = GarladorFileProvider.getUriForFile(context, authority, file);
        } catch (NullPointerException e) {
            Debugger.trace("Application is misconfigured, there's no file provider declared with the expected authority '%s'. If using Unity, make sure the AndroidManifest.xml is updated by clicking \"Save changes\" in the Garlador configuration.", authority);
            Debugger.recordString("error", "missing-authority");
        }
        return contentUri;
    }

    /**
     * A null URI gives a text/plain intent; otherwise the MIME type comes from the content
     * resolver and read access is granted both through the intent flag and directly to the
     * package.
     */
    @NonNull
    private Intent buildSendIntent(@Nullable Uri uri, String message, String htmlMessage, @Nullable Bundle bundle, @Nullable String pkg) {
        Intent sendIntent = new Intent();
        // Null becomes "" so the equals check below and the permission grant still run for the
        // untargeted chooser intent.
        if (pkg == null) {
            pkg = "";
        }
        sendIntent.setAction(Intent.ACTION_SEND);
        if (uri == null) {
            sendIntent.setType("text/plain");
        } else {
            sendIntent.setType(context.getContentResolver().getType(uri));
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // For this one package the message goes into the subject and the text carries fixed tags
        // plus the app label.
        if (pkg.equals("com.google.android.youtube")) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, message);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "gaming, mobile, android, " + UrlUtils.getAppLabel(context));

        }
        else
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlMessage);

        // Caller extras are added last, so they replace any same-named extra set above.
        if (bundle != null) {
            sendIntent.putExtras(bundle);
        }
        return sendIntent;
    }

    /**
     * Null is ignored.
     */
    void saveShare(@Nullable Share share){
        if(share != null){
            upsertShare(share);
        }
    }

    /**
     * @return List of shares matching the passed in filter
     */
    List<Share> getShares(@Nullable final Garlador.ShareCallback callback, @Nullable Garlador.ShareFilter filter) {
        // Only submitted shares with a user ID are offered to the filter; the stored versions are
        // returned at once while a refresh of the same list runs through the uploader.
        List<Share> shares = loadShares();
        List<Share> valid = new ArrayList<Share>();

        if (filter == null) {
            filter = new DefaultShareFilter(this);
        }

        for (Share share : shares) {
            if (share.isSubmitted() && share.getReferralCode().hasUserId()) {
                boolean include;
                try {
                    include = filter.accept(share);
                } catch (RuntimeException e) {
                    // A RuntimeException from the caller's filter leaves this method wrapped in
                    // WrappedException.
                    throw new WrappedException(e);
                }
                if (include) {
                    valid.add(share);
                }
            }
        }

        // No refresh request is made when nothing matched, so the callback is not used in that
        // case.
        if (!valid.isEmpty()) {
            refreshShares(valid, callback);
        }
        return valid;
    }

    /**
     * ShareCallbackForwarder receives the updated shares and passes them on to the caller's
     * callback.
     */
    private void refreshShares(@NonNull List<Share> shares, @Nullable Garlador.ShareCallback callback) {
        uploader.updateShares(shares, new ShareCallbackForwarder(this, callback));
    }

    /**
     * Shares the filter accepts are dropped; the store is rewritten even when none match.
     */
    void removeShares(Garlador.ShareFilter shareFilter) {
        List<Share> shares = loadShares();
        List<Share> updated = new ArrayList<Share>();

        for (Share share : shares) {
            if (!shareFilter.accept(share)) {
                updated.add(share);
            }
        }
        saveShares(updated);
    }

    @Override
    public void onSharesUpdated(List<Share> shares) {
        submitShares(shares);
    }

    @Override
    public void onMediaReady(File file, Share share) {
        moveMediaFile(file, share);
    }

    @Override
    public void onShareChannelSelected(@NonNull String packageName, @NonNull String activityName) {
        // The channel is kept on this instance for getChannel before the report is built.
        String channel = ShareTarget.channelOf(packageName, activityName);
        setChannel(channel);
        VersionReporter report = new VersionReporter("share-channel-selected", tokenSource.getToken());
        report.payload.channel = channel;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            // A package that cannot be found leaves appVersion unset in the report rather than
            // failing it.
            report.payload.appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Don't include the app version in this case.
        }
        // The report is sent before the resolver records the channel.
        renderController.report(report);
        targetResolver.recordChannel(packageName, activityName);
    }
}
