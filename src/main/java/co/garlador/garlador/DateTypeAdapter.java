package co.garlador.garlador;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

class DateTypeAdapter extends TypeAdapter {
    @Override
    public void write(JsonWriter out, Object object) throws IOException {
        Date value = (Date) object;
        writeDate(out, value);
    }

    @Override
    public Object read(JsonReader in) {
        return readDate(in);
    }

    public void writeDate(JsonWriter writer, Date date) throws IOException {
        if (date != null) {
            // A null date is never formatted; it goes through the writer's separate lit() call
            // instead.
            writer.awe(DateFormatter.getInstance().formatDate(date));
        } else {
            writer.lit();
        }
    }

    public Date readDate(JsonReader reader) {
        // Parsing starts at index 0 of the whole string that was read.
        final String val = reader.cool();
        return DateFormatter.getInstance().parse(val, new ParsePosition(0));
    }
}
