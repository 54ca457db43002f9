// Stand-in for the JSON writer of the Firebase encoders JSON library, which is served only together
// with its own JsonDataEncoderBuilder, a class this project holds: it writes one value as JSON with
// the encoders JsonDataEncoderBuilder holds.
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;

/**
 * Writes values as JSON. A registered object encoder for the value's exact class comes first,
 * then a value encoder; with neither, null, numbers, arrays, collections and maps are written as
 * JSON itself, and anything else goes to the fallback object encoder.
 */
final class JsonValueObjectEncoderContext implements ObjectEncoderContext, ValueEncoderContext {
    private final Writer writer;
    private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    private final ObjectEncoder<Object> fallback;
    private final boolean ignoreNullValues;
    /** True while nothing has been written into the innermost open object or array. */
    private boolean first = true;

    JsonValueObjectEncoderContext(Writer writer, Map<Class<?>, ObjectEncoder<?>> objectEncoders,
            Map<Class<?>, ValueEncoder<?>> valueEncoders, ObjectEncoder<Object> fallback,
            boolean ignoreNullValues) {
        this.writer = writer;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallback = fallback;
        this.ignoreNullValues = ignoreNullValues;
    }

    /** Adds one field to the open object; a null value is left out when nulls are ignored. */
    @Override
    public JsonValueObjectEncoderContext add(String name, Object value) throws IOException {
        if (value == null && ignoreNullValues) {
            return this;
        }
        comma();
        string(name);
        writer.write(':');
        return doEncode(value, false);
    }

    @Override
    public JsonValueObjectEncoderContext add(String name, double value) throws IOException {
        return add(name, (Object) value);
    }

    @Override
    public JsonValueObjectEncoderContext add(String name, int value) throws IOException {
        return add(name, (Object) value);
    }

    @Override
    public JsonValueObjectEncoderContext add(String name, long value) throws IOException {
        return add(name, (Object) value);
    }

    @Override
    public JsonValueObjectEncoderContext add(String name, boolean value) throws IOException {
        return add(name, (Object) value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, float value) throws IOException {
        return add(field.getName(), (Object) value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, double value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, boolean value) throws IOException {
        return add(field.getName(), value);
    }

    /** Inline and nested objects are not written by this stand-in: nothing here asks for them. */
    @Override
    public ObjectEncoderContext inline(Object value) {
        throw new UnsupportedOperationException("inline");
    }

    @Override
    public ObjectEncoderContext nested(String name) {
        throw new UnsupportedOperationException("nested");
    }

    @Override
    public ObjectEncoderContext nested(FieldDescriptor field) {
        throw new UnsupportedOperationException("nested");
    }

    @Override
    public JsonValueObjectEncoderContext add(String value) throws IOException {
        if (value == null) {
            writer.write("null");
        } else {
            string(value);
        }
        return this;
    }

    @Override
    public JsonValueObjectEncoderContext add(boolean value) throws IOException {
        writer.write(String.valueOf(value));
        return this;
    }

    @Override
    public JsonValueObjectEncoderContext add(float value) throws IOException {
        writer.write(String.valueOf(value));
        return this;
    }

    @Override
    public JsonValueObjectEncoderContext add(double value) throws IOException {
        writer.write(String.valueOf(value));
        return this;
    }

    @Override
    public JsonValueObjectEncoderContext add(int value) throws IOException {
        writer.write(String.valueOf(value));
        return this;
    }

    @Override
    public JsonValueObjectEncoderContext add(long value) throws IOException {
        writer.write(String.valueOf(value));
        return this;
    }

    /** Bytes are written as a Base64 string. */
    @Override
    public JsonValueObjectEncoderContext add(byte[] value) throws IOException {
        return add(value == null ? null : Base64.getEncoder().encodeToString(value));
    }

    /**
     * Writes obj as one JSON value; JsonDataEncoderBuilder passes inline as false, so every object
     * opens its own.
     */
    @SuppressWarnings("unchecked")
    JsonValueObjectEncoderContext doEncode(Object obj, boolean inline) throws IOException {
        if (obj == null) {
            writer.write("null");
            return this;
        }
        Class<?> type = obj.getClass();
        ObjectEncoder<Object> objectEncoder = (ObjectEncoder<Object>) objectEncoders.get(type);
        if (objectEncoder != null) {
            return object(obj, objectEncoder);
        }
        ValueEncoder<Object> valueEncoder = (ValueEncoder<Object>) valueEncoders.get(type);
        if (valueEncoder != null) {
            valueEncoder.encode(obj, this);
            return this;
        }
        if (obj instanceof Number) {
            writer.write(obj.toString());
        } else if (obj instanceof Map) {
            boolean outer = open('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                // Keys of any type are written with String.valueOf here; the real context takes
                // only String keys and throws EncodingException for any other.
                add(String.valueOf(entry.getKey()), entry.getValue());
            }
            close('}', outer);
        } else if (obj instanceof Collection) {
            boolean outer = open('[');
            for (Object item : (Collection<?>) obj) {
                comma();
                doEncode(item, false);
            }
            close(']', outer);
        } else if (type.isArray()) {
            // A byte[] that reaches this branch becomes an array of numbers rather than the Base64
            // string that add(byte[]) writes; the real context sends a byte[] value to
            // add(byte[]).
            boolean outer = open('[');
            for (int n = 0, length = Array.getLength(obj); n < length; n++) {
                comma();
                doEncode(Array.get(obj, n), false);
            }
            close(']', outer);
        } else {
            return object(obj, fallback);
        }
        return this;
    }

    /** Flushes what was written to the writer. */
    void close() throws IOException {
        writer.flush();
    }

    private JsonValueObjectEncoderContext object(Object obj, ObjectEncoder<Object> encoder)
            throws IOException {
        boolean outer = open('{');
        encoder.encode(obj, this);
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
