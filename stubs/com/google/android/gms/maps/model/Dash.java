// Stand-in for com.google.android.gms.maps.model.Dash (Google Maps SDK, play-services-maps), which cannot run here.
package com.google.android.gms.maps.model;

/** A drawn stretch of a stroke pattern, length in pixels. */
public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) {
        this.length = Math.max(length, 0f);
    }

    @Override
    public String toString() {
        return "[Dash: length=" + length + "]";
    }
}
