package com.google.firebase.k;

import java.io.IOException;

/**
 * Implementations receive a field name with each value. The long overload takes primitive numbers
 * without boxing them to Object.
 */
public interface d_2 {
  public d_2 c(String name, Object value) throws IOException;

  public d_2 d(String name, long value) throws IOException;
}
