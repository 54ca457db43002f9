/*
 * Checks the JSON that JsonDataEncoderBuilder's encoders produce for maps of mixed values. It
 * covers field order, the date format, string escaping, nested custom encoders, null handling and
 * the error for a type with no encoder. Each test builds its own encoder, except that one builder
 * is built twice, before and after ignoreNullValues is set.
 */
package com.google.firebase.encoders.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** The encoder JsonDataEncoderBuilder builds writes JSON with the encoders registered on it. */
public class JsonEncoderTest {

    /** The README example. */
    @Test
    public void encodesMapOfStringBooleanAndDate() {
        // A LinkedHashMap keeps insertion order, which fixes the field order that the expected
        // string spells out.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", "x");
        map.put("ok", true);
        // Date(0) is the epoch, written as a UTC timestamp with milliseconds.
        map.put("when", new Date(0));
        assertEquals("{\"name\":\"x\",\"ok\":true,\"when\":\"1970-01-01T00:00:00.000Z\"}",
                new JsonDataEncoderBuilder().build().encode(map));
    }

    /**
     * Registered object encoders nest; strings are escaped; ignoreNullValues(true) drops
     * null fields only.
     */
    @Test
    public void nestsRegisteredEncodersAndLeavesOutNulls() {
        Map<String, Object> map = new LinkedHashMap<>();
        // The value holds a pair of quotes, a backslash and a newline, each of which must be
        // escaped in the output.
        map.put("text", "say \"hi\"\\\n");
        map.put("none", null);
        map.put("list", Arrays.asList(1, null, 2.5));
        map.put("ints", new int[] {3, 4});
        map.put("sb", new StringBuilder("ab"));
        JsonDataEncoderBuilder builder = new JsonDataEncoderBuilder().registerEncoder(
                StringBuilder.class,
                (ObjectEncoder<StringBuilder>) (value, context) ->
                        context.add("length", value.length()).add("inner", null));
        assertEquals("{\"text\":\"say \\\"hi\\\"\\\\\\n\",\"none\":null,\"list\":[1,null,2.5],"
                + "\"ints\":[3,4],\"sb\":{\"length\":2,\"inner\":null}}",
                builder.build().encode(map));
        // The builder is reused after its first build: null fields are dropped, both at the top
        // and inside the nested encoder, while the null list element stays.
        assertEquals("{\"text\":\"say \\\"hi\\\"\\\\\\n\",\"list\":[1,null,2.5],"
                + "\"ints\":[3,4],\"sb\":{\"length\":2}}",
                builder.ignoreNullValues(true).build().encode(map));
    }

    @Test
    public void typeWithoutEncoderFails() {
        try {
            new JsonDataEncoderBuilder().build().encode(new Object[] {new Thread()});
            // fail() throws an AssertionError, which the catch below doesn't take, so a missing
            // exception fails the test.
            fail();
        } catch (EncodingException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Couldn't find encoder for type"));
        }
    }
}
