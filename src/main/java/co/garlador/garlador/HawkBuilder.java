package co.garlador.garlador;

/**
 * Configures the HawkInterceptor that signs every request with the API key's Hawk id and secret.
 */
final class HawkBuilder {
    private final HawkInterceptor interceptor = new HawkInterceptor();

    HawkBuilder(String id, String secret) {
        // The builder fills in this one interceptor, and build() returns that same instance, so
        // builder calls made after build() still change it.
        interceptor.signer = new Clock(id, secret, Algorithm.SHA_256);
    }

    /**
     * The user id goes into the ext field of each signature.
     */
    HawkBuilder withUser(String userId) {
        interceptor.userInfo = userId;
        return this;
    }

    /**
     * Bodies of this content type are signed without a payload hash.
     */
    HawkBuilder addType(String contentType) {
        interceptor.unhashedContentTypes.add(contentType);
        return this;
    }

    HawkInterceptor build() {
        return interceptor;
    }
}
