/*
 * Declares a closeable, flushable sink whose write takes a byte count from an okio Buffer and that
 * exposes its own Timeout.
 */
package bytes;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

import okio.Buffer;
import okio.Timeout;

public interface ByteSink extends Closeable, Flushable {
	void write(Buffer source, long byteCount) throws IOException;

	@Override
	void flush() throws IOException;

	Timeout timeout();

	@Override
	void close() throws IOException;
}
