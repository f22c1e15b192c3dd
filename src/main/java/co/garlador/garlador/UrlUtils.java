/*
 * Static helpers shared across the library for deep-link parsing, on-disk layout, recording
 * cleanup, UTF-8 I/O, hashing and handler setup. Recording data lives under getGarladorDir in one
 * directory per recording id, named by the MD5 of that id, and each such directory holds a
 * recordingState.json that deleteCompletedRecordings reads to decide whether to remove the whole
 * tree. parseDeepLink sends http(s) hooks through matchPathSegments and other schemes through
 * getMediaPathSegments, then rebuilds a path with query and fragment but without the _m parameter.
 * Handlers made by newHandlerThread pass their uncaught exceptions to one shared
 * ExceptionForwarder.
 */
package co.garlador.garlador;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.AnyRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UrlUtils {

    // Validates the _m query parameter of a deep link
    private static final Pattern idPattern = Pattern.compile("[a-zA-Z0-9-_]{8}");
    /**
     * Matches a string made only of an optional utm_source and an optional utm_medium parameter,
     * in that order, joined by at most one &; the empty string also matches. For example
     * "utm_source=a&utm_medium=b" matches, while "utm_medium=b&utm_source=a" does not.
     */
    private static final Pattern utmPattern = Pattern.compile("^(utm_source=[^&]*)?&?(utm_medium=[^&]*)?$");
    /**
     * The TypeToken subclass captures the full generic type, so Gson can be given HashMap<String,
     * Object> as the target when reading a state file.
     */
    private static final Type hashMapType = new TypeToken<HashMap<String, Object>>() {}.getType();
    /**
     * One forwarder instance is shared by every thread that newHandlerThread starts.
     */
    private static final Thread.UncaughtExceptionHandler uncaughtHandler = new ExceptionForwarder();

    static boolean isValidReferrer(String referrer) {
        // The whole referrer must match utmPattern to be rejected, so "utm_source=x" is invalid
        // while "utm_source=x&gclid=y" is valid because the extra parameter breaks the match; null
        // and empty referrers are invalid too.
        return referrer != null && !referrer.isEmpty() && !utmPattern.matcher(referrer).matches();
    }

    public static String nowTimestamp() {
        return formatDate(currentDate());
    }

    /**
     * Hashes the UTF-8 bytes of input; BigInteger with signum 1 reads the digest as a positive
     * number, and %032X left-pads with zeros, so the result has 32 uppercase hex digits even when
     * the digest starts with zero bytes.
     */
    public static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(toUtf8Bytes(input));
            BigInteger number = new BigInteger(1, messageDigest);
            return String.format("%032X", number);
        } catch (NoSuchAlgorithmException e) {
            return "0xdeafbeef THIS CANT HAPPEN BUT JAVA SUCKS!";
        }
    }

    /**
     * The thread is named "Garlador" plus prefix and started before getLooper, which waits until
     * the thread's Looper exists; the returned Handler posts onto that thread, which keeps looping
     * until its Looper is quit.
     */
    @NonNull
    public static Handler newHandlerThread(@NonNull String prefix) {
        HandlerThread handlerThread = new HandlerThread("Garlador" + prefix);
        handlerThread.start();
        // Installed on the looper thread so exceptions thrown by posted work reach
        // ExceptionForwarder rather than the thread's default handling.
        handlerThread.getLooper().getThread().setUncaughtExceptionHandler(uncaughtHandler);
        return new Handler(handlerThread.getLooper());
    }

    /**
     * Truncates toward zero, then rounds up to the next multiple of 16 for non-negative values:
     * 33.9 becomes 33, and 33 % 16 = 1 gives 33 + 16 - 1 = 48; 32.0 stays 32 and 0.5 becomes 0.
     */
    static int roundUpTo16(double value) {
        int number = (int) value;
        if (number % 16 != 0) {
            number = number + 16 - number % 16;
        }
        return number;
    }

    /**
     * Returns "" for a null or empty iterable; the glue goes only between parts, so ["a", "b",
     * "c"] with ", " gives "a, b, c", and a null element is appended as the text "null".
     */
    @NonNull
    public static String join(@Nullable Iterable<String> strings, @NonNull String glue) {
        if (strings == null) {
            return "";
        }

        // Starts empty so the first part gets no leading glue; from then on every part is preceded
        // by glue.
        String glueActual = "";
        StringBuilder sb = new StringBuilder();

        for (String part : strings) {
            sb.append(glueActual);
            sb.append(part);

            glueActual = glue;
        }

        return sb.toString();
    }

    @Nullable
    static ParsedDeepLink parseDeepLink(@NonNull Uri deepLinkUri, @NonNull Uri hook) {
        // Opaque URIs have no path to match
        if (hook.isOpaque())
            return null;

        // Only http and https, compared case-insensitively, go through host and prefix matching;
        // every other scheme, including a missing one, goes through the _m check.
        String scheme = hook.getScheme();

        List<String> pathSegments;

        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            pathSegments = matchPathSegments(deepLinkUri, hook);
        } else {
            // Custom-scheme links are accepted when they carry a valid _m parameter
            pathSegments = getMediaPathSegments(deepLinkUri, hook);
        }
        // Null from either matcher means the hook is not a deep link for this root.
        if (pathSegments == null)
            return null;

        StringBuilder path = new StringBuilder();
        // No segments left after the root prefix means the hook points at the root itself,
        // rendered as "/"; otherwise rebuilding from segments drops any trailing slash, so it is
        // restored from the hook's own path.
        if (pathSegments.isEmpty()) {
            path.append("/");
        } else {
            for (String segment : pathSegments) {
                // append slash before segments
                path.append("/");
                path.append(segment);
            }
            // Keep a trailing slash
            if (hook.getPath().endsWith("/"))
                path.append("/");
        }

        // Append query parameters
        String query = hook.getQuery();
        // The full query, _m included, is appended here; _m is stripped from the finished string
        // afterwards.
        if (query != null) {
            path.append("?").append(query);
        }

        String fragment = hook.getFragment();
        // Append fragment
        if (fragment != null) {
            path.append("#").append(fragment);
        }

        // Remove the _m parameter
        String normalizedPath = path.toString()
                .replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "")
                .replaceFirst("^([^?]*)&", "$1?"); // turn the first & into ? if no ? precedes it

        // Read from the hook again, so the value is returned for http(s) hooks as well, and is
        // null when the hook has no _m parameter.
        String mgc = hook.getQueryParameter("_m");

        return new ParsedDeepLink(normalizedPath, mgc);
    }

    /**
     * Accepts a custom-scheme hook only when its _m parameter contains a run of eight id
     * characters; find() rather than matches() means longer values such as "xx-abcd1234-yy" pass,
     * while "abc" fails.
     */
    @Nullable
    private static List<String> getMediaPathSegments(@NonNull Uri deepLinkUri, @NonNull Uri hook) {
        String mediaId = hook.getQueryParameter("_m");
        if (mediaId == null)
            return null;

        // Requires an 8-character id somewhere in the _m parameter
        Matcher matcher = idPattern.matcher(mediaId);
        if (!matcher.find())
            return null;

        // The hook's full path is kept; no root prefix is stripped for these schemes.
        return hook.getPathSegments();
    }

    /**
     * Returns the hook's segments that follow the root link's segments, or null. The hook needs at
     * least as many segments as the root and a host equal to the root's or to mgcl.co, both
     * compared case-insensitively. Root /app with hook /app/item/5 gives [item, 5]; hook
     * /other/item stops the loop at index 0, short of the root's 1 segment, so null. A mgcl.co
     * hook under a root on another host skips the prefix check and drops only its first segment:
     * /abc/item gives [item].
     */
    @Nullable
    private static List<String> matchPathSegments(@NonNull Uri deepLinkUri, @NonNull Uri possibleUri) {
        List<String> deepLink = deepLinkUri.getPathSegments();
        // The size check below also keeps possibleLink.get(index) within range inside the matching
        // loop.
        List<String> possibleLink = possibleUri.getPathSegments();

        // Not a deeplink if it has less elements than root link
        if (possibleLink.size() < deepLink.size())
            return null;

        // Not a deeplink if it is not the same host as root or the mgcl.co host
        String host = possibleUri.getHost();
        if (host == null) {
            return null;
        } else if (!host.equalsIgnoreCase(deepLinkUri.getHost())) {
            if (!host.equalsIgnoreCase("mgcl.co"))
                return null;
        }

        // index ends as the count of leading segments equal to the root's, stopping at the first
        // mismatch.
        int index = 0;
        // Count the leading segments shared with the root link
        for (; index < deepLink.size(); index++) {
            if (!deepLink.get(index).equals(possibleLink.get(index))) {
                break;
            }
        }

        // Links on mgcl.co drop their first segment when the root link uses another host
        if (host.equalsIgnoreCase("mgcl.co") && !deepLinkUri.getHost().equalsIgnoreCase("mgcl.co")) {
            index = 1;
        } else if (index != deepLink.size()) {
            return null;
        }

        // subList returns a view backed by the hook's segment list rather than a copy.
        return possibleLink.subList(index, possibleLink.size());
    }

    /**
     * Builds <Garlador dir>/<md5 of recordingId>/[subDir/]<sanitized app label>[-temp]<extension>,
     * creating the recording directory and subDir when missing. The extension is appended as
     * given, so it must carry its dot: ".mp4" with tempFile true gives "My App-temp.mp4". A failed
     * subDir creation is only traced, and the returned path may then lie in a missing directory.
     */
    @NonNull
    static File getRecordingMediaFile(Context context, String recordingId, @Nullable String subDir, String extension, boolean tempFile) {
        File dirFile = UrlUtils.getSubDir(context, recordingId);
        if (subDir != null) {
            dirFile = new File(dirFile, subDir);
            if (!dirFile.exists() && !dirFile.mkdirs()) {
                Debugger.trace("Unable to create recording media directory.");
            }
        }
        String base = UrlUtils.sanitizeFileName(UrlUtils.getAppLabel(context));
        String tmp = tempFile ? "-temp" : "";

        return new File(dirFile, base + tmp + extension);
    }

    /**
     * Null is a no-op; an IOException from close is logged and swallowed, while other exceptions
     * still propagate, so it can sit in finally blocks without replacing the method's result.
     */
    static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Debugger.debug("An exception occurred while closing: %s", Debugger.stackTraceOf(e));
        }
    }

    /**
     * Uses the label string resource when labelRes is set, otherwise nonLocalizedLabel; a missing
     * resource makes getString throw a RuntimeException, which also yields "Garlador".
     */
    public static String getAppLabel(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // labelRes 0 means there is no string resource; a null nonLocalizedLabel throws
            // NullPointerException, which the catch turns into "Garlador".
            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        } catch (RuntimeException e) {
            return "Garlador";
        }
    }

    /**
     * NFD splits accented letters into a base letter and a combining mark, so dropping non-ASCII
     * keeps the base letter. ": " becomes " - " before the disallowed-character pass, which would
     * otherwise turn the colon into "-". Each run of characters other than letters, digits, "-",
     * "_", ".", ",", space and "&" becomes one "-", then leading and trailing whitespace and
     * dashes are trimmed. Example: "Café: Día" gives "Cafe - Dia", and "Tom's / App!" gives "Toms
     * - App-" and then "Toms - App".
     */
    public static String sanitizeFileName(String input) {
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFD);
        String standardName = normalized
                .replaceAll("[^\\p{ASCII}]", "")
                .replaceAll(": ", " - ")
                .replaceAll("'", "")
                .replaceAll("[^a-zA-Z0-9-_., &]+", "-")
                .replaceAll("(^[\\s-]+|[\\s-]+$)", "");

        // An input with nothing left after sanitizing falls back to "Garlador".
        return standardName.length() > 0 ? standardName : "Garlador";
    }

    /**
     * Each character is drawn uniformly with SecureRandom from the 64-symbol alphabet of digits,
     * letters, "-" and "_", so each carries 6 bits; len 0 gives "" and a negative len throws
     * NegativeArraySizeException.
     */
    public static String randomString(int len) {
        final String AB = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";

        SecureRandom rnd = new SecureRandom();
        char[] c = new char[len];
        for (int i = 0; i < len; i++)
            c[i] = AB.charAt(rnd.nextInt(AB.length()));

        return new String(c);
    }

    /**
     * Creates the recording's directory through getSubDir as a side effect, while
     * recordingStateFile only builds the path.
     */
    public static File getRecordingStateFile(Context context, String recordingId) {
        return recordingStateFile(getSubDir(context, recordingId));
    }

    public static File recordingStateFile(File recordingDir) {
        return new File(recordingDir, "recordingState.json");
    }

    /**
     * Sums the lengths of regular files at any depth. listFiles returns null for a non-directory
     * or on an I/O error, which counts as 0, so passing a plain file returns 0 rather than its
     * length.
     */
    static long directorySize(File interestedLocation) {
        File[] childFiles = interestedLocation.listFiles();
        if (childFiles == null)
            return 0;

        long total = 0;
        for (File f : childFiles) {
            total += f.isFile() ? f.length() : directorySize(f);
        }
        return total;
    }

    /**
     * Sorts the given list in place with FileAgeComparator and returns that same list.
     */
    static List<File> sortByDate(List<File> list, boolean newestFirst) {
        Collections.sort(list, new FileAgeComparator(newestFirst));
        return list;
    }

    /**
     * Records how many files and directories were removed under "deleteCount"; the value is -1
     * when the top directory itself could not be listed.
     */
    public static void deleteTree(File directory) {
        Debugger.recordInt("deleteCount", deleteRecursively(directory));
    }

    /**
     * Deletes children depth-first so each directory is empty before its own delete. The count
     * includes this entry when its delete succeeds; a child directory that cannot be listed adds 0
     * and normally stays, so its parent's delete then fails as well. Example: a directory holding
     * two deletable files returns 3.
     */
    private static int deleteRecursively(File file) {
        int count = 0;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                return -1;
            }
            for (File child : children) {
                int childResult = deleteRecursively(child);
                // If we fail to delete, forget about that.
                count += childResult < 0 ? 0 : childResult;
            }
        }
        return count + (file.delete() ? 1 : 0);
    }

    /**
     * Removes each recording directory accepted by RecordingDirFilter once its recordingState.json
     * has a "dateFinished" key or parses to null. A missing state file or unparsable JSON leaves
     * the directory in place and is only logged, so one bad recording does not stop the loop. The
     * JsonReader is closed in finally on every path, including the continue taken for unfinished
     * recordings.
     */
    public static void deleteCompletedRecordings(Context context) {
        File[] recordingDirs = getGarladorDir(context).listFiles(new RecordingDirFilter());
        if (recordingDirs == null || recordingDirs.length == 0) {
            return;
        }
        final Gson deserializer = new Gson();
        for (File recordingDir : recordingDirs) {
            File stateFile = recordingStateFile(recordingDir);
            JsonReader in = null;
            try {
                in = new JsonReader(openUtf8Reader(stateFile));
                @SuppressWarnings("unchecked")
                HashMap<String, Object> state =
                        deserializer.fromJson(in, hashMapType);
                if (state != null && !state.containsKey("dateFinished"))
                    continue;
                deleteTree(recordingDir);
            } catch (FileNotFoundException e) {
                Debugger.debug("Skipping deletion of %s due to missing state file",
                        recordingDir.getPath());
            } catch (JsonParseException e) {
                Debugger.debug("Failed to delete completed recording in %s: %s",
                        recordingDir.getPath(),
                        Debugger.stackTraceOf(e));
            } finally {
                closeQuietly(in);
            }
        }
    }

    /**
     * Returns the extension with its dot, e.g. ".gif" for "clip.gif"; a name without a dot makes
     * lastIndexOf return -1 and substring throw StringIndexOutOfBoundsException.
     */
    static String getExtension(File sourceFile) {
        return sourceFile.getName().substring(sourceFile.getName().lastIndexOf("."));
    }

    // Builds the base share URI, honouring a custom host and path from resources
    static Uri buildBaseUri(String domain, Resources res) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");

        String customHost = null;
        try {
            customHost = res.getString(R.string.garlador_base_url_host);
        } catch (NoClassDefFoundError ignored) {
        }
        if (customHost == null || customHost.isEmpty()) {
            customHost = "mgcl.co";
        }
        builder.authority(customHost);

        String basePath = domain;

        if (!"mgcl.co".equalsIgnoreCase(customHost)) {
            try {
                basePath = res.getString(R.string.garlador_base_url_path);
            } catch (NoClassDefFoundError ignored) {
            }
        }
        builder.path(basePath);
        return builder.build();
    }


    public static Date currentDate() {
        return new Date(Clock.currentTimeWithOffset());
    }

    /**
     * Null passes through as null; a new DateFormatter is built on each call.
     */
    @Nullable
    public static String formatDate(@Nullable Date date) {
        if (date == null) {
            return null;
        }
        return new DateFormatter().format(date);
    }

    /**
     * Opens the file for writing as UTF-8, truncating existing content; KITKAT and later use the
     * StandardCharsets constant, while older API levels look the charset up by name and rethrow
     * the checked UnsupportedEncodingException unchecked.
     */
    @NonNull
    public static OutputStreamWriter openUtf8Writer(@NonNull File file) throws FileNotFoundException {
        OutputStream out = new FileOutputStream(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return new OutputStreamWriter(out, StandardCharsets.UTF_8);

        try {
            return new OutputStreamWriter(out, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid JVM", e);
        }
    }

    /**
     * Same charset handling as openUtf8Writer; a missing or unreadable file throws
     * FileNotFoundException, which deleteCompletedRecordings treats as a reason to skip that
     * directory.
     */
    @NonNull
    public static InputStreamReader openUtf8Reader(@NonNull File file) throws FileNotFoundException {
        InputStream in = new FileInputStream(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return new InputStreamReader(in, StandardCharsets.UTF_8);

        try {
            return new InputStreamReader(in, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid JVM", e);
        }
    }

    /**
     * Each call tries to create the directory; the mkdirs result is ignored, so the returned File
     * may not exist. getRetryDir and getUploadDir follow the same pattern.
     */
    public static File getGarladorDir(Context context) {
        File garladorDir = new File(context.getFilesDir(), "Garlador");
        garladorDir.mkdirs();
        return garladorDir;
    }

    public static File getRetryDir(Context context) {
        File garladorDir = new File(context.getFilesDir(), "Garlador-Retry");
        garladorDir.mkdirs();
        return garladorDir;
    }

    public static File getUploadDir(Context context) {
        File garladorDir = new File(context.getFilesDir(), "Garlador-Upload");
        garladorDir.mkdirs();

        return garladorDir;
    }

    /**
     * The path is <Garlador dir>/<sanitized app label> plus ".ext" when extension is non-null,
     * e.g. "My App.png"; the name depends only on label and extension, so later writes overwrite
     * earlier ones.
     */
    @NonNull
    private static File buildAppFile(Context context, @Nullable String extension) {
        String appName = sanitizeFileName(getAppLabel(context));
        String suffix = extension != null ? "." + extension : "";

        return new File(getGarladorDir(context), appName + suffix);
    }

    public static File getSubDir(Context context, String recordingId) {
        return getOrCreateSubDir(context, recordingId, true);
    }

    public static File getSubDirWithoutCreate(Context context, String recordingId) {
        return getOrCreateSubDir(context, recordingId, false);
    }


    /**
     * With createIfNotExisting false only the recording directory is left uncreated;
     * getGarladorDir still creates the parent.
     */
    private static File getOrCreateSubDir(Context context, String recordingId, boolean createIfNotExisting) {
        File garladorDir = getGarladorDir(context);
        // Hashing gives a 32-hex-digit directory name whatever characters recordingId holds, and
        // the same recordingId always maps to the same directory.
        File subdir = new File(garladorDir, md5(recordingId));
        if (createIfNotExisting) {
            //noinspection ResultOfMethodCallIgnored
            subdir.mkdirs();
        }

        return subdir;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so callbacks posted through it run on
     * the thread that created it.
     */
    @Nullable
    static Handler createLooperHandler(String subject) {
        Handler handler;
        // Threads without a Looper cannot create a Handler; callers then get null.
        try {
            handler = new Handler();
        } catch (RuntimeException e) {
            Debugger.trace("Your %s callbacks won't be called on the same thread that they were set " +
                    "on. Use a HandlerThread if you need your callbacks to be called on the same " +
                    "thread.", subject);
            handler = null;
        }
        return handler;
    }

    @NonNull
    public static byte[] toUtf8Bytes(@NonNull String string) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return string.getBytes(StandardCharsets.UTF_8);

        try {
            return string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid JVM", e);
        }
    }

    public static String getResourceUri(
            @AnyRes int resourceId,
            Context context) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getPackageName() + File.separator + resourceId;
    }

    /**
     * Decodes the stream and writes it as PNG to the shared file from getPngCacheFile, replacing
     * any earlier copy. Returns null when decoding fails or opening the output file throws; the
     * quality argument 0 is ignored for lossless PNG. The input stream is not closed here, so
     * callers close it.
     */
    public static File saveBitmapAsPng(@NonNull InputStream stream, @NonNull Context context) {
        File pngFile = getPngCacheFile(context);
        Bitmap bmp = BitmapFactory.decodeStream(stream);
        if (bmp == null) {
            Debugger.recordString("error", "Unable to decode bitmap stream");
            return null;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(pngFile);
            //noinspection ResultOfMethodCallIgnored
            bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
            return pngFile;
        } catch (IOException e) {
            Debugger.logError(e);
        } finally {
            UrlUtils.closeQuietly(out);
        }

        return null;
    }

    /**
     * Runs the runnable synchronously on the calling thread when HandlerHolder.looperHandler holds
     * no handler; otherwise queues it on that handler's thread and returns at once.
     */
    static void postOrRun(@NonNull HandlerHolder handlerHolder, @NonNull Runnable runnable) {
        Handler handler = HandlerHolder.looperHandler.get();
        if (handler == null) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Copies in buffer-sized chunks until read returns -1, then flushes. Both streams are closed
     * in every case, so the caller must not reuse in. On an IOException the error is logged and
     * null returned, and any partly written file is left on disk.
     */
    public static File copyStreamToFile(@NonNull InputStream in, @NonNull File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[8096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();

            return file;
        } catch (IOException e) {
            Debugger.logError(e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }

        return null;
    }

    // Copies a non-empty file into the upload directory under a timestamped name
    public static File copyGifToUpload(@NonNull Context context, @NonNull File gifFile) {
        if (!gifFile.exists() || gifFile.length() == 0) {
            Debugger.traceMessage("Refusing to copy non-existent or empty file");
            return null;
        }
        File uploadDir = UrlUtils.getUploadDir(context);
        // getUploadDir has already tried mkdirs, so this only detects that creation failed.
        if (!uploadDir.exists()) {
            Debugger.traceMessage("Unable to create upload directory for GIFs");
            return null;
        }

        FileInputStream fis;
        try {
            fis = new FileInputStream(gifFile);
        } catch (FileNotFoundException e) {
            Debugger.debug("A FileNotFoundException occurred: %s", Debugger.stackTraceOf(e));
            return null;
        }

        String extension = UrlUtils.getExtension(gifFile);
        String fullFileName = gifFile.getName();
        // The millisecond timestamp goes before the extension, so "clip.gif" becomes
        // "clip-<millis>.gif" and repeated copies normally get distinct names.
        String copyFileName = fullFileName.replace(extension, "-" + System.currentTimeMillis() + extension);
        File copy = new File(uploadDir, copyFileName);
        // copyStreamToFile closes fis on every path.
        File copiedGifFile = copyStreamToFile(fis, copy);

        // Equal lengths confirm the copy is complete; a short copy returns null but stays in the
        // upload directory.
        if (copiedGifFile != null && copiedGifFile.length() == gifFile.length()) {
            return copiedGifFile;
        }

        return null;
    }

    /**
     * A non-zero drawable resource id takes precedence over the asset name; with neither set the
     * result is null.
     */
    @Nullable
    public static File getFallbackImageFile(@NonNull Context context, @NonNull ImmutableShareConfig config) {
        int imageResourceID = config.getFallbackImage();
        String imageAssetName = config.getFallbackImageAsset();
        if (imageResourceID != 0) {
            return copyDrawableToFile(context, imageResourceID);
        } else if (imageAssetName != null) {
            return copyAssetToFile(context, imageAssetName);
        }
        return null;
    }

    /**
     * Reads the drawable through its android.resource URI and re-encodes it, so the saved file is
     * PNG whatever the drawable's format; the stream is closed here because saveBitmapAsPng leaves
     * it open.
     */
    private static File copyDrawableToFile(Context context, @DrawableRes int resId) {
        String resourceUri = UrlUtils.getResourceUri(resId, context);
        Uri bmpUri = Uri.parse(resourceUri);

        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(bmpUri);
            if (in == null) {
                throw new IOException("Unable to open input stream for drawable");
            }
            return saveBitmapAsPng(in, context);
        } catch (IOException e) {
            Debugger.trace("Failed to get shareable copy of fallback image, got %s (traceback: %s)", e.getMessage(), Debugger.stackTraceOf(e));
        } finally {
            closeQuietly(in);
        }

        return null;
    }

    /**
     * Returns the text after the last dot, without the dot, or null when there is no dot, the dot
     * ends the string, or the dot sits in a directory name. Examples: "img/logo.png" gives "png",
     * "logo." gives null, and "dir.v2/logo" gives null since the dot at 3 precedes the slash at 6.
     */
    @Nullable
    static String parseExtension(@NonNull String sourcePath) {
        int extensionIndex = sourcePath.lastIndexOf(".");
        if (extensionIndex == -1 || extensionIndex == sourcePath.length() - 1) {
            return null;
        }

        if (extensionIndex < sourcePath.lastIndexOf("/")) {
            return null;
        }

        return sourcePath.substring(extensionIndex + 1);
    }

    private static File getPngCacheFile(Context context) {
        return buildAppFile(context, "png");
    }

    /**
     * Copies the asset byte for byte to a file named after the app label with the asset's own
     * extension, e.g. "images/fallback.jpg" becomes "<label>.jpg"; an asset without an extension
     * gives a name with no suffix.
     */
    private static File copyAssetToFile(Context context, String imageAssetName) {
        InputStream in = null;
        try {
            AssetManager assetManager = context.getAssets();

            in = assetManager.open(imageAssetName);
            File imageFile = buildAppFile(context, parseExtension(imageAssetName));
            return copyStreamToFile(in, imageFile);
        } catch (IOException e) {
            Debugger.trace("Failed to get shareable copy of fallback image, got %s (traceback: %s)", e.getMessage(), Debugger.stackTraceOf(e));
        } finally {
            UrlUtils.closeQuietly(in);
        }

        return null;
    }

    /**
     * Returns true when the file is gone afterwards or never existed. From API 26
     * Files.deleteIfExists is used, which throws for a non-empty directory, logged and reported as
     * false; older levels use File.delete and report false only when an existing file is not
     * removed.
     */
    static boolean deleteFile(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Path filePath = Paths.get(file.getPath());
            try {
                Files.deleteIfExists(filePath);
                return true;
            } catch (IOException e) {
                Debugger.debug("Unable to delete file: %s\n%s\n%s", file.getAbsolutePath(), e.getMessage(), Debugger.stackTraceOf(e));
                return false;
            }
        } else {
            if (file.exists() && !file.delete()) {
                Debugger.debug("Unable to delete file: %s", file.getAbsolutePath());
                return false;
            }

            return true;
        }
    }
}
