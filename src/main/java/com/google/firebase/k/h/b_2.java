package com.google.firebase.k.h;

/**
 * Built-in value encoder for String, kept as one shared instance.
 */
final class b_2 implements com.google.firebase.k.e_2<String> {
  private static final b_2 a = new b_2();
  private b_2() {}

  public static com.google.firebase.k.e_2<String> b() {
    return a;
  }

  @Override
  public void a(String value, com.google.firebase.k.f_2 context) throws java.io.IOException {
    context.a(value);
  }
}
