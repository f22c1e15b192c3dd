package co.garlador.garlador;

import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Formats and parses the SDK's ISO dates. A DateFormat is not thread-safe: use getInstance() (one
 * per thread) or create().
 */
final class DateFormatter {
    /**
     * Gives each thread its own DateFormatter.
     */
    private static final PerThreadValue perThread = new PerThreadValue();

    private final DateFormat format = new IsoDateFormat();

    static DateFormatter getInstance() {
        return (DateFormatter) perThread.get();
    }

    static DateFormatter create() {
        return new DateFormatter();
    }

    String format(Date date) {
        return format.format(date);
    }

    String formatDate(Date date) {
        return format(date);
    }

    @Nullable
    Date parse(@Nullable String text, ParsePosition position) {
        // A null text gives null. A failed parse also gives null and sets the error index of
        // position.
        return text == null ? null : format.parse(text, position);
    }
}
