/*
 * Converts Date values to and from JSON strings for Gson, with both directions going through the
 * shared DateFormatter instance. write and read take untyped objects and hand off to writeDate and
 * readDate. A null date is written as JSON null.
 */
package co.garlador.garlador;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

class DateTypeAdapter extends TypeAdapter {
    @Override
    public void write(JsonWriter out, Object object) throws IOException {
        // The cast throws ClassCastException for any non-null object that is not a Date.
        writeDate(out, (Date) object);
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        return readDate(in);
    }

    public void writeDate(JsonWriter writer, Date date) throws IOException {
        if (date != null) {
            // A null date is never formatted; it goes through the writer's separate nullValue() call
            // instead.
            writer.value(DateFormatter.getInstance().formatDate(date));
        } else {
            writer.nullValue();
        }
    }

    public Date readDate(JsonReader reader) throws IOException {
        final String val = reader.nextString();
        return DateFormatter.getInstance().parse(val, new ParsePosition(0));
    }
}
