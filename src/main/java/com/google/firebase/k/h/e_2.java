package com.google.firebase.k.h;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes one value as JSON. It is the context handed to object encoders (fields) and to value
 * encoders (a single value). Registered encoders are looked up by the value's exact class before
 * the built-in rules for numbers, arrays, collections and maps; anything else goes to the fallback.
 */
final class e_2 implements com.google.firebase.k.d_2, com.google.firebase.k.f_2 {
  private final Writer a;
  private final Map<Class<?>, com.google.firebase.k.c_2<?>> b;
  private final Map<Class<?>, com.google.firebase.k.e_2<?>> c;
  private final com.google.firebase.k.c_2<Object> d;
  private final boolean e;

  /**
   * True once the innermost open object or array holds an element, so the next one needs a comma.
   */
  private boolean f = false;

  e_2(Writer writer, Map<Class<?>, com.google.firebase.k.c_2<?>> objectEncoders,
      Map<Class<?>, com.google.firebase.k.e_2<?>> valueEncoders,
      com.google.firebase.k.c_2<Object> fallbackEncoder, boolean ignoreNullValues) {
    this.a = writer;
    this.b = objectEncoders;
    this.c = valueEncoders;
    this.d = fallbackEncoder;
    this.e = ignoreNullValues;
  }

  /**
   * Writes o as a value. With inline, an object's fields go into the object being written instead
   * of a nested one.
   */
  @SuppressWarnings("unchecked")
  e_2 f(Object o, boolean inline) throws IOException {
    if (o == null) {
      a.write("null");
      return this;
    }
    com.google.firebase.k.c_2<Object> objectEncoder =
        (com.google.firebase.k.c_2<Object>) b.get(o.getClass());
    com.google.firebase.k.e_2<Object> valueEncoder =
        (com.google.firebase.k.e_2<Object>) c.get(o.getClass());
    if (objectEncoder != null) {
      return writeObject(objectEncoder, o, inline);
    } else if (valueEncoder != null) {
      valueEncoder.a(o, this);
    } else if (o instanceof Number) {
      if ((o instanceof Double || o instanceof Float)
          && !Double.isFinite(((Number) o).doubleValue())) {
        throw new com.google.firebase.k.b_2("JSON has no number for " + o);
      }
      a.write(o.toString());
    } else if (o.getClass().isArray()) {
      open('[');
      for (int i = 0; i < Array.getLength(o); i++) {
        comma();
        f(Array.get(o, i), false);
      }
      close(']');
    } else if (o instanceof Collection) {
      open('[');
      for (Object element : (Collection<?>) o) {
        comma();
        f(element, false);
      }
      close(']');
    } else if (o instanceof Map) {
      open('{');
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
        if (!(entry.getKey() instanceof String)) {
          throw new com.google.firebase.k.b_2("Map keys must be String, got " + entry.getKey());
        }
        c((String) entry.getKey(), entry.getValue());
      }
      close('}');
    } else {
      return writeObject(d, o, inline);
    }
    return this;
  }

  /** Flushes what was written. */
  void m() throws IOException {
    a.flush();
  }

  @Override
  public com.google.firebase.k.d_2 c(String name, Object value) throws IOException {
    if (value == null && e) {
      return this;
    }
    writeName(name);
    return f(value, false);
  }

  @Override
  public com.google.firebase.k.d_2 d(String name, long value) throws IOException {
    writeName(name);
    a.write(Long.toString(value));
    return this;
  }

  @Override
  public com.google.firebase.k.f_2 a(String value) throws IOException {
    writeString(value);
    return this;
  }

  @Override
  public com.google.firebase.k.f_2 b(boolean value) throws IOException {
    a.write(value ? "true" : "false");
    return this;
  }

  private e_2 writeObject(com.google.firebase.k.c_2<Object> encoder, Object o, boolean inline)
      throws IOException {
    if (!inline) {
      open('{');
    }
    encoder.a(o, this);
    if (!inline) {
      close('}');
    }
    return this;
  }

  private void writeName(String name) throws IOException {
    comma();
    writeString(name);
    a.write(':');
  }

  private void open(char bracket) throws IOException {
    a.write(bracket);
    f = false;
  }

  private void close(char bracket) throws IOException {
    a.write(bracket);
    f = true;
  }

  private void comma() throws IOException {
    if (f) {
      a.write(',');
    }
    f = true;
  }

  private void writeString(String s) throws IOException {
    a.write('"');
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch == '"' || ch == '\\') {
        a.write('\\');
        a.write(ch);
      } else if (ch < 0x20) {
        a.write(String.format("\\u%04x", (int) ch));
      } else {
        a.write(ch);
      }
    }
    a.write('"');
  }
}
