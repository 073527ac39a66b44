// Stand-in for com.google.android.gms.maps.model.Cap (Google Maps SDK, play-services-maps), which cannot run here.
package com.google.android.gms.maps.model;

/** How a polyline's end is drawn. */
public class Cap {
    Cap() {
    }
}
