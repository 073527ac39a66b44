package com.google.firebase.k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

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

  static final class Route {
    Stop first = new Stop("A", 1, null);
    Object empty = Collections.emptyMap();
    int[] times = {5, 7};
  }

  private static final c_2<Stop> STOP = (stop, context) ->
      ((d_2) context).c("name", stop.name).d("id", stop.id).c("extra", stop.extra);

  private static String encode(com.google.firebase.k.h.d_2 builder, Object value)
      throws IOException {
    StringWriter out = new StringWriter();
    builder.f().a(value, out);
    return out.toString();
  }

  @Test
  public void registeredObjectWritesItsFieldsWithEscapedStrings() throws IOException {
    com.google.firebase.k.h.d_2 builder = new com.google.firebase.k.h.d_2()
        .g(config -> config.a(Stop.class, STOP));
    assertEquals("{\"name\":\"say \\\"hi\\\"\\\\\\u000a\",\"id\":3,\"extra\":true}",
        encode(builder, new Stop("say \"hi\"\\\n", 3, true)));
  }

  @Test
  public void nestedObjectsMapsAndArraysAreSeparated() throws IOException {
    com.google.firebase.k.h.d_2 builder = new com.google.firebase.k.h.d_2()
        .a(Stop.class, STOP)
        .a(Route.class, (route, context) -> ((d_2) context)
            .c("first", route.first).c("empty", route.empty).c("times", route.times)
            .c("list", Arrays.asList(route.first, 2.5)));
    assertEquals("{\"first\":{\"name\":\"A\",\"id\":1,\"extra\":null},\"empty\":{},"
        + "\"times\":[5,7],\"list\":[{\"name\":\"A\",\"id\":1,\"extra\":null},2.5]}",
        encode(builder, new Route()));
  }

  @Test
  public void valueEncodersWriteOneValue() throws IOException {
    com.google.firebase.k.h.d_2 builder = new com.google.firebase.k.h.d_2()
        .m(Stop.class, (stop, context) -> context.a(stop.name + "#" + stop.id));
    assertEquals("[\"B#2\",\"1970-01-01T00:00:00.000Z\"]",
        encode(builder, Arrays.asList(new Stop("B", 2, null), new Date(0))));
  }

  @Test
  public void nullFieldsAreWrittenOrSkippedAsTheSwitchSays() throws IOException {
    Stop stop = new Stop("C", 4, null);
    assertEquals("{\"name\":\"C\",\"id\":4,\"extra\":null}",
        encode(new com.google.firebase.k.h.d_2().a(Stop.class, STOP), stop));
    assertEquals("{\"name\":\"C\",\"id\":4}",
        encode(new com.google.firebase.k.h.d_2().a(Stop.class, STOP).h(true), stop));
  }

  @Test
  public void unknownTypeGoesToTheFallbackWhichThrows() {
    b_2 e = assertThrows(b_2.class,
        () -> encode(new com.google.firebase.k.h.d_2(), new Stop("D", 5, null)));
    assertEquals("Couldn't find encoder for type " + Stop.class.getCanonicalName(),
        e.getMessage());
  }
}
