/*
 * Holds one trip result: an ordered array of steps plus the paths, stops, message lists and
 * summary values that describe it. A new result is marked as from GOOGLE and not cached.
 */
package com.mx.aldador.model;

import com.google.android.gms.maps.model.LatLng;
import com.mx.aldador.utils.BusStop;

import java.util.ArrayList;
import java.util.List;

public class Route {

    public enum StepType {
        WALKING, TRANSPORT
    }

    public enum RouteSource {
        GOOGLE, LOCAL
    }

    /**
     * One leg of a trip. For TRANSPORT legs TransbordoAdapter shows stopName, and for any other
     * kind it shows label.
     */
    public static class RouteStep {
        public int duration;
        public String distance;
        public String polyline;
        public int stopCount;

        public StepType kind;

        public LatLng start;
        public LatLng end;

        public String departure;
        public String arrival;

        public String label;

        public String stopName;
        public String headsign;

        public String lineName;


        public String code;
        public com.mx.aldador.utils.Route path;
        public BusStop from;
        public BusStop to;
        public int startIndex;
        public int endIndex;
    }

    public List<com.mx.aldador.utils.Route> paths = new ArrayList<>();
    public List<BusStop> stops = new ArrayList<>();

    public List<String> warnings = new ArrayList<>();
    public List<String> notices = new ArrayList<>();
    public List<String> details = new ArrayList<>();

    /**
     * Null until assigned; TransbordoAdapter shows no rows for a null array.
     */
    public RouteStep[] steps;

    public String title;
    public String subtitle;
    public int duration;
    public boolean complete;

    public int transfers;
    public RouteSource source = RouteSource.GOOGLE;
    public boolean cached = false;

}
