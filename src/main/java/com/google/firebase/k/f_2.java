package com.google.firebase.k;

import java.io.IOException;

/**
 * The context a value encoder writes its single value to.
 */
public interface f_2 {
  public f_2 a(String value) throws IOException;

  public f_2 b(boolean value) throws IOException;
}
