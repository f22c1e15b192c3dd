package co.garlador.garlador;

/**
 * The HMAC algorithm a Clock signs with, by its JCA name.
 */
enum Algorithm {
    SHA_256("HmacSHA256");

    /**
     * JCA algorithm name; it must match a Mac the platform provides.
     */
    final String javaInstanceName;

    Algorithm(String javaInstanceName) {
        this.javaInstanceName = javaInstanceName;
    }
}
