// Stand-in for the walking-directions client's RoutingListener (package c.b.a, as the callers name it).
package c.b.a;

import java.util.ArrayList;

/** Receives the routing task's outcome on the main thread. */
public interface f_2 {
    /** onRoutingFailure */
    void e(d_2 error);

    /** onRoutingStart */
    void f();

    /** onRoutingCancelled */
    void k();

    /** onRoutingSuccess: the routes and the index of the shortest one. */
    void s(ArrayList<c_2> routes, int shortestRouteIndex);
}
