/*
 * Collects per-type JSON encoders and produces DataEncoder instances that write with them.
 * Registrations go into one of two maps, object encoders or value encoders. build() returns an
 * encoder that, on each call, creates a JsonValueObjectEncoderContext from the maps, the fallback
 * encoder and the null flag, encodes the root object and closes the context. The constructor
 * preloads value encoders for String, Boolean and Date, so those types encode with no registration
 * at all.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;
import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builder for encoders. A type is kept in at most one of the two maps, because each registration
 * removes it from the other map. The last registration for a type wins.
 */
public final class JsonDataEncoderBuilder implements EncoderConfig<JsonDataEncoderBuilder> {
  /** Fallback encoder: fails for any type without a registered encoder. */
  private static final ObjectEncoder<Object> DEFAULT_FALLBACK_ENCODER =
      (value, context) -> {
        // The message names the value's runtime class rather than any declared type, so a subclass
        // is reported under its own name.
        throw new EncodingException(
            "Couldn't find encoder for type " + value.getClass().getCanonicalName());
      };

  /** Encoder used for String values. */
  private static final ValueEncoder<String> STRING_ENCODER =
      (value, writer) -> writer.add(value);

  /** Encoder for Boolean values. */
  private static final ValueEncoder<Boolean> BOOLEAN_ENCODER =
      (value, writer) -> writer.add(value);

  /** Encodes Date objects as UTC timestamp strings. */
  private static final TimestampEncoder TIMESTAMP_ENCODER = new TimestampEncoder();

  /** Object encoders by type. */
  private final Map<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();
  /** Value encoders by type. */
  private final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();
  /** Used when there isn't an {@link ObjectEncoder} registered for a class. */
  private ObjectEncoder<Object> fallbackEncoder = JsonDataEncoderBuilder.DEFAULT_FALLBACK_ENCODER;
  /** Flag handed to each encoder created by {@link #build()}. */
  private boolean ignoreNullValues = false;

  /** Registers the default value encoders for String, Boolean and Date. */
  public JsonDataEncoderBuilder() {
    // Defaults go in as value encoders, so registering an object encoder for String, Boolean or
    // Date later replaces them.
    registerEncoder(String.class, STRING_ENCODER);
    registerEncoder(Boolean.class, BOOLEAN_ENCODER);
    registerEncoder(Date.class, TIMESTAMP_ENCODER);
  }

  /** Creates an encoder that uses the registered encoders. */
  public DataEncoder build() {
    // Each encode call reads the builder's fields through JsonDataEncoderBuilder.this at call
    // time, so registrations or flag changes made after build() still reach encoders already
    // built.
    return new DataEncoder() {
      @Override
      public String encode(Object obj) {
        // The String form writes into an in-memory buffer and delegates to the Writer form below.
        StringWriter out = new StringWriter();
        try {
          encode(obj, out);
        } catch (IOException ignored) {
          // errors are ignored; whatever was written so far is returned
        }
        return out.toString();
      }

      @Override
      public void encode(Object obj, Writer fp) throws IOException {
        // A new context is made for every call, so nothing from one encode carries over into the
        // next.
        JsonValueObjectEncoderContext objEncoder =
            new JsonValueObjectEncoderContext(
                fp,
                JsonDataEncoderBuilder.this.objectEncoders,
                JsonDataEncoderBuilder.this.valueEncoders,
                JsonDataEncoderBuilder.this.fallbackEncoder,
                JsonDataEncoderBuilder.this.ignoreNullValues);
        // close() runs only after doEncode returns normally; if doEncode throws, close is skipped
        // and the exception goes to the caller.
        objEncoder.doEncode(obj, false);
        objEncoder.close();
      }
    };
  }

  /** Lets the given configurator register its encoders on this builder. */
  public JsonDataEncoderBuilder configureWith(Configurator configurator) {
    // The configurator gets this builder itself, so its registrations follow the same rules as
    // direct calls and can replace the String, Boolean and Date defaults.
    configurator.configure(this);
    return this;
  }

  /** Sets the flag passed to the created encoders. */
  public JsonDataEncoderBuilder ignoreNullValues(boolean ignoreNullValues) {
    // The built encoders read this field when they encode, not when build() was called.
    this.ignoreNullValues = ignoreNullValues;
    return this;
  }

  /** Register an object encoder for the given type. */
  @Override
  public <T> JsonDataEncoderBuilder registerEncoder(
      Class<T> type, ObjectEncoder<? super T> jsonEncoder) {
    // Keys are exact Class objects, so an entry for a supertype adds no entry for its subclasses
    // in this map.
    this.objectEncoders.put(type, jsonEncoder);
    // Drop any value encoder for the same type so only this one applies.
    this.valueEncoders.remove(type);
    return this;
  }

  /** Register a value encoder for the given type. */
  @Override
  public <T> JsonDataEncoderBuilder registerEncoder(
      Class<T> type, ValueEncoder<? super T> jsonEncoder) {
    // The ? super T bound lets an encoder written for a supertype be registered under a narrower
    // type key.
    this.valueEncoders.put(type, jsonEncoder);
    // Drop any object encoder for the same type so only this one applies.
    this.objectEncoders.remove(type);
    return this;
  }

  /** Encodes Date values as UTC timestamp strings. */
  private static final class TimestampEncoder implements ValueEncoder<Date> {
    /**
     * With the zone set to UTC, new Date(0) formats as 1970-01-01T00:00:00.000Z. Locale.US keeps
     * the digits ASCII whatever the device locale is.
     */
    private static final DateFormat rfc339 =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
      // Set timezone to UTC (Zulu)
      rfc339.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void encode(Date obj, ValueEncoderContext fp) throws IOException {
      // Every Date goes through the one static formatter, so the output zone is UTC whatever the
      // device's default zone is.
      fp.add(rfc339.format(obj));
    }
  }
}
