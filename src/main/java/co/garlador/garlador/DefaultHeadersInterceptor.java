/*
 * Rebuilds each outgoing request with any of the client's default headers it lacks, then passes
 * the rebuilt request on down the OkHttp chain.
 */
package co.garlador.garlador;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the client's default headers to each request that does not set them itself.
 */
class DefaultHeadersInterceptor implements Interceptor {
    private final Headers headers;

    DefaultHeadersInterceptor(Headers headers) {
        this.headers = headers;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        for (String name : headers.names()) {
            // A name the request already carries is left alone, so its own value wins; for a
            // default name with several values, headers.get yields only the last one.
            if (request.header(name) == null) {
                builder.header(name, headers.get(name));
            }
        }
        return chain.proceed(builder.build());
    }
}
