package com.google.firebase.k.h;

import com.google.firebase.k.f_2;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class d_2 implements com.google.firebase.k.g.b_2<d_2> {
  private static final com.google.firebase.k.c_2<Object> a = a_2.b();
  private static final com.google.firebase.k.e_2<String> b = com.google.firebase.k.h.b_2.b();
  private static final com.google.firebase.k.e_2<Boolean> c = c_2.b();
  private static final b_2 d = new b_2();

  /**
   * A class is registered in at most one of e and f at a time. Each registration method removes
   * the class from the other map.
   */
  private final Map<Class<?>, com.google.firebase.k.c_2<?>> e =
      new HashMap<Class<?>, com.google.firebase.k.c_2<?>>();
  private final Map<Class<?>, com.google.firebase.k.e_2<?>> f =
      new HashMap<Class<?>, com.google.firebase.k.e_2<?>>();

  /**
   * If no encoder matches, the fallback in a is used, and it throws.
   */
  private com.google.firebase.k.c_2<Object> g = a;
  private boolean h = false;

  /**
   * Built-in value encoders. A later a() call for String, Boolean or Date replaces them, because
   * it removes the class from f.
   */
  public d_2() {
    m(String.class, b);
    m(Boolean.class, c);
    m(Date.class, d);
  }

  public com.google.firebase.k.a_2 f() {
    return new com.google.firebase.k.a_2() {
      @Override
      public void a(Object value, Writer writer) throws IOException {
        e_2 context = new e_2(writer, d_2.this.e,
            d_2.this.f, d_2.this.g, d_2.this.h);
        // m() runs after the value is written.
        context.f(value, false);
        context.m();
      }
    };
  }

  public d_2 g(com.google.firebase.k.g.a_2 jsonConfigurator) {
    jsonConfigurator.a(this);
    return this;
  }

  public d_2 h(boolean ignoreNullValues) {
    this.h = ignoreNullValues;
    return this;
  }

  @Override
  public <T> d_2 a(Class<T> clazz, com.google.firebase.k.c_2<? super T> encoder) {
    e.put(clazz, encoder);
    f.remove(clazz);
    return this;
  }

  public <T> d_2 m(Class<T> clazz, com.google.firebase.k.e_2<? super T> encoder) {
    f.put(clazz, encoder);
    e.remove(clazz);
    return this;
  }

  private static final class b_2 implements com.google.firebase.k.e_2<Date> {

    /**
     * Always UTC with millisecond precision and a literal Z. For example, new Date(0) becomes
     * "1970-01-01T00:00:00.000Z". Locale.US keeps the digits ASCII whatever the device locale is.
     */
    private static final DateFormat a =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static {
      a.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void a(Date date, f_2 valueEncoderContext) throws IOException {
      valueEncoderContext.a(a.format(date));
    }
  }
}
