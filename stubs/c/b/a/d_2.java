// Stand-in for the walking-directions client's RouteException (package c.b.a, as the callers name it).
package c.b.a;

/** Why no route could be made. */
public class d_2 extends Exception {
    public d_2(String message) {
        super(message);
    }
}
