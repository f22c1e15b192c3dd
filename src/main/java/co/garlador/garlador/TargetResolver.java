package co.garlador.garlador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the activities that take a share, flags each by the share behaviors, puts the channels chosen most recently
 * first, and remembers the chosen channels.
 */
class TargetResolver {
    private final Context context;
    private final SharedPreferences channels;

    TargetResolver(@NonNull Context context) {
        this.context = context;
        this.channels = context.getSharedPreferences("garlador-channels", Context.MODE_PRIVATE);
    }

    /**
     * @param gif       whether the share can carry a video, so video targets are looked up too
     * @param behaviors ShareTarget flags by package; "*" gives the flags of the packages not named
     */
    @NonNull
    List<ShareTarget> resolveTargets(boolean gif, @NonNull Map<String, Integer> behaviors) {
        PackageManager pm = context.getPackageManager();
        // text/plain is queried first, so a target taking several types keeps the position it has
        // among text targets.
        String[] types = gif ? new String[]{"text/plain", "image/*", "video/*"} : new String[]{"text/plain", "image/*"};
        Map<String, ShareTarget> targets = new LinkedHashMap<String, ShareTarget>();
        for (String type : types) {
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_SEND).setType(type), 0)) {
                String pkg = info.activityInfo.packageName;
                String activity = info.activityInfo.name;
                String channel = ShareTarget.channelOf(pkg, activity);
                // An activity found for several types is kept once, at its first position.
                if (targets.containsKey(channel)) {
                    continue;
                }
                // containsKey decides, so a package listed with a null value gets 0, not the "*"
                // flags; with {"*": 4} an unlisted package gets 4.
                Integer flags = behaviors.containsKey(pkg) ? behaviors.get(pkg) : behaviors.get("*");
                targets.put(channel, new ShareTarget(pkg, activity, flags == null ? 0 : flags, info.loadLabel(pm), info.getIconResource()));
            }
        }

        List<ShareTarget> out = new ArrayList<ShareTarget>(targets.values());
        // Stable sort: targets never chosen keep the package manager's order after the chosen ones.
        Collections.sort(out, new Comparator<ShareTarget>() {
            @Override
            public int compare(ShareTarget a, ShareTarget b) {
                // Reads the preferences on every comparison, so each target's time is read several
                // times during the sort.
                long chosenA = channels.getLong(ShareTarget.channelOf(a.packageName(), a.activityName()), 0);
                long chosenB = channels.getLong(ShareTarget.channelOf(b.packageName(), b.activityName()), 0);
                // Newer choice times sort first; a channel never chosen reads 0 and sorts last.
                return chosenA == chosenB ? 0 : (chosenA > chosenB ? -1 : 1);
            }
        });
        return out;
    }

    void recordChannel(@NonNull String packageName, @NonNull String activityName) {
        // The time of choice is stored so the most recent choices sort ahead.
        channels.edit().putLong(ShareTarget.channelOf(packageName, activityName), System.currentTimeMillis()).apply();
    }

    /**
     * Forgets the chosen channels of apps that are no longer installed.
     */
    void cleanup() {
        PackageManager pm = context.getPackageManager();
        SharedPreferences.Editor editor = channels.edit();
        // Removals go through the editor, not through the map from getAll, which must not be
        // modified.
        for (String channel : channels.getAll().keySet()) {
            try {
                // The package is the part of the key before the first '/'.
                pm.getPackageInfo(channel.substring(0, channel.indexOf('/')), 0);
            } catch (PackageManager.NameNotFoundException e) {
                editor.remove(channel);
            }
        }
        // One apply commits all removals together.
        editor.apply();
    }
}
