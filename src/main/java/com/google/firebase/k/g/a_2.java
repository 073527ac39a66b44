package com.google.firebase.k.g;

/**
 * Registers a set of encoders on a config in one call.
 */
public interface a_2 {
  public void a(b_2<?> config);
}
