// Stand-in for the walking-directions client's Routing task and its Builder (package c.b.a, as the callers name it):
// no directions server can be reached here, so it makes the route itself, a straight walk through the waypoints.
package c.b.a;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Routing: computes the route and reports start, then success or failure, to the listener on the main thread. */
public class e_2 {
    /** Walking pace, 5 km/h, in metres per second. */
    static final double WALKING_SPEED = 5000.0 / 3600.0;
    private final f_2 listener;
    private final List<LatLng> waypoints;

    e_2(f_2 listener, List<LatLng> waypoints) {
        this.listener = listener;
        this.waypoints = waypoints;
    }

    public e_2 execute(Void... params) {
        Handler main = new Handler(Looper.getMainLooper());
        if (listener == null) return this;
        main.post(listener::f);
        if (waypoints.size() < 2) {
            main.post(() -> listener.e(new d_2("A route needs at least two waypoints")));
            return this;
        }
        float[] leg = new float[1];
        double metres = 0;
        for (int i = 1; i < waypoints.size(); i++) {
            LatLng a = waypoints.get(i - 1), b = waypoints.get(i);
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, leg);
            metres += leg[0];
        }
        ArrayList<c_2> routes = new ArrayList<>();
        routes.add(new c_2(new ArrayList<>(waypoints), (int) Math.round(metres), (int) Math.round(metres / WALKING_SPEED)));
        main.post(() -> listener.s(routes, 0));
        return this;
    }

    /** Builder */
    public static class b_2 {
        private f_2 listener;
        private List<LatLng> waypoints = new ArrayList<>();

        public b_2() {
        }

        /** travelMode: every mode is walked here. */
        public b_2 l(a_2.b_2 mode) {
            return this;
        }

        /** withListener */
        public b_2 n(f_2 listener) {
            this.listener = listener;
            return this;
        }

        /** alternativeRoutes: a straight walk has no alternatives. */
        public b_2 i(boolean alternatives) {
            return this;
        }

        /** waypoints */
        public b_2 m(LatLng... points) {
            this.waypoints = Arrays.asList(points);
            return this;
        }

        /** key: no server is asked, so the key is not used. */
        public b_2 k(String apiKey) {
            return this;
        }

        /** build */
        public e_2 j() {
            return new e_2(listener, waypoints);
        }
    }
}
