/*
 * appendTo writes the action and the elapsed time, then one entry per property. InstrumentValue
 * entries write their own text, floats and doubles print with two decimals, and other values print
 * as is, with strings that contain a space in quotes. properties is a public mutable map that is
 * filled before printing.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * One timed action. The clock starts at construction and stops at end(), and the record prints
 * as space-separated key=value pairs.
 */
class Instrumentation {
    public transient long startNanos = System.nanoTime();

    /**
     * This is a HashMap, so properties print in no defined order.
     */
    public final Map<String, Object> properties = new HashMap<String, Object>();

    public final String action;
    public final String threadName;
    public final String detail;
    /**
     * Stays 0 until end() is called; a later call overwrites it with the longer duration.
     */
    public double elapsedMs;

    Instrumentation(final String action, String detail) {
        this.action = action;
        this.threadName = Thread.currentThread().getName();
        this.detail = detail;
    }

    void end() {
        // Divided as a float, so the result keeps only float precision before being widened to
        // double.
        elapsedMs = (System.nanoTime() - startNanos) / 1000000.0f;
    }

    @Override
    public String toString() {
        final StringBuilder out = new StringBuilder();
        appendTo(out);
        return out.toString();
    }

    public void appendTo(final StringBuilder out) {
        out.append("action=");
        out.append(action);
        out.append(" time=");
        appendNumber(out, elapsedMs);
        out.append("ms");

        for (final Map.Entry<String, Object> extra : properties.entrySet()) {
            out.append(" ");
            final Object value = extra.getValue();
            if (value instanceof InstrumentValue) {
                ((InstrumentValue) value).appendProperties(out, extra.getKey());
            } else if (value instanceof Float || value instanceof Double) {
                out.append(extra.getKey());
                out.append("=");
                appendNumber(out, ((Number) value).doubleValue());
            } else {
                out.append(extra.getKey());
                out.append("=");
                appendValue(out, value);
            }
        }
    }

    /**
     * Rounds half up to two decimals by scaling by 100 and adding 0.5, then prints the digits with
     * at least one before the point. For example 3.14159 gives 314.659, truncated to 314, and
     * prints "3.14"; 0.05 gives 5 and prints "0.05". NaN prints "0.00", and -0.001 prints "-0.00".
     */
    static void appendNumber(final StringBuilder out, final double valueD) {
        double value = valueD;
        if (value < 0) {
            out.append('-');
            value = -value;
        }
        value *= 100;
        value += 0.5;
        // Infinity and anything above about 9.2e16 throw here.
        if (value > Long.MAX_VALUE) throw new IllegalArgumentException("number too large");
        long remainder = (long) value;
        int numDigits = 3;

        long base = 100;
        // Grows base until it reaches the leading digit, e.g. 123450 needs base 100000 and 7
        // characters, giving "1234.50".
        while ((remainder / 10) >= base) {
            base *= 10;
            numDigits++;
        }

        while (numDigits > 0) {
            if (numDigits == 2) out.append('.');
            final long digit = (remainder / base) % 10;
            base /= 10;
            out.append((char)(digit + '0'));
            numDigits--;
        }
    }

    static void appendValue(@NonNull final StringBuilder out, @Nullable final Object value) {
        if (value instanceof String && ((String) value).contains(" ")) {
            // Quotes are added only around strings with a space; a null value appends "null".
            out.append("\"").append(value).append("\"");
        } else {
            out.append(value);
        }
    }
}
