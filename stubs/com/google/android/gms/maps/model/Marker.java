// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK, play-services-maps), which cannot run here.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.function.Consumer;
import java.util.function.Function;

/** A marker on a map (made by GoogleMap.addMarker); keeps what it was given so it can be read back. */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final Consumer<Marker> onRemove;
    private final Function<Marker, View> infoWindow;
    private boolean draggable;
    private View infoWindowView;

    /** onRemove takes the marker off its map; infoWindow asks the map's InfoWindowAdapter for the window's view. */
    public Marker(MarkerOptions options, Consumer<Marker> onRemove, Function<Marker, View> infoWindow) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.onRemove = onRemove;
        this.infoWindow = infoWindow;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void remove() {
        onRemove.accept(this);
    }

    /** Builds the info window through the map's InfoWindowAdapter (getInfoWindow, else getInfoContents). */
    public void showInfoWindow() {
        infoWindowView = infoWindow.apply(this);
    }

    /** Read-back for tests (not in the real API): the icon given in MarkerOptions. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Read-back for tests (not in the real API): the view of the last shown info window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }
}
