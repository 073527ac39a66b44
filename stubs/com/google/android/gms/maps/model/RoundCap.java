// Stand-in for com.google.android.gms.maps.model.RoundCap (Google Maps SDK, play-services-maps), which cannot run here.
package com.google.android.gms.maps.model;

/** A semicircle at the end of a polyline. */
public final class RoundCap extends Cap {
    public RoundCap() {
    }

    @Override
    public String toString() {
        return "[RoundCap]";
    }
}
