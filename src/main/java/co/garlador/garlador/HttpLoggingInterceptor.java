/*
 * An OkHttp interceptor that records diagnostics for each request through Debugger. Before the
 * call it records the method, host, path with query, server IP and the config's DNS time for the
 * host. After the rest of the chain returns it records the elapsed time, the status and two
 * response headers. The response is returned unchanged.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class HttpLoggingInterceptor implements Interceptor {
    private final HttpLoggingConfig config;

    HttpLoggingInterceptor(@NonNull HttpLoggingConfig config) {
        this.config = config;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        final Request request = chain.request();
        Debugger.recordString("method", request.method().toUpperCase(Locale.ENGLISH));
        Debugger.recordString("host", request.url().host());
        Debugger.recordString("path", urlOf(request.url()));
        // Reads the IP address of the socket address on the route that the chain's connection
        // uses.
        Debugger.recordString("serverIp", chain.connection().route().socketAddress().getAddress().getHostAddress());

        String host = request.url().host();
        // Nanoseconds divided by one million give milliseconds as a float, e.g. 2,500,000 ns
        // becomes 2.5.
        Debugger.recordDouble("dnsResolveMs", config.getDnsResolveNanos(host) / 1000000f);

        long startNs = System.nanoTime();
        Response response = chain.proceed(request);

        // The timer spans only chain.proceed, so it covers later interceptors and the network
        // exchange.
        Debugger.recordDouble("requestTimeMs", (System.nanoTime() - startNs) / 1000000f);
        Debugger.recordInt("status", response.code());
        // response.header returns null when the header is absent, and that null is passed on as
        // is.
        Debugger.recordString("requestId", response.header("X-Request-ID"));
        Debugger.recordString("via", response.header("Via"));

        return response;
    }

    @NonNull
    static String urlOf(HttpUrl url) {
        // query() is the decoded query while encodedPath() stays percent-encoded, so the two are
        // joined in mixed forms.
        String query = url.query();

        if (query == null) {
            return url.encodedPath();
        } else {
            return url.encodedPath() + "?" + query;
        }
    }
}
