// Stand-in for the walking-directions client's Routing task and its Builder: no directions server can be reached
// here, so it makes the route itself, a straight walk through the waypoints.
package com.directions.route;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Routing: computes the route and reports start, then success or failure, to the listener on the main thread. */
public class Routing {
    /** Walking pace, 5 km/h, in metres per second. */
    static final double WALKING_SPEED = 5000.0 / 3600.0;
    private final RoutingListener listener;
    private final List<LatLng> waypoints;

    Routing(RoutingListener listener, List<LatLng> waypoints) {
        this.listener = listener;
        this.waypoints = waypoints;
    }

    public Routing execute(Void... params) {
        Handler main = new Handler(Looper.getMainLooper());
        if (listener == null) return this;
        main.post(listener::onRoutingStart);
        if (waypoints.size() < 2) {
            main.post(() -> listener.onRoutingFailure(new RouteException("A route needs at least two waypoints")));
            return this;
        }
        float[] leg = new float[1];
        double metres = 0;
        for (int i = 1; i < waypoints.size(); i++) {
            LatLng a = waypoints.get(i - 1), b = waypoints.get(i);
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, leg);
            metres += leg[0];
        }
        ArrayList<Route> routes = new ArrayList<>();
        routes.add(new Route(new ArrayList<>(waypoints), (int) Math.round(metres), (int) Math.round(metres / WALKING_SPEED)));
        main.post(() -> listener.onRoutingSuccess(routes, 0));
        return this;
    }

    public static class Builder {
        private RoutingListener listener;
        private List<LatLng> waypoints = new ArrayList<>();

        public Builder() {
        }

        /** Every mode is walked here. */
        public Builder travelMode(AbstractRouting.TravelMode mode) {
            return this;
        }

        public Builder withListener(RoutingListener listener) {
            this.listener = listener;
            return this;
        }

        /** A straight walk has no alternatives. */
        public Builder alternativeRoutes(boolean alternatives) {
            return this;
        }

        public Builder waypoints(LatLng... points) {
            this.waypoints = Arrays.asList(points);
            return this;
        }

        /** No server is asked, so the key is not used. */
        public Builder key(String apiKey) {
            return this;
        }

        public Routing build() {
            return new Routing(listener, waypoints);
        }
    }
}
