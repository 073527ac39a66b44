// Stand-in for the walking-directions client's AbstractRouting; no server can be reached here, so Routing computes
// the route itself.
package com.directions.route;

/** Base of the routing task; holds the travel modes. */
public abstract class AbstractRouting {
    /** The callers only walk. */
    public enum TravelMode {
        WALKING
    }
}
