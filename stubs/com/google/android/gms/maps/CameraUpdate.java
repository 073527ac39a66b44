// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK, play-services-maps), which cannot run here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move made by CameraUpdateFactory: a new target, optionally a zoom, or bounds to fit. */
public final class CameraUpdate {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, for a map view of the given size in pixels. */
    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (bounds == null) {
            float z = zoom == null ? current.zoom : zoom;
            return CameraPosition.fromLatLngZoom(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z)));
        }
        double west = Projection.worldX(bounds.southwest);
        double east = Projection.worldX(bounds.northeast);
        if (east < west) east += 1.0;
        double north = Projection.worldY(bounds.northeast);
        double south = Projection.worldY(bounds.southwest);
        double fitX = Math.max(1, width - 2 * padding) / ((east - west) * 256.0 * density);
        double fitY = Math.max(1, height - 2 * padding) / ((south - north) * 256.0 * density);
        double z = Math.log(Math.min(fitX, fitY)) / Math.log(2);
        return CameraPosition.fromLatLngZoom(Projection.fromWorld((west + east) / 2, (north + south) / 2),
                (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z)));
    }
}
