package com.google.firebase.k;

import java.io.IOException;

/**
 * Object encoder: writes the fields of obj as name/value pairs. The context is a d_2.
 */
public interface c_2<T> {
  public void a(T obj, Object context) throws IOException;
}
