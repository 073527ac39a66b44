/*
 * Keeps one process-wide object whose public fields are read and written directly by other
 * classes. UpdateService, for example, writes location fixes into defaultLocation and clears the
 * alert flag here. getInstance creates the object lazily and then always returns the same one.
 * getLocation chooses between the user's last location and the default. restoreRoute loads the
 * last route and direction from Prefs or falls back to a given route.
 */
package com.mx.aldador.model;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.mx.aldador.MainActivity;
import com.mx.aldador.utils.BusStop;
import com.mx.aldador.utils.EconomicRecord;
import com.mx.aldador.utils.Prefs;
import com.mx.aldador.utils.RouteCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * Application state singleton. Holds the mutable state shared across the app.
 */
public class AppState {

    /**
     * Stays null until the first getInstance call.
     */
    public static AppState instance = null;
    private static boolean initialized = false;
    /**
     * Set once BusInfoFragment has restored the saved route selection.
     */
    public static boolean routeRestored = false;


    public ArrayList<Integer> selectedIds = new ArrayList<Integer>();

    public boolean hasRoute = false;
    public String routeName = "";
    public int requestCounter = 0;
    public boolean locationEnabled = false;
    public String startAlias = "";
    public String endAlias = "";
    public String walkingApiKey = "";
    public String lineCode = "";
    public MainActivity activity = null;
    public String lastRouteId = "0";
    public String versionName = "";
    public int pageIndex = 0;
    public boolean permissionGranted;
    public int direction = 0;

    public int routeId = 0;
    public int stopId = 0;
    public String label = "";
    public int vehicleId = 0;
    public int retries = 0;
    /**
     * Fallback position for getLocation. UpdateService overwrites it with each location fix it
     * receives.
     */
    public LatLng defaultLocation = new LatLng(21.1254976, -101.6867065);
    public String alias = "";
    public ArrayList<String> walkingLegs = new ArrayList<String>();
    public ArrayList<EconomicRecord> vehicles = new ArrayList<EconomicRecord>();

    public ArrayList<BusStop> stops = new ArrayList<BusStop>();

    public ArrayList<com.mx.aldador.utils.Route> paths = new ArrayList<>();
    public ArrayList<String> openrouteWalkingLegs = new ArrayList<String>();

    public double walkDistance;
    public int vehicleCount;
    public String fromAlias = "";
    public String toAlias = "";
    public String routeAlias = "";

    /**
     * When UpdateService builds its alert request, it uses forwardCode if direction is 1 and
     * returnCode otherwise.
     */
    public int forwardCode;
    public int returnCode;
    public int mapZoom;

    public String deviceId = "";
    public boolean loading = false;

    public boolean useDefault = true;
    public LatLng lastLocation;
    public boolean alertEnabled = false;
    public boolean refreshing = false;
    public int alertUnitNumber = 0;
    public RouteCodec.Detail[] details = null;
    /**
     * Taken from the uptime clock when the instance is built, so it is only comparable with other
     * SystemClock.uptimeMillis readings.
     */
    public long lastUpdate = SystemClock.uptimeMillis();

    public String lastGps = "";
    public String lastNet = "";
    public boolean isRouting = false;
    public boolean isPaused = false;
    public boolean lowDataUsage = false;
    public boolean showDetails = false;
    public ArrayList<LatLng> trail = new ArrayList<LatLng>();
    public Boolean visibleDefault = true;
    /**
     * Takes visibleDefault's value at construction; assigning visibleDefault later does not change
     * it.
     */
    public Boolean visible = visibleDefault;
    public int trailIndex = 0;
    public BusStop selectedStop;
    public BusStop originStop;
    public LatLng origin;
    public String statusMessage;
    public List<Route> routes;

    private AppState() {
    }

    /**
     * The private constructor makes this the only way to obtain the state.
     */
    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
            initialized = true;
        }
        return instance;
    }
    /**
     * Swaps in a new list instead of emptying the old one, so a caller still holding the old list
     * keeps its contents. UpdateService clears this list in place instead.
     */
    public void clearVehicles() {
        vehicles = new ArrayList<EconomicRecord>();
    }

    /**
     * Returns lastLocation only when the default is switched off and a location exists. For
     * example, useDefault true or lastLocation null both yield defaultLocation.
     */
    public LatLng getLocation() {
        if (!useDefault && lastLocation != null) {
            return lastLocation;
        } else {
            return defaultLocation;
        }
    }

    /**
     * A saved route brings its saved direction, which is 0 if none was stored. Otherwise the given
     * route starts in direction 0. In both cases loading is reset first.
     */
    public void restoreRoute(Context context, int defaultRoute) {
        loading = false;
        if (Prefs.hasLastRoute(context)) {
            routeId = Prefs.getLastRoute(context);
            direction = Prefs.getLastDirection(context);
        } else {
            routeId = defaultRoute;
            direction = 0;
        }
    }
}
