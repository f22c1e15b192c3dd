package co.garlador.garlador;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 in UTC with milliseconds, e.g. "2023-11-14T22:13:20.123Z".
 */
class IsoDateFormat extends SimpleDateFormat {
    IsoDateFormat() {
        // The 'Z' is a literal, so it is correct only because the zone is set to UTC below.
        super("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
