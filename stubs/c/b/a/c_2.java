// Stand-in for the walking-directions client's Route (package c.b.a, as the callers name it).
package c.b.a;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/** One computed route: its points, length in metres and duration in seconds. */
public class c_2 {
    private final List<LatLng> points;
    private final int distanceValue;
    private final int durationValue;

    c_2(List<LatLng> points, int distanceValue, int durationValue) {
        this.points = points;
        this.distanceValue = distanceValue;
        this.durationValue = durationValue;
    }

    /** getDistanceValue: length in metres. */
    public int c() {
        return distanceValue;
    }

    /** getDurationValue: duration in seconds. */
    public int d() {
        return durationValue;
    }

    /** getPoints: the path. */
    public List<LatLng> f() {
        return points;
    }
}
