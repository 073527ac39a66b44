package com.mx.aldador.utils;

import com.google.android.gms.maps.model.LatLng;

/**
 * Great-circle distance on top of GeoDistance's haversine functions.
 */
public class GeoUtils {

    static final double EARTH_RADIUS = 6371009;

    /**
     * Distance in metres between two points.
     */
    public static double distanceMeters(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLng = Math.toRadians(a.longitude - b.longitude);
        return GeoDistance.havInverse(GeoDistance.havDistance(lat1, lat2, dLng)) * EARTH_RADIUS;
    }
}
