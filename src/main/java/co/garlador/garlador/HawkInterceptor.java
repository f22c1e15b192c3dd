/*
 * OkHttp interceptor that signs each outgoing request with a Hawk Authorization header from its
 * Clock. On a 401 whose Hawk challenge carries a server timestamp, it resyncs the shared clock
 * offset, saves it to preferences and sends the request once more with a fresh signature. signer
 * must be set before the first request. userInfo is sent as its toString value. Bodies whose
 * type/subtype is listed in unhashedContentTypes are neither buffered nor hashed.
 */
package co.garlador.garlador;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

class HawkInterceptor implements Interceptor {

  /**
   * Captures the digits of the challenge's ts value. Example: ts="12345" yields 12345, which
   * becomes 12,345,000 ms.
   */
  private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("ts=\"([0-9]+)\"");

  Clock signer;
  Object userInfo;
  final Set<String> unhashedContentTypes = new HashSet<String>();

  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    long t = System.nanoTime();
    Request authorizedRequest = signRequest(chain.request());
    Debugger.recordElapsed("hawkHeaderTimeMs", t);
    Response response = chain.proceed(authorizedRequest);
    return retryWithServerTime(authorizedRequest, response, chain);
  }

  /**
   * The body is written fully into memory to hash it and is written again when sent. It must
   * therefore support repeated writeTo calls and must have a content type.
   */
  private Request signRequest(Request request) throws IOException {
    String contentType = null;
    PayloadBuffer payloadBuffer = null;
    RequestBody body = request.body();
    if (body != null) {
      okhttp3.MediaType mediaType = body.contentType();
      // Parameters are dropped, so "application/json; charset=utf-8" is looked up and signed as
      // "application/json".
      contentType = mediaType.type() + "/" + mediaType.subtype();
      if (!unhashedContentTypes.contains(contentType)) {
        payloadBuffer = new PayloadBuffer();
        BufferedSink sink = Okio.buffer(Okio.sink(payloadBuffer.getOutputStream()));
        body.writeTo(sink);
        sink.close();
      }
    }

    String authentication = signer.buildAuthHeader(request.url().uri(), request.method(), contentType, userInfo != null ? userInfo.toString() : null, payloadBuffer);
    // Removing the existing header first keeps a resigned retry from carrying two Authorization
    // values.
    return request.newBuilder()
        .removeHeader("Authorization")
        .addHeader("Authorization", authentication)
        .build();
  }

  /**
   * If the server rejects the request with a Hawk timestamp, the clock is synced to the server time
   * and the request is signed and sent again.
   */
  private Response retryWithServerTime(Request authorizedRequest, Response response, Interceptor.Chain chain) throws IOException {
    // Only 401s with a Hawk challenge containing a timestamp lead to a retry. The retried response
    // is returned as is, so there is at most one retry per request.
    if (response.code() != 401) return response;
    String wwwAuthenticateHeader = response.header("www-authenticate");
    if (wwwAuthenticateHeader == null) {
      return response;
    }
    if (!wwwAuthenticateHeader.startsWith("Hawk")) {
      return response;
    }

    Matcher m = TIMESTAMP_PATTERN.matcher(wwwAuthenticateHeader);
    if (!m.find()) {
      return response;
    }
    long ts = Long.valueOf(m.group(1)) * 1000;
    Clock.setServerTime(ts);
    // Kept for the next start, which restores it before the first request.
    ServiceRegistry.getInstance().getPreferences().edit().putLong("garlador-local-time-offset", Clock.getClockOffset()).apply();
    Debugger.recordLong("skewMs", Clock.getClockOffset());

    response.close(); // Close old response to not leak it
    // The request is signed again, so the new nonce and corrected timestamp replace the rejected
    // header.
    return chain.proceed(signRequest(authorizedRequest));
  }

}
