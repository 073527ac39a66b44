// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK, play-services-maps), which cannot run here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image: either a bitmap or a drawable resource id (0 when it is a bitmap). */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** Read-back for tests (not in the real API). */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Read-back for tests (not in the real API). */
    public int getResourceId() {
        return resourceId;
    }
}
