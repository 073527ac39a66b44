// Stand-in for com.google.android.gms.maps.model.Dot (Google Maps SDK, play-services-maps), which cannot run here.
package com.google.android.gms.maps.model;

/** A dot (as wide as the stroke) in a stroke pattern. */
public final class Dot extends PatternItem {
    public Dot() {
    }

    @Override
    public String toString() {
        return "[Dot]";
    }
}
