package com.google.firebase.k;

import java.io.IOException;
import java.io.Writer;

/**
 * An encoder built by the JSON builder: writes one value as text to a Writer.
 */
public interface a_2 {
  public void a(Object value, Writer writer) throws IOException;
}
