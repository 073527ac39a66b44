/*
 * Converts between LatLng lists and the polyline text format (1e-5 scale, deltas, 5-bit chunks),
 * and snaps a point onto a path. nearestPointOnPath finds the closest vertex with
 * GeoUtils.distanceMeters and measures the two neighbouring segments with distanceToSegment. It
 * then refines onto the nearer segment with perpendicularDistance and projectOntoSegment. Those
 * last two work in degrees on absolute longitudes, and projectOntoSegment returns a negated
 * longitude.
 */
package com.mx.aldador.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineCodec {

    /**
     * Each coordinate is a run of chars minus 64, summed from an initial 1; the extra 1 and the -1
     * per char cancel out, giving the usual zigzag value. E.g. "?@" yields 0 then -1, the point
     * (0, -0.00001). An empty string gives an empty list, and a string ending mid-pair throws
     * StringIndexOutOfBoundsException.
     */
    public static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 1;
            do {
                b = encoded.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            // Odd results are negative, ~(result >> 1); the values are deltas added to the running
            // lat and lng.
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            shift = 0;
            result = 1;
            do {
                b = encoded.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            LatLng p = new LatLng(lat * 1e-5, lng * 1e-5);
            points.add(p);
        }
        return points;
    }

    /**
     * Encodes a list of LatLng into an encoded polyline string.
     */
    public static String encodePolyline(List<LatLng> points) {
        StringBuffer encodedString = new StringBuffer();
        long lastLat = 0;
        long lastLng = 0;

        for (LatLng point : points) {
            // Rounded to 1e-5 degrees; the first point is encoded relative to 0, and later ones
            // relative to the previous point.
            long lat = Math.round(point.latitude * 1e5);
            long lng = Math.round(point.longitude * 1e5);
            long dLat = lat - lastLat;
            long dLng = lng - lastLng;

            appendEncodedValue(dLat, encodedString);
            appendEncodedValue(dLng, encodedString);

            lastLat = lat;
            lastLng = lng;
        }

        return encodedString.toString();
    }

    /**
     * Zigzags the value, then emits 5-bit chunks low first with continuation bit 0x20, each plus
     * 63. E.g. -1 becomes 1 and then "@"; 17 becomes 34, giving "a" then "@".
     */
    private static void appendEncodedValue(long value, StringBuffer encodedString) {
        boolean negative = value < 0;
        value = value << 1;
        if (negative) {
            value = ~value;
        }
        while (value >= 0x20) {
            long nextValue = (0x20 | (value & 0x1f)) + 63;
            encodedString.append(Character.toChars((int) nextValue));
            value >>= 5;
        }
        value += 63;
        encodedString.append(Character.toChars((int) value));
    }

    /**
     * Approximate distance from the point to the line through both ends, using absolute longitudes.
     */
    public static double perpendicularDistance(LatLng point, LatLng lineStart, LatLng lineEnd) {
        double lat1 = lineStart.latitude;
        double lon1 = lineStart.longitude;
        double lat2 = lineEnd.latitude;
        double lon2 = lineEnd.longitude;

        double latP = point.latitude;
        double lonP = point.longitude;

        lon1 = Math.abs(lon1);
        lon2 = Math.abs(lon2);
        lonP = Math.abs(lonP);

        double distance;

        double deltaLat = (lat2 - lat1);
        double deltaLon = (lon2 - lon1);
        double offsetLat = (latP - lat1);
        double offsetLon = (lonP - lon1);

        double a1, b1, a2, b2;
        // When the point or the line shares the start's latitude, only the latitude gap is
        // returned, so a point at the start's latitude gives 0.
        if (offsetLat == 0 || deltaLat == 0) {
            distance = Math.abs(offsetLat);
        } else {
            // Sine of the angle between the line and the start-to-point vector, times that
            // vector's length; e.g. line (0,0)-(1,1) and point (1,0) give sin(π/4) ≈ 0.707.
            a1 = Math.atan(deltaLon / deltaLat);
            b1 = Math.atan(offsetLon / offsetLat);
            a2 = Math.abs(a1 - b1);
            b2 = Math.sqrt(offsetLat * offsetLat + offsetLon * offsetLon);
            distance = b2 * Math.sin(a2);
        }

        return distance;
    }

    /**
     * The projection parameter p comes from a planar dot product on radian lat and lng, and
     * GeoUtils.distanceMeters to the nearer endpoint is returned when p falls outside (0, 1). E.g.
     * segment (0,0)-(0,2) and point (1,1) give p = 0.5.
     */
    public static double distanceToSegment(LatLng point, LatLng segStart, LatLng segEnd) {
        if (segStart.equals(segEnd)) {
            return GeoUtils.distanceMeters(segEnd, point);
        }
        double d = Math.toRadians(point.latitude);
        double e = Math.toRadians(point.longitude);
        double d1 = Math.toRadians(segStart.latitude);
        double e1 = Math.toRadians(segStart.longitude);
        double d2 = Math.toRadians(segEnd.latitude);
        double e2 = Math.toRadians(segEnd.longitude);
        double dx = d2 - d1;
        double dy = e2 - e1;
        double dot = (d - d1) * dx + (e - e1) * dy;
        double lenSq = dx * dx + dy * dy;
        double p = dot / lenSq;
        if (p <= 0)
            return GeoUtils.distanceMeters(point, segStart);
        else if (p >= 1)
            return GeoUtils.distanceMeters(point, segEnd);
        else {
            // Inside the segment it measures between the point's offset and the projected offset,
            // both taken relative to segStart.
            LatLng y = new LatLng(point.latitude - segStart.latitude, point.longitude - segStart.longitude);
            LatLng x = new LatLng((segEnd.latitude - segStart.latitude)*p, p*(segEnd.longitude - segStart.longitude));
            return GeoUtils.distanceMeters(y, x);
        }
    }


    /**
     * A null or empty path gives null, and ties between vertices keep the earliest one. Only an
     * interior vertex gets both neighbours, so a first or last vertex is returned unchanged.
     * Otherwise the nearer adjacent segment is chosen, with equal distances going to the after
     * segment. The vertex is kept if perpendicularDistance is within 1 of that segment's distance
     * or the segment has zero length.
     */
    public static LatLng nearestPointOnPath(LatLng point, List<LatLng> path) {
        if(path == null) return null;
        double minDistance = 0;
        LatLng nearestPoint = null;
        LatLng before = null;
        LatLng after = null;
        double dA = 0;
        double dB = 0;
        int indexNearest = 0;

        int i = 0;
        for (LatLng polyPoint : path) {
            double distance = GeoUtils.distanceMeters(point, polyPoint);
            if (i == 0 || distance < minDistance) {
                minDistance = distance;
                nearestPoint = polyPoint;
                indexNearest = i;
            }
            i++;
        }
        if (indexNearest - 1 >= 0 && indexNearest < path.size()) {
            before = path.get(indexNearest - 1);
            dA = distanceToSegment(point, before, nearestPoint);
        }
        if (indexNearest > 0 && indexNearest + 1 <= path.size() - 1) {
            after = path.get(indexNearest + 1);
            dB = distanceToSegment(point, nearestPoint, after);
        }
        if (before != null && after != null) {
            LatLng projected;
            if (dA < dB) {
                if (Math.abs(perpendicularDistance(point, nearestPoint, before) - dA) < 1)
                    return nearestPoint;
                projected = projectOntoSegment(before, nearestPoint, point);
                if (projected == null) {
                    return nearestPoint;
                }
            } else {
                if (Math.abs(perpendicularDistance(point, nearestPoint, after) - dB) < 1)
                    return nearestPoint;
                projected = projectOntoSegment(after, nearestPoint, point);
                if (projected == null) {
                    return nearestPoint;
                }
            }
            nearestPoint = projected;
        }

        return nearestPoint;
    }

    /**
     * Clamps the projection parameter u to [0, 1] on absolute longitudes and negates the result's
     * longitude. E.g. start (10,-100), end (12,-102) and point (11,-100) give u = 0.25 and (10.5,
     * -100.5). Coincident ends return null.
     */
    private static LatLng projectOntoSegment(LatLng lineStart, LatLng lineEnd, LatLng point) {
        final double lat1 = lineStart.latitude;
        final double lng1 = lineStart.longitude;
        final double lat2 = lineEnd.latitude;
        final double lng2 = lineEnd.longitude;
        final double latA = point.latitude;
        final double lngA = point.longitude;

        double gpos1 = Math.abs(lng1);
        double gpos2 = Math.abs(lng2);
        double gposA = Math.abs(lngA);

        double deltaLat = (lat2 - lat1);
        double deltaLng = (gpos2 - gpos1);

        if (deltaLat == 0 && deltaLng == 0) return null;

        double distanceSquared = deltaLat * deltaLat + deltaLng * deltaLng;
        double u = ((latA - lat1) * deltaLat + (gposA - gpos1) * deltaLng) / distanceSquared;
        double newLat, newGpos;
        if (u < 0) {
            newLat = lat1;
            newGpos = -gpos1;
        } else if (u > 1) {
            newLat = lat2;
            newGpos = -gpos2;
        } else {
            newLat = lat1 + u * deltaLat;
            newGpos = -(gpos1 + u * deltaLng);
        }
        return new LatLng(newLat, newGpos);
    }
}
