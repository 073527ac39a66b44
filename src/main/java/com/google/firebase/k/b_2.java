package com.google.firebase.k;

/**
 * Thrown when a value cannot be encoded, e.g. no encoder is registered for its type.
 */
public final class b_2 extends RuntimeException {
  public b_2(String message) {
    super(message);
  }
}
