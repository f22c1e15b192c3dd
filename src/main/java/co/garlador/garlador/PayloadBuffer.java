package co.garlador.garlador;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Collects the bytes of a request body, or of the Hawk payload string, and hashes them with SHA-256.
 */
final class PayloadBuffer {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    OutputStream getOutputStream() {
        return bytes;
    }

    void write(byte[] data) {
        bytes.write(data, 0, data.length);
    }

    void append(byte[] data) {
        write(data);
    }

    byte[] getBody() {
        // toByteArray copies, so each call allocates the whole body again.
        return bytes.toByteArray();
    }

    /**
     * A new buffer holding the SHA-256 digest of this one.
     */
    PayloadBuffer digest() {
        try {
            PayloadBuffer digest = new PayloadBuffer();
            digest.write(MessageDigest.getInstance("SHA-256").digest(getBody()));
            return digest;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new AssertionError(e);
        }
    }

    String toBase64() {
        // NO_WRAP leaves out line breaks, which would break a header value. A 32-byte digest
        // becomes 44 characters.
        return Base64.encodeToString(getBody(), Base64.NO_WRAP);
    }
}
