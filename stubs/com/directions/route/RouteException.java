// Stand-in for the walking-directions client's RouteException.
package com.directions.route;

/** Why no route could be made. */
public class RouteException extends Exception {
    public RouteException(String message) {
        super(message);
    }
}
