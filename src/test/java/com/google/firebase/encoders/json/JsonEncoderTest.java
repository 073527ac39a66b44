/*
 * Registers an ObjectEncoder for Stop on a JSON encoder builder, encodes one Stop into a
 * StringWriter and compares the exact text written.
 */
package com.google.firebase.encoders.json;

import static org.junit.Assert.assertEquals;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.Test;

/** The README's example: an object encoded as JSON, with its null field left out. */
public class JsonEncoderTest {
  static final class Stop {
    String name;
    long id;
    Object extra;

    Stop(String name, long id, Object extra) {
      this.name = name;
      this.id = id;
      this.extra = extra;
    }
  }

  @Test
  public void registeredObjectWritesItsFieldsAndSkipsNulls() throws IOException {
    DataEncoder encoder = new JsonDataEncoderBuilder()
        .registerEncoder(Stop.class, (Stop stop, ObjectEncoderContext context) -> context
            .add("name", stop.name).add("id", stop.id).add("extra", stop.extra))
        .ignoreNullValues(true)
        .build();
    StringWriter out = new StringWriter();
    encoder.encode(new Stop("Centro", 12, null), out);
    // Fields appear in the order the registered encoder adds them, and the long id is written as a
    // bare number, not a quoted string.
    assertEquals("{\"name\":\"Centro\",\"id\":12}", out.toString());
  }
}
