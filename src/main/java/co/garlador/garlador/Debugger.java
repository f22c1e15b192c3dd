package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Instrumentation and debugging utilities used by the SDK.
 */
class Debugger {
    static final Debugger INSTANCE = new Debugger();

    private static volatile boolean enabled = false;
    private static String packageName;
    @Nullable
    private static String installerPackageName;

    /** Object used for locking pendingData when swapping it out */
    private final Object pendingLock  = new Object();
    /** Debug data that could not be sent immediately (before the debugSink is initialized) */
    private Map<String, Object> pendingData;
    /** The sink to send the debug data to */
    private volatile DebugSink debugSink;

    private final BoundedBuffer<String> logTraceBuffer = new BoundedBuffer<>(50);
    private final BoundedBuffer<String> callTraceBuffer = new BoundedBuffer<>(50);
    private final BoundedBuffer<Instrumentation> instrumentations = new BoundedBuffer<>(50);

    /**
     * The rate at which debugging instrumentation should be done, specified as the 1/N probability.
     * So a rate of 100 corresponds to the probability of 1/100, i.e. 1% chance of instrumentation.
     */
    private volatile int instrumentationRate = 0;

    private volatile int hfInstrumentationRate = 0;

    private volatile int lfInstrumentationRate = 0;

    private String cpuFlags = null;
    private boolean cpuFlagsLoaded = false;

    private static final Random random = new Random();

    private final ThreadLocal<Stack<Instrumentation>> stacks = new ThreadLocal<Stack<Instrumentation>>() {
        @Override
        protected Stack<Instrumentation> initialValue() {
            return new Stack<>();
        }
    };

    public static void initialize(@NonNull Context context) {
        try {
            INSTANCE.loadRates(context);
            packageName = context.getPackageName();
            installerPackageName = context.getPackageManager().getInstallerPackageName(packageName);
        } catch (RuntimeException e) {
            logRuntimeException(e);
        }
    }

    private void loadRates(@NonNull Context context) {
        final SharedPreferences preferences = ServiceRegistry.from(context).getPreferences();
        this.instrumentationRate = preferences.getInt("Debugger.instrumentationRate", 0);
        this.hfInstrumentationRate = preferences.getInt("Debugger.hfInstrumentationRate", 0);
        this.lfInstrumentationRate = preferences.getInt("Debugger.lfInstrumentationRate", 0);
    }

    private static String format(String text, Object... args) {
        // With no arguments the text is returned as-is, so a literal % in it does not trigger
        // format parsing.
        if (args == null || args.length <= 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            logRuntimeException(e);
            return text;
        }
    }

    private static String threadName() {
        return Thread.currentThread().getName();
    }

