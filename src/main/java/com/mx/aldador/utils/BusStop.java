/*
 * Plain holder for one bus stop built from a database row; score and travelTime are left at zero
 * by the constructor for callers to fill.
 */
package com.mx.aldador.utils;

import android.provider.BaseColumns;

import com.google.android.gms.maps.model.LatLng;

public class BusStop implements BaseColumns {
    public int id;
    public String name;
    public LatLng location;
    public String imageName;
    public float distance;
    public double score;
    public int travelTime;
    public int timeMinutes;

    public BusStop(int id,String name, long lattitude, long longitude, String image, int timeMinutes, float distance) {
        this.id = id;
        this.name = name;
        // Coordinates arrive in hundred-thousandths of a degree with longitude stored positive, so
        // 2097000 and 10147200 become (20.97, -101.472).
        this.location = new LatLng((double)lattitude / 100000, (double)longitude / -100000);
        // For example "Plaza Mayor" becomes "plaza_mayor".
        this.imageName = image.toLowerCase().replaceAll(" ", "_");
        this.timeMinutes = timeMinutes;
        this.distance = distance;
    }

    @Override
    public String toString() { return name; }
}
