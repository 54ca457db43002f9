/*
 * Reads a JSON array of ringtone objects from a stream into Ringtone instances with a streaming
 * JsonReader. parseStream decodes the bytes as UTF-8, readRingtones expects the array at the top
 * level, and readRingtone reads each element. Input that is not such an array makes the reader
 * throw, and no partial list is returned.
 */
package com.zalledex.ringpod.download;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RingtoneParser {
    public static List<Ringtone> parseStream(InputStream stream) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
        try {
            return readRingtones(reader);
        } finally {
            // Closing the reader also closes the given stream, even when parsing throws.
            reader.close();
        }
    }

    public static Ringtone readRingtone(JsonReader jsonReader) throws IOException {
        Ringtone ringtone = new Ringtone();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            // id and length are read as ints, so a fractional value such as 12.5 makes nextInt
            // throw.
            if("id".equals(name)){
                ringtone.setId(jsonReader.nextInt());
            } else if("title".equals(name)){
                ringtone.setTitle(jsonReader.nextString());
            } else if("length".equals(name)){
                ringtone.setLength(jsonReader.nextInt());
            } else if("author".equals(name)){
                ringtone.setAuthor(jsonReader.nextString());
            } else if("license".equals(name)){
                ringtone.setLicense(jsonReader.nextString());
            } else if("ringtoneUrl".equals(name)){
                ringtone.setRingtoneUrl(jsonReader.nextString());
            } else if("link".equals(name)){
                ringtone.setLink(jsonReader.nextString());
            } else {
                // An unknown key's value must be skipped, or the next nextName call would meet a
                // value instead of a name.
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        return ringtone;
    }

        public static List<Ringtone> readRingtones(JsonReader jsonReader) throws IOException {
            List<Ringtone> ringtones = new ArrayList<>();

            // An empty array gives an empty list, which fetchRingtones reports as NO_RECORD.
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                ringtones.add(readRingtone(jsonReader));
            }
            jsonReader.endArray();
            return ringtones;
        }
}
