package com.google.firebase.k;

import java.io.IOException;

/**
 * Value encoder: writes value as a single primitive through the context.
 */
public interface e_2<T> {
  public void a(T value, f_2 context) throws IOException;
}