    private Map<String, Object> baseProperties() {
        final HashMap<String, Object> data = new HashMap<>();
        data.put("hardware", Build.MODEL);
        data.put("os", Build.VERSION.RELEASE);
        data.put("platform", "Android");
        data.put("sdkVersion", "5.0.3");
        // The CPU flags are fetched from the native backend once and cached, including a null
        // result. The unsynchronized check means concurrent first calls can both fetch.
        if (!this.cpuFlagsLoaded) {
            this.cpuFlags = JNI.getBackend().getCpuFlags();
            this.cpuFlagsLoaded = true;
        }
        final String cpuFlags = this.cpuFlags;
        if (cpuFlags != null) {
            data.put("cpuFlags", cpuFlags);
        }
        final String abi = primaryAbi();
        if (abi != null) {
            data.put("abi", abi);
        }
        // This records on the caller's current instrumentation, if any, rather than adding a key
        // to the returned map.
        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
            recordBoolean("bigEndian", true);
        }
        return data;
    }

    @Nullable
    private String primaryAbi() {
        // Before API 21, SUPPORTED_ABIS does not exist, so the deprecated single CPU_ABI value is
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            return Build.CPU_ABI;
        }
        final String[] supportedAbis = Build.SUPPORTED_ABIS;
        return (supportedAbis.length > 0 ? supportedAbis[0] : null);
    }

    public static void warn(@NonNull String text, Object... args) {
        INSTANCE.logWarning(text, args);
    }

    private Map<String, Object> buildDebugData() {
        Map<String, Object> debugData = this.baseProperties();

        synchronized (this.callTraceBuffer) {
            debugData.put("callTrace", this.callTraceBuffer.toList());
        }

        synchronized (this.logTraceBuffer) {
            debugData.put("logTrace", this.logTraceBuffer.toList());
        }

        if (packageName != null) {
            debugData.put("package", packageName);
        }

        // StatFs getAvailableBytes and getTotalBytes require API 18.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            debugData.put("diskProperties", diskProperties());
        }

        debugData.put("installer", installerPackageName);
        debugData.put("availableHeapSpace", availableHeap());

        return debugData;
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static Map<String, Long> diskProperties() {
        final StatFs dataDir = new StatFs(Environment.getDataDirectory().getPath());
        final Map<String, Long> disk = new HashMap<>();

        disk.put("free", dataDir.getAvailableBytes());
        disk.put("capacity", dataDir.getTotalBytes());

        final Garlador sdk = Garlador.getInstance();
        // Without a started SDK instance, only the disk-wide free and capacity figures are
        // reported.
        final Context context = sdk != null ? sdk.getContext() : null;
        if (context == null) {
            return disk;
        }

        final File writeDir = context.getFilesDir();
        long usedBytes = UrlUtils.directorySize(new File(writeDir, "Garlador"))
                + UrlUtils.directorySize(new File(writeDir, "Garlador-Retry"))
                + UrlUtils.directorySize(new File(writeDir, "Garlador-Upload"));

        // shared_prefs is a sibling of the files directory, so it is located through the parent
        // directory. listFiles returns null if the directory is missing or cannot be read.
        final File[] children = new File(writeDir.getParentFile(), "shared_prefs").listFiles();
        if (children != null) {
            for (File child : children) {
                // Preference files are counted by a case-sensitive name match only.
                if (child.getName().contains("garlador")) {
                    usedBytes += child.length();
                }
            }
        }

        disk.put("garlador", usedBytes);
        return disk;
    }

    private static long availableHeap() {
        final Runtime runtime = Runtime.getRuntime();
        // The max less the used heap (total less free). For example, total 64 MB with 16 MB
        // free gives 48 MB used, and a 256 MB max leaves 208 MB.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    private void persistHfInstrumentationRate(int hfInstrumentationRate) {
        try {
            // Preferences are written only when the value changes; the in-memory value is updated
            // even if persisting throws.
            if (this.hfInstrumentationRate != hfInstrumentationRate) {
                ServiceRegistry.get().getPreferences().edit()
                        .putInt("Debugger.hfInstrumentationRate", hfInstrumentationRate)
                        .apply();
            }
        } catch (RuntimeException e) {
            logRuntimeException(e);
        }
        this.hfInstrumentationRate = hfInstrumentationRate;
    }

    private void persistLfInstrumentationRate(int lfInstrumentationRate) {
        try {
            if (this.lfInstrumentationRate != lfInstrumentationRate) {
                ServiceRegistry.get().getPreferences().edit()
                        .putInt("Debugger.lfInstrumentationRate", lfInstrumentationRate)
                        .apply();
            }
        } catch (RuntimeException e) {
            logRuntimeException(e);
        }
        this.lfInstrumentationRate = lfInstrumentationRate;
    }

    void logWarning(@NonNull String text, Object... args) {
        Log.w("Garlador", format(text, args));
    }

    @AnyThread
    static void instrumentHigh(@NonNull String name) {
        // When debugging is enabled, every call is instrumented (rate 1) regardless of the
        // configured high-frequency rate.
        INSTANCE.startInstrumentation(
                name,
                enabled ? 1 : INSTANCE.hfInstrumentationRate,
                "high"
        );
    }

    static void setHfInstrumentationRate(int hfInstrumentationRate) {
        INSTANCE.persistHfInstrumentationRate(hfInstrumentationRate);
    }

    private static void logLine(String tag, String text) {
        try {
            // android.util.Log throws RuntimeException when run outside Android, such as in local
            // JVM tests, so output falls back to stdout.
            Log.d(tag, text);
        } catch (RuntimeException ignored) {
            System.out.println(text);
        }
    }

    static void setLfInstrumentationRate(int lfInstrumentationRate) {
        INSTANCE.persistLfInstrumentationRate(lfInstrumentationRate);
    }

    @AnyThread
    static void instrumentLow(@NonNull String name) {
        INSTANCE.startInstrumentation(
                name,
                enabled ? 1 : INSTANCE.lfInstrumentationRate,
                "low"
        );
    }

    void logThrowable(Throwable throwable) {
        this.putString("error", throwable.getClass().getName());
        this.putString("errorMessage", throwable.getMessage());
    }

    /**
     * Returns whether debugging is enabled
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Records Throwables on the current instrumentation
     */
    static void logError(Throwable throwable) {
        INSTANCE.logThrowable(throwable);
    }

    void logTrace(String text, Object... args) {
        text = format(text, args);

        try {
            Log.w("Garlador", text);
        } catch (RuntimeException e) {
            System.out.println(text);
        }
        synchronized (this.logTraceBuffer) {
            this.logTraceBuffer.add(timestamp(text));
        }
    }

    /**
     * Ends the current instrumentation of this thread and stores it for later submission.
     * @return the ended Instrumentation, null if instrumentation is not active
     */
    @AnyThread
    @Nullable
    Instrumentation popInstrumentation() {
        // The stack is per thread, so this only ends instrumentation that was started on the same
        // thread.
        final Stack<Instrumentation> stack = this.stacks.get();
        if (stack.isEmpty()) {
            return null;
        }
        final Instrumentation action = stack.pop();
        action.end();
        if (enabled) {
            this.logInstrumentation(action);
        }
        // The date is stamped when the instrumentation ends, not when it starts.
        action.properties.put("date", UrlUtils.formatDate(new Date(Clock.currentTimeWithOffset())));
        // Uses the same monitor as the synchronized drainInstrumentations, so adding and draining
        // never interleave.
        synchronized (this) {
            // The buffer holds at most 50 entries; what happens to further additions when it is
            // full depends on BoundedBuffer.
            instrumentations.add(action);
        }
        return action;
    }

    public static void setEnabled(boolean enabled) {
        Debugger.enabled = enabled;
        JNI.getBackend().setDebug(enabled);
    }

    static void submitDebugData(String message) {
        INSTANCE.sendDebugData(message);
    }

    /**
     * Nothing is queued here; without a sink the message is dropped and only traced.
     */
    void sendDebugData(String message) {
        if (this.debugSink == null) {
            Debugger.trace(
                    "Not submitting debug data since the SDK hasn't been " +
                    "configured yet, make sure you call Garlador.start() before " +
                    "calling submitDebugData"
            );
        } else {
            final Map<String, Object> entry = new HashMap<>();
            entry.put("text", message);
            entry.put("data", this.buildDebugData());
            this.debugSink.submitDebugData(entry);
        }
    }

    @Nullable
    static Map<String, Object> getTraceData() {
        return INSTANCE.collectTraceData();
    }

    /**
     * Writes a log message that is only visible if debugging is enabled.
     *
     * @param text the text to print.
     * @param args optional arguments to be substituted in the text.
     */
    public static void debug(String text, Object... args) {
        INSTANCE.logDebug(text, args);
    }

    void logDebug(String text, Object... args) {
        if (!enabled) {
            return;
        }
        this.recordTrace(format(text, args));
    }

    public static void trace(String text, Object... args) {
        INSTANCE.logTrace(text, args);
    }

    @AnyThread
    static void instrumentMediumDefault(@NonNull String name) {
        INSTANCE.startInstrumentation(
                name,
                enabled ? 1 : INSTANCE.instrumentationRate,
                "medium"
        );
    }

    /**
     * Records a value to the current instrumentation. Will be ignored if instrumentation is not active.
     *
     * @param name name of the recorded value
     * @param value the value to record
     */
    @AnyThread
    void putInt(@NonNull String name, int value) {
        final Stack<Instrumentation> stack = this.stacks.get();
        if (stack.isEmpty()) {
            return;
        }
        final Instrumentation instrumentation = stack.peek();
        instrumentation.properties.put(name, value);
    }

    static void setDebugSink(DebugSink debugSink) {
        INSTANCE.attachDebugSink(debugSink);
    }

    /**
     * @return the current Instrumentation, null if instrumentation is not active
     * */
    @Nullable
    static Instrumentation currentInstrumentation() {
        final Stack<Instrumentation> stack = INSTANCE.stacks.get();
        if (stack.empty()) {
            return null;
        }
        return stack.peek();
    }

    /**
     * Moves the start of the current instrumentation back to an earlier System.nanoTime(), so
     * that it also counts time spent before it was started.
     */
    @AnyThread
    static void setInstrumentationStartTime(long startNanos) {
        final Instrumentation current = currentInstrumentation();
        if (current != null) {
            current.startNanos = startNanos;
        }
    }

    static void setInstrumentationRate(int instrumentationRate) {
        INSTANCE.persistInstrumentationRate(instrumentationRate);
    }

    @AnyThread
    static void instrumentHighRaw(@NonNull String name) {
        // Unlike instrumentHigh, this ignores the enabled flag and always samples at the
        // configured high-frequency rate.
        INSTANCE.startInstrumentation(name, INSTANCE.hfInstrumentationRate, "high");
    }

    /**
     * Appends a trace message in the form of (Thread [Thread-name]: [Message]).
     * Does not perform formatting of input, use debug(String, Object...)
     * if formatting is required.
     */
    public static void traceMessage(String text) {
        INSTANCE.recordTrace(text);
    }

    /**
     * Ends the instrumentation for the action that is currently being instrumented on the thread.
     */
    @AnyThread
    static void endCurrentInstrumentation() {
        INSTANCE.popInstrumentation();
    }

    void attachDebugSink(DebugSink sink) {
        this.debugSink = sink;
        synchronized (this.pendingLock) {
            // Data captured before the sink existed is flushed here. Only the latest pending
            // report is kept, since each one overwrites the previous.
            if (this.pendingData != null) {
                sink.submitDebugData(pendingData);
                this.pendingData = null;
            }
        }
    }

    /**
     * Logs some instrumentation related events and appends it to the callTraceBuffer
     */
    void logInstrumentation(@NonNull Instrumentation action) {
        final StringBuilder b = new StringBuilder(75);
        b.append("Thread ");
        b.append(action.threadName);
        b.append(": ");
        action.appendTo(b);
        logLine("GarladorCanonical", b.toString());
        prependTimestamp(b);
        final String s = b.toString();
        synchronized (this.callTraceBuffer) {
            this.callTraceBuffer.add(s);
        }
    }

    /**
     * Records a long value to the current instrumentation. Will be ignored if instrumentation is not active.
     *
     * @param name name of the recorded value
     * @param value the value to record
     */
    @AnyThread
    void putLong(@NonNull String name, long value) {
        final Stack<Instrumentation> stack = this.stacks.get();
        if (stack.isEmpty()) {
            return;
        }
        final Instrumentation instrumentation = stack.peek();
        instrumentation.properties.put(name, value);
    }

    @Nullable
    Map<String, Object> collectTraceData() {
        // Draining empties the buffer, so each instrumentation is returned by only one call; null
        // is returned when nothing has been recorded.
        final List<Instrumentation> actionData = this.drainInstrumentations();
        if (actionData.isEmpty()) {
            return null;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("context", this.baseProperties());
        data.put("data", actionData);
        return data;
    }

    /**
     * Formats the current time as seconds.millis, padding the millis to three digits; for example,
     * 1234567890005 ms gives "1234567890.005 event".
     */
    private static String timestamp(String event) {
        final long now = System.currentTimeMillis();
        final StringBuilder stamp = new StringBuilder(event.length() + 15);
        stamp.append(now / 1000).append(".");
        final long millis = now % 1000;
        if (millis < 10) {
            stamp.append("00");
        } else if (millis < 100) {
            stamp.append("0");
        }
        stamp.append(millis).append(" ").append(event);
        return stamp.toString();
    }

    void persistInstrumentationRate(int instrumentationRate) {
        try {
            if (this.instrumentationRate != instrumentationRate) {
                ServiceRegistry.get().getPreferences().edit()
                        .putInt("Debugger.instrumentationRate", instrumentationRate)
                        .apply();
            }
        } catch (RuntimeException e) {
            logRuntimeException(e);
        }
        this.instrumentationRate = instrumentationRate;
    }

    /**
     * Appends a trace message in the form of (Thread [Thread-name]: [Message]).
     * Does not perform formatting of input, use debug(String, Object...)
     * if formatting is required.
     */
    void recordTrace(String message) {
        if (!enabled) {
            return;
        }
        // The %.4096s precision truncates the message to 4096 characters.
        final String format = "Thread %s: %.4096s";
        // Truncate the message to 4096 characters.
        final String s = String.format(format, threadName(), message);
        logLine("Garlador", s);
        synchronized (this.logTraceBuffer) {
            this.logTraceBuffer.add(timestamp(s));
        }
    }

    static String stackTraceOf(Throwable t) {
        final StringBuilder sb = new StringBuilder(t.toString() + "\n");
        Throwable current = t;
        for (StackTraceElement trace : current.getStackTrace()) {
            sb.append("\t at ").append(trace.toString()).append("\n");
        }
        while (current.getCause() != null) {
            current = current.getCause();
            sb.append("Caused by: ").append(current.toString()).append("\n");
            for (StackTraceElement trace : current.getStackTrace()) {
                sb.append("\t at ").append(trace.toString()).append("\n");
            }
        }
        return sb.toString();
    }

    static void logRuntimeException(Throwable throwable) {
        INSTANCE.reportUncaughtException(throwable, Thread.currentThread());
    }

    void reportUncaughtException(Throwable throwable, Thread thread) {
        // A static method is called through the instance here; it formats the message and adds it
        // to the log trace.
        this.trace(
                "Caught RuntimeException in thread %s: %s",
                thread.getName(),
                stackTraceOf(throwable)
        );
        this.logThrowable(throwable);
        final Map<String, Object> entryPoint = new HashMap<>();
        entryPoint.put("text", "Uncaught RuntimeException");
        Map<String, Object> data = this.buildDebugData();
        data.put("stacktrace", stackTraceOf(throwable));
        data.put("thread", thread.getName());
        entryPoint.put("data", data);

        // With no sink yet, the report is kept as pending and replaces any earlier pending report.
        if (this.debugSink == null) {
            this.traceMessage("Not configured for connectivity yet, storing debug data for later");
            synchronized (pendingLock) {
                this.pendingData = entryPoint;
            }
        } else {
            /* `data` already retrieved above */
            this.debugSink.submitDebugData(entryPoint);
        }

        // WrappedException is rethrown after reporting so that it still propagates to the caller;
        // other throwables are swallowed here.
        if (throwable instanceof WrappedException) {
            throw (WrappedException) throwable;
        }
    }

    /**
     * Used to log exceptions in the SDK.
     *
     * @param event The name of the event where the exception occurred.
     * @param e The instance of the thrown exception.
     */
    static void logException(@NonNull String event, @NonNull Exception e) {
        String message = format(
                "%s: %s: %s",
                event,
                e.getClass().getName(),
                e.getMessage()
        );
        // The original exception's cause and stack trace are kept, but its type is folded into the
        // message text.
        final Exception wrapped = new Exception(message, e.getCause());
        wrapped.setStackTrace(e.getStackTrace());
        logRuntimeException(wrapped);
    }

    static void logUncaughtException(Throwable throwable, Thread thread) {
        INSTANCE.reportUncaughtException(throwable, thread);
    }

    /**
     * This produces raw milliseconds followed by a space, for example "1234567890005 Thread ...",
     * which differs from timestamp().
     */
    private static void prependTimestamp(StringBuilder s) {
        final String time = String.valueOf(System.currentTimeMillis());
        s.insert(0, time);
        s.insert(time.length(), " ");
    }

    @NonNull
    synchronized List<Instrumentation> drainInstrumentations() {
        final List<Instrumentation> data = new ArrayList<>(this.instrumentations.size());
        while (!this.instrumentations.isEmpty()) {
            data.add(this.instrumentations.poll());
        }
        return data;
    }

    /**
     * Starts instrumentation for the current thread. This instrumentation
     * will be pushed onto a stack unique to the thread. Call
     * endCurrentInstrumentation() to end the current instrumentation.
     *
     * @param event the name describing the event that is being instrumented.
     */
    @AnyThread
    static void instrumentMedium(@NonNull String event, int instrumentationRate) {
        INSTANCE.startInstrumentation(
                event, enabled ? 1 : instrumentationRate,
                "medium"
        );
    }

    /**
     * Records a int to the current instrumentation. Will be ignored if instrumentation is not active.
     *
     * @param name name of the recorded value
     * @param value the value to record
     */
    @AnyThread
    static void recordInt(@NonNull String name, int value) {
        INSTANCE.putInt(name, value);
    }

    /**
     * This only starts the instrumentation but does not finalize it with endCurrentInstrumentation()
     *
     * @param event the name describing the event that is being instrumented
     */
    @AnyThread
    void startInstrumentation(@NonNull String event, int rate, @NonNull String detail) {
        if (rate == 0) {
            return;
        }
        // Rate 1 always instruments; any other rate N keeps the event with probability 1/N, e.g. N
        // = 100 keeps about one call in a hundred.
        if (rate != 1) {
            final boolean exclude;
            // ThreadLocalRandom is used where the API level allows it, to avoid contention on the
            // shared Random; a negative rate makes nextInt throw IllegalArgumentException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                exclude = ThreadLocalRandom.current().nextInt(rate) != 0;
            } else {
                exclude = random.nextInt(rate) != 0;
            }
            if (exclude) {
                return;
            }
        }
        final Instrumentation instrumentation = new Instrumentation(event, detail);
        final Stack<Instrumentation> stack = this.stacks.get();
        // Eight nested instrumentations on one thread are treated as an unbalanced start/end
        // pairing; the overflow is reported and the whole stack is discarded before the new entry
        // is pushed.
        if (stack.size() >= 8) {
            instrumentation.properties.put("instrumentation-error", "overflow");
            final Throwable throwable = new StackOverflowError(
                    "Instrumenting action caused overflow: " + event
            );
            this.reportUncaughtException(throwable, Thread.currentThread());
            // The discarded entries are never ended or stored, so their data is lost; the new
            // instrumentation becomes the only entry, but it still carries the overflow marker.
            stack.removeAllElements();
        }
        stack.push(instrumentation);
        // The effective rate is stored so that the collected data can be weighted by its sampling
        // probability.
        instrumentation.properties.put("instrumentationRate", rate);
        if (enabled) {
            instrumentation.properties.put("debug", Boolean.TRUE);
        }
    }

    /**
     * Records a long to the current instrumentation. Will be ignored if instrumentation is not active.
     *
     * @param name name of the recorded value
     * @param value the value to record
     */
    @AnyThread
    static void recordLong(@NonNull String name, long value) {
        INSTANCE.putLong(name, value);
    }

    /**
     * Records a queueWaitMs to the current instrumentation. Will be ignored if instrumentation is not active.
     *
     * @param queueWaitNs the System.nanoTime() at which waiting started. The wait time is recorded in Ms
     */
    @AnyThread
    static void recordQueueWait(long queueWaitNs) {
        recordElapsed("queueWaitMs", queueWaitNs);
    }

    /**
     * Records a string to the current instrumentation. Will be ignored if instrumentation is not active.
     *
     * @param name name of the recorded value
     * @param value the value to record
     */
    @AnyThread
    void putString(@NonNull String name, String value) {
        final Stack<Instrumentation> stack = this.stacks.get();
        if (stack.isEmpty()) {
            return;
        }
        final Instrumentation instrumentation = stack.peek();
        instrumentation.properties.put(name, value);
    }

    @AnyThread
    void putDouble(@NonNull String name, double value) {
        final Stack<Instrumentation> stack = this.stacks.get();
        if (stack.isEmpty()) {
            return;
        }
        final Instrumentation instrumentation = stack.peek();
        instrumentation.properties.put(name, value);
    }

    /**
     * Records a boolean to the current instrumentation. Will be ignored if instrumentation is not active.
     *
     * @param name name of the recorded value
     * @param value the value to record
     */
    @AnyThread
    void putBoolean(@NonNull String name, boolean value) {
        final Stack<Instrumentation> stack = this.stacks.get();
        if (stack.isEmpty()) {
            return;
        }
        final Instrumentation instrumentation = stack.peek();
        instrumentation.properties.put(name, value);
    }

    @AnyThread
    void putObject(@NonNull String name, Object value) {
        final Stack<Instrumentation> stack = this.stacks.get();
        if (stack.isEmpty()) {
            return;
        }
        Instrumentation current = stack.peek();
        // Non-null values are stored as their toString(), so later changes to the object are not
        // reflected.
        if (value == null) {
            current.properties.put(name, null);
        } else {
            current.properties.put(name, value.toString());
        }
    }

    @AnyThread
    static void recordElapsed(@NonNull String name, long startNs) {
        // Converts the elapsed nanoseconds to milliseconds; for example, 2,500,000 ns becomes 2.5.
        // The float divisor limits precision.
        recordDouble(name, (System.nanoTime() - startNs) / 1e6f);
    }

    /**
     * Records a string to the current instrumentation. Will be ignored if instrumentation is not active.
     *
     * @param name name of the recorded value
     * @param value the value to record
     */
    @AnyThread
    static void recordString(@NonNull String name, String value) {
        INSTANCE.putString(name, value);
    }

    @AnyThread
    static void recordDouble(@NonNull String name, double value) {
        INSTANCE.putDouble(name, value);
    }

    /**
     * Records a boolean to thread's instrumentation. Will be ignored if instrumentation is not active.
     *
     * @param name name of the recorded value
     * @param value the value to record
     */
    @AnyThread
    static void recordBoolean(@NonNull String name, boolean value) {
        INSTANCE.putBoolean(name, value);
    }

    @AnyThread
    void putValue(@NonNull String name, InstrumentValue value) {
        final Stack<Instrumentation> stack = this.stacks.get();
        if (stack.isEmpty()) {
            return;
        }
        final Instrumentation instrumentation = stack.peek();
        instrumentation.properties.put(name, value);
    }

    /**
     * Records a general purpose object to the current instrumentation, which will be
     * converted to a string using the default toString method.
     * Will be ignored if instrumentation is not active.
     *
     * @param name name of the recorded value
     * @param value the value to record
     */
    @AnyThread
    static void recordObject(@NonNull String name, Object value) {
        INSTANCE.putObject(name, value);
    }

    /**
     * Records an InstrumentValue to the current instrumentation. Will be ignored if instrumentation is not active.
     *
     * @param name name of the recorded value
     * @param value the value to record
     */
    @AnyThread
    static void recordValue(@NonNull String name, InstrumentValue value) {
        INSTANCE.putValue(name, value);
    }
}
