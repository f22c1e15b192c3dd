package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/**
 * okhttp's DNS step, timing each look-up so that HttpLoggingInterceptor can record it.
 */
class HttpLoggingConfig implements Dns {
    private final Map<String, Long> resolveNanos = new ConcurrentHashMap<>();

    @NonNull
    @Override
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
        long start = System.nanoTime();
        // An UnknownHostException from the system resolver propagates, and no time is recorded for
        // that host.
        List<InetAddress> addresses = Dns.SYSTEM.lookup(hostname);
        // Only the latest look-up per host name is kept. A concurrent look-up of the same host
        // overwrites the earlier time.
        resolveNanos.put(hostname, System.nanoTime() - start);
        return addresses;
    }

    /**
     * The time of the look-up made for the current request, or 0 when a pooled connection was
     * reused without one.
     */
    long getDnsResolveNanos(String host) {
        // Using remove rather than get means each time is reported once.
        Long nanos = resolveNanos.remove(host);
        return nanos == null ? 0 : nanos;
    }
}
