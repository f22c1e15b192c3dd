package co.garlador.garlador;

import androidx.annotation.NonNull;

/**
 * An activity that can receive a share, with the flags of its share behavior: 1 starts it in a new task, 2 sends no
 * media, 4 sends the image or GIF, 8 sends the MP4.
 */
final class ShareTarget {
    private final String packageName;
    private final String activityName;
    /**
     * The flags are bits and combine: 1|8 = 9 starts the target in a new task and sends the MP4.
     */
    private final int flags;
    private final CharSequence label;
    private final int icon;

    ShareTarget(@NonNull String packageName, @NonNull String activityName, int flags, CharSequence label, int icon) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.flags = flags;
        this.label = label;
        this.icon = icon;
    }

    /**
     * The channel name of a share target, as reported to the server.
     */
    @NonNull
    static String channelOf(@NonNull String packageName, @NonNull String activityName) {
        // Example: "com.example.app" and ".ShareActivity" give "com.example.app/.ShareActivity";
        // TargetResolver keys its preferences by this and takes the package as the part before the
        // first '/'.
        return packageName + "/" + activityName;
    }

    String packageName() {
        return packageName;
    }

    String activityName() {
        return activityName;
    }

    int flags() {
        return flags;
    }

    CharSequence label() {
        return label;
    }

    int icon() {
        return icon;
    }
}
