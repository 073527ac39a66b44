/*
 * Copies the bundled database from the assets and checks it through the app's own query helpers:
 * DatabaseAccess, StopQuery and RouteLoader. Route 300 (R-12) and line code 401 are used as fixed
 * points of that data.
 */
package com.mx.aldador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The bundled AppDataBasev10_55.db, copied from the assets and read by the app's own queries.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void routeGeometryRunsThroughItsStops() {
        // The connection is closed right after the single lookup. The later queries go through
        // StopQuery and RouteLoader, which take only the context.
        DatabaseAccess db = new DatabaseAccess(context);
        Route route = db.getRouteById(300);
        db.close();
        assertEquals("R-12", route.shortName);
        assertEquals(301, route.forwardCode);
        assertEquals(302, route.returnCode);

        // Direction 1 of the forward code gives six stops in order. The forward path must have one
        // point per stop at the same coordinates, within 1e-6.
        ArrayList<BusStop> stops = StopQuery.getStopsByRoute(context, route.forwardCode, 1);
        List<LatLng> path = route.getForwardPath();
        assertEquals(6, stops.size());
        assertEquals(stops.size(), path.size());
        for (int i = 0; i < stops.size(); i++) {
            assertEquals(stops.get(i).location.latitude, path.get(i).latitude, 1e-6);
            assertEquals(stops.get(i).location.longitude, path.get(i).longitude, 1e-6);
        }
        assertEquals("Plaza Mayor", stops.get(5).name);
        // The sixth stop, index 5, is the last one, reached 17 minutes along the route.
        assertEquals(17, stops.get(5).travelTime);
    }

    @Test
    public void stopFoundByIdCarriesItsTimeAndDistance() {
        BusStop plazaMayor = StopQuery.getStopsByRoute(context, 301, 1).get(5);
        // Looking a stop up by its id yields timeMinutes equal to the travelTime from the route
        // query (17 here) and exactly the same distance, with a delta of 0.
        BusStop found = StopQuery.findStopById(context, plazaMayor.id);
        assertEquals("Plaza Mayor", found.name);
        assertEquals(17, found.timeMinutes);
        assertEquals(plazaMayor.distance, found.distance, 0);
    }

    @Test
    public void nearestStopToTheDefaultLocation() {
        ArrayList<BusStop> stops = StopQuery.getStopsByRoute(context, 401, 1);
        // Among the stops of code 401 in direction 1, the one closest to this point is Centro
        // Poniente.
        int index = StopQuery.findNearestStopIndex(stops, new LatLng(21.1254976, -101.6867065));
        assertEquals("Centro Poniente", stops.get(index).name);
    }

    @Test
    public void routesAreLoadedAndFoundByCode() {
        // Loading with 1 gives two routes. findRoute then maps a short name to its route id.
        assertEquals(2, RouteLoader.loadRoutes(context, 1).size());
        assertEquals(400, RouteLoader.findRoute(context, "A-45", 0).routeId);
        // The caller's retry strips the hyphens from the code it looks up.
        assertEquals(300, RouteLoader.findRoute(context, "R12", 2).routeId);
        // A code the database lacks gives null, not an exception.
        assertNull(RouteLoader.findRoute(context, "X-14 C1", 0));
    }
}
