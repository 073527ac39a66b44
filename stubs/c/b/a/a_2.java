// Stand-in for the walking-directions client's AbstractRouting (package c.b.a, as the callers name it); no server can be
// reached here, so e_2 computes the route itself.
package c.b.a;

/** Base of the routing task; holds the travel modes. */
public abstract class a_2 {
    /** TravelMode: the callers only walk. */
    public enum b_2 {
        WALKING
    }
}
