package com.google.firebase.k.g;

/**
 * A config that object encoders are registered on; T is the config itself, for chaining.
 */
public interface b_2<T extends b_2<T>> {
  public <U> T a(Class<U> clazz, com.google.firebase.k.c_2<? super U> encoder);
}
