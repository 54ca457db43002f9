package com.google.firebase.k.i;

import com.google.firebase.k.f_2;
import com.google.firebase.k.g;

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
public final class d_2 implements com.google.firebase.k.h.b_2<d_2> {
  /** Fallback encoder: fails for any type without a registered encoder. */
  private static final com.google.firebase.k.d_2<Object> a_4 =
      (value, context) -> {
        throw new com.google.firebase.k.b_2(
            "Couldn't find encoder for type " + value.getClass().getCanonicalName());
      };

  /** Encoder used for String values. */
  private static final f_2<String> b =
      (value, writer) -> writer.d(value);

  /** Encoder for Boolean values. */
  private static final f_2<Boolean> c =
      (value, writer) -> writer.e(value);

  /** Encodes Date objects as UTC timestamp strings. */
  private static final b_2 d = new b_2();

  /** Object encoders by type. */
  private final Map<Class<?>, com.google.firebase.k.d_2<?>> e = new HashMap<>();
  /** Value encoders by type. */
  private final Map<Class<?>, f_2<?>> f = new HashMap<>();
  /** Used when there isn't an {@link com.google.firebase.k.d_2} registered for a class. */
  private com.google.firebase.k.d_2<Object> g = d_2.a_4;
  /** Flag handed to each encoder created by {@link #f()}. */
  private boolean h = false;

  /** Registers the default value encoders for String, Boolean and Date. */
  public d_2() {
    // Defaults go in as value encoders, so registering an object encoder for String, Boolean or
    // Date later replaces them.
    m(String.class, b);
    m(Boolean.class, c);
    m(Date.class, d);
  }

  /** Creates an encoder that uses the registered encoders. */
  public com.google.firebase.k.a f() {
    return new com.google.firebase.k.a() {
      @Override
      public String a(Object obj) {
        StringWriter out = new StringWriter();
        try {
          b(obj, out);
        } catch (IOException ignored) {
          // errors are ignored; whatever was written so far is returned
        }
        return out.toString();
      }

      @Override
      public void b(Object obj, Writer fp) throws IOException {
        e_2 objEncoder =
            new e_2(
                fp,
                d_2.this.e,
                d_2.this.f,
                d_2.this.g,
                d_2.this.h);
        objEncoder.i(obj, false);
        objEncoder.r();
      }
    };
  }

  /** Lets the given configurator register its encoders on this builder. */
  public d_2 g(com.google.firebase.k.h.a configurator) {
    configurator.a(this);
    return this;
  }

  /** Sets the flag passed to the created encoders. */
  public d_2 h(boolean ignoreNullValues) {
    this.h = ignoreNullValues;
    return this;
  }

  /** Register an object encoder for the given type. */
  @Override
  public <T> d_2 a(
      Class<T> type, com.google.firebase.k.d_2<? super T> jsonEncoder) {
    this.e.put(type, jsonEncoder);
    // Drop any value encoder for the same type so only this one applies.
    this.f.remove(type);
    return this;
  }

  /** Register a value encoder for the given type. */
  public <T> d_2 m(Class<T> type, f_2<? super T> jsonEncoder) {
    this.f.put(type, jsonEncoder);
    // Drop any object encoder for the same type so only this one applies.
    this.e.remove(type);
    return this;
  }

  /** Encodes Date values as UTC timestamp strings. */
  private static final class b_2 implements f_2<Date> {
    /**
     * With the zone set to UTC, new Date(0) formats as 1970-01-01T00:00:00.000Z. Locale.US keeps
     * the digits ASCII whatever the device locale is.
     */
    private static final DateFormat a =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
      // Set timezone to UTC (Zulu)
      a.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void a(Date obj, g fp) throws IOException {
      fp.d(a.format(obj));
    }
  }
}
