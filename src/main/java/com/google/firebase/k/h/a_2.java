package com.google.firebase.k.h;

/**
 * Fallback object encoder kept as one shared instance. It never encodes anything and always throws
 * b_2 with the value's type name. A null value fails earlier, in getClass.
 */
final class a_2 implements com.google.firebase.k.c_2 {
  private static final a_2 a = new a_2();
  private a_2() {}

  public static com.google.firebase.k.c_2 b() {
    return a;
  }

  @Override
  public void a(Object obj, Object unused) {
    throw new com.google.firebase.k.b_2("Couldn't find encoder for type "
        + obj.getClass().getCanonicalName());
  }
}
