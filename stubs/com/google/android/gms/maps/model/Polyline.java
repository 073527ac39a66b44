// Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps SDK, play-services-maps), which cannot run here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** A line on a map (made by GoogleMap.addPolyline); keeps what it was given so it can be read back. */
public final class Polyline {
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final boolean geodesic;
    private final List<PatternItem> pattern;
    private final Cap startCap;
    private final Cap endCap;
    private final Consumer<Polyline> onRemove;

    /** onRemove takes the polyline off its map. */
    public Polyline(PolylineOptions options, Consumer<Polyline> onRemove) {
        this.points = new ArrayList<>(options.getPoints());
        this.color = options.getColor();
        this.width = options.getWidth();
        this.geodesic = options.isGeodesic();
        this.pattern = options.getPattern();
        this.startCap = options.getStartCap();
        this.endCap = options.getEndCap();
        this.onRemove = onRemove;
    }

    public void remove() {
        onRemove.accept(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public Cap getStartCap() {
        return startCap;
    }

    public Cap getEndCap() {
        return endCap;
    }
}
