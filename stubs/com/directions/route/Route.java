// Stand-in for the walking-directions client's Route.
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/** One computed route: its points, length in metres and duration in seconds. */
public class Route {
    private final List<LatLng> points;
    private final int distanceValue;
    private final int durationValue;

    Route(List<LatLng> points, int distanceValue, int durationValue) {
        this.points = points;
        this.distanceValue = distanceValue;
        this.durationValue = durationValue;
    }

    /** Length in metres. */
    public int getDistanceValue() {
        return distanceValue;
    }

    /** Duration in seconds. */
    public int getDurationValue() {
        return durationValue;
    }

    /** The path. */
    public List<LatLng> getPoints() {
        return points;
    }
}
