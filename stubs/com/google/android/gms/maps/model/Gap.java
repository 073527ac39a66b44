// Stand-in for com.google.android.gms.maps.model.Gap (Google Maps SDK, play-services-maps), which cannot run here.
package com.google.android.gms.maps.model;

/** An empty stretch of a stroke pattern, length in pixels. */
public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = Math.max(length, 0f);
    }

    @Override
    public String toString() {
        return "[Gap: length=" + length + "]";
    }
}
