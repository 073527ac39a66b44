// Stand-in for the walking-directions client's RoutingListener.
package com.directions.route;

import java.util.ArrayList;

/** Receives the routing task's outcome on the main thread. */
public interface RoutingListener {
    void onRoutingFailure(RouteException error);

    void onRoutingStart();

    void onRoutingCancelled();

    /** The routes and the index of the shortest one. */
    void onRoutingSuccess(ArrayList<Route> routes, int shortestRouteIndex);
}
