// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps SDK, play-services-maps), which cannot run here.
package com.google.android.gms.maps;

/** Receives the map once SupportMapFragment has made it. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
