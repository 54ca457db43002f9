// Stand-in for the JSON writer of the Firebase encoders library, under the short name that
// com.google.firebase.k.i.d_2 uses: it writes one value as JSON with the encoders d_2 holds.
package com.google.firebase.k.i;

import com.google.firebase.k.d_2;
import com.google.firebase.k.e;
import com.google.firebase.k.f_2;
import com.google.firebase.k.g;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes values as JSON. A registered object encoder for the value's exact class comes first,
 * then a value encoder; with neither, null, numbers, arrays, collections and maps are written as
 * JSON itself, and anything else goes to the fallback object encoder.
 */
final class e_2 implements e, g {
    private final Writer writer;
    private final Map<Class<?>, d_2<?>> objectEncoders;
    private final Map<Class<?>, f_2<?>> valueEncoders;
    private final d_2<Object> fallback;
    private final boolean ignoreNullValues;
    /** True while nothing has been written into the innermost open object or array. */
    private boolean first = true;

    e_2(Writer writer, Map<Class<?>, d_2<?>> objectEncoders, Map<Class<?>, f_2<?>> valueEncoders,
            d_2<Object> fallback, boolean ignoreNullValues) {
        this.writer = writer;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallback = fallback;
        this.ignoreNullValues = ignoreNullValues;
    }

    /** Adds one field to the open object; a null value is left out when nulls are ignored. */
    @Override
    public e_2 a(String name, Object value) throws IOException {
        if (value == null && ignoreNullValues) {
            return this;
        }
        comma();
        string(name);
        writer.write(':');
        return i(value, false);
    }

    @Override
    public e_2 d(String value) throws IOException {
        if (value == null) {
            writer.write("null");
        } else {
            string(value);
        }
        return this;
    }

    @Override
    public e_2 e(boolean value) throws IOException {
        writer.write(String.valueOf(value));
        return this;
    }

    /** Writes obj as one JSON value; d_2 passes inline as false, so every object opens its own. */
    @SuppressWarnings("unchecked")
    e_2 i(Object obj, boolean inline) throws IOException {
        if (obj == null) {
            writer.write("null");
            return this;
        }
        Class<?> type = obj.getClass();
        d_2<Object> objectEncoder = (d_2<Object>) objectEncoders.get(type);
        if (objectEncoder != null) {
            return object(obj, objectEncoder);
        }
        f_2<Object> valueEncoder = (f_2<Object>) valueEncoders.get(type);
        if (valueEncoder != null) {
            valueEncoder.a(obj, this);
            return this;
        }
        if (obj instanceof Number) {
            writer.write(obj.toString());
        } else if (obj instanceof Map) {
            boolean outer = open('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                a(String.valueOf(entry.getKey()), entry.getValue());
            }
            close('}', outer);
        } else if (obj instanceof Collection) {
            boolean outer = open('[');
            for (Object item : (Collection<?>) obj) {
                comma();
                i(item, false);
            }
            close(']', outer);
        } else if (type.isArray()) {
            boolean outer = open('[');
            for (int n = 0, length = Array.getLength(obj); n < length; n++) {
                comma();
                i(Array.get(obj, n), false);
            }
            close(']', outer);
        } else {
            return object(obj, fallback);
        }
        return this;
    }

    /** Flushes what was written to the writer. */
    void r() throws IOException {
        writer.flush();
    }

    private e_2 object(Object obj, d_2<Object> encoder) throws IOException {
        boolean outer = open('{');
        encoder.a(obj, this);
        close('}', outer);
        return this;
    }

    /** Opens an object or array and returns the enclosing one's state for close. */
    private boolean open(char bracket) throws IOException {
        writer.write(bracket);
        boolean outer = first;
        first = true;
        return outer;
    }

    private void close(char bracket, boolean outer) throws IOException {
        writer.write(bracket);
        first = outer;
    }

    private void comma() throws IOException {
        if (!first) {
            writer.write(',');
        }
        first = false;
    }

    private void string(String value) throws IOException {
        writer.write('"');
        for (int n = 0; n < value.length(); n++) {
            char c = value.charAt(n);
            switch (c) {
                case '"': writer.write("\\\""); break;
                case '\\': writer.write("\\\\"); break;
                case '\n': writer.write("\\n"); break;
                case '\r': writer.write("\\r"); break;
                case '\t': writer.write("\\t"); break;
                case '\b': writer.write("\\b"); break;
                case '\f': writer.write("\\f"); break;
                default:
                    if (c < 0x20) {
                        writer.write(String.format("\\u%04x", (int) c));
                    } else {
                        writer.write(c);
                    }
            }
        }
        writer.write('"');
    }
}
