package com.google.firebase.k.h;

/**
 * Built-in value encoder for Boolean, kept as one shared instance.
 */
final class c_2 implements com.google.firebase.k.e_2<Boolean> {
  private static final c_2 a = new c_2();
  private c_2() {}

  public static com.google.firebase.k.e_2<Boolean> b() {
    return a;
  }

  @Override
  public void a(Boolean value, com.google.firebase.k.f_2 context) throws java.io.IOException {
    context.b(value);
  }
}
