package com.mx.aldador.utils;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class PolylineCodecTest {

    @Test
    public void decodesAndEncodesAKnownPolyline() {
        String encoded = "ia}_CztskReBsI_Xg^";
        List<LatLng> points = PolylineCodec.decodePolyline(encoded);
        assertEquals(3, points.size());
        assertEquals(21.12549, points.get(0).latitude, 1e-9);
        assertEquals(-101.6867, points.get(0).longitude, 1e-9);
        assertEquals(-101.68, points.get(2).longitude, 1e-9);
        assertEquals(encoded, PolylineCodec.encodePolyline(points));
    }

    @Test
    public void nearestPointOnPathProjectsOntoTheCloserSegment() {
        List<LatLng> path = Arrays.asList(new LatLng(21.12, -101.68), new LatLng(21.13, -101.68), new LatLng(21.14, -101.69));
        LatLng nearest = PolylineCodec.nearestPointOnPath(new LatLng(21.128, -101.679), path);
        assertEquals(21.128, nearest.latitude, 1e-9);
        assertEquals(-101.68, nearest.longitude, 1e-9);
    }

    @Test
    public void perpendicularDistanceIsThePointsOffsetFromTheLine() {
        // A point 0.001 degrees east of a north-south line, in degrees.
        double distance = PolylineCodec.perpendicularDistance(new LatLng(21.128, -101.679), new LatLng(21.13, -101.68), new LatLng(21.12, -101.68));
        assertEquals(0.001, distance, 1e-9);
    }
}
