/*
 * Shows one planned trip on a map and keeps it updated with live bus positions, arrival estimates
 * and a list of steps in a bottom sheet. onCreate picks selectedRoute from appState.routes by the
 * "suggested" extra and sizes the per-slot arrays routeIndexes, busesPerStop and labelsPerStop,
 * with one slot per transport step. refreshRouteData, first at once and then every 15 seconds on
 * routeTimer, builds request strings. fetchRouteData sends each one on its own thread, and
 * onStatusUpdate decodes the reply on the UI thread and passes each route record to
 * updateBusEstimates, which fills the slots and replaces the bus markers. fillStepsFirst then
 * rebuilds the step list, picking one bus per step through findBusIndex. An optional alert uses
 * alertTimer and a later one-shot timer to send a notification. Low power mode hides the map and
 * skips marker and route drawing.
 */
package com.mx.aldador;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.directions.route.RouteException;
import com.directions.route.RoutingListener;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.ui.IconGenerator;
import com.mx.aldador.adapter.BusSelectionAdapter;
import com.mx.aldador.adapter.StepsAdapter;
import com.mx.aldador.adapter.TransbordoAdapter;
import com.mx.aldador.model.AppState;
import com.mx.aldador.model.Route;
import com.mx.aldador.utils.AppHelper;
import com.mx.aldador.utils.BusStop;
import com.mx.aldador.utils.DatabaseAccess;
import com.mx.aldador.utils.EconomicRecord;
import com.mx.aldador.utils.GeoUtils;
import com.mx.aldador.utils.MessageHeader;
import com.mx.aldador.utils.PolylineCodec;
import com.mx.aldador.utils.RemoteFetchTask;
import com.mx.aldador.utils.RouteInfo;
import com.mx.aldador.utils.StatusCallback;
import com.mx.aldador.utils.StopQuery;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TravelActivity extends AppCompatActivity
        implements OnMapReadyCallback, RoutingListener,
        StatusCallback,
        GoogleMap.OnMarkerClickListener,
        CompoundButton.OnCheckedChangeListener,
        BusSelectionAdapter.BusCheckListener,
        View.OnClickListener,
        LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, RemoteFetchTask.ResultCallback {

    public static final PatternItem DOT_PATTERN = new Dot();
    public static final PatternItem DASH_PATTERN = new Dash(10.0f);
    public static final PatternItem GAP_PATTERN = new Gap(10.0f);

    /**
     * Gap first, then a 10 px dash, repeated along the line. Every dashed walking line drawn here
     * uses this list: walking steps in drawSelectedRoute, the lines in drawWalkingRoutes and
     * drawBlackPath.
     */
    public static final List<PatternItem> PATTERNS =
            Arrays.asList(GAP_PATTERN, DASH_PATTERN);

    /**
     * Holds the last thread started. That is either the DirectionsThread from
     * startDirectionsThread or the helper thread in drawWalkingRoutes, and the second replaces the
     * first in this field.
     */
    private Thread directionsThread;
    private List<Polyline> walkingLines;
    /**
     * Minutes chosen in the alert dialog: 5, 15, 30 or 60, or 0 after cancel. startAlertTimer
     * waits this long, and checkApproachingBus only notifies while it is above 0.
     */
    private int alertMinutes;
    /**
     * Route id of each slot, written by refreshRouteData in transport-step order. onCreate sizes
     * it and leaves it null when the route has no paths, in which case routeIndexOf always answers
     * slot 0.
     */
    private int[] routeIndexes;
    /**
     * Route loaded most recently by drawRoute from DatabaseAccess. It is reset to null before each
     * load.
     */
    private com.mx.aldador.utils.Route drawnRoute;
    /**
     * Route ids already drawn by updateBusEstimates or onStatusUpdate, so each one is drawn once.
     * onCreate seeds it with 0, so before the map loads its size is 1, which is the case
     * updateBusEstimates tests.
     */
    private ArrayList<Integer> activeRouteIds;
    /**
     * One entry per record of the latest reply, parsed from characters 1 to 4 of the record, or 0.
     * fillStepsFirst reads it by slot index, so record order is taken as slot order.
     */
    private ArrayList<Integer> passedCounts;
    /**
     * 0 until the map's loaded callback fires, then 1 for good. updateBusEstimates and
     * onStatusUpdate draw route lines by id only once it is 1.
     */
    private int cameraIdle;
    private BottomSheetBehavior bottomSheet;
    private Button btnExpand;
    private Button btnConsumo;
    private Button btnCollapse;
    private ConstraintLayout notificationView;
    private Timer routeTimer;
    private Timer alertTimer;
    private Timer backupTimer;
    /**
     * Unit numbers the user ticked in the alert dialog, added by onBusSelected and removed by
     * onBusDeselected or after a notification. When it becomes empty, checkApproachingBus stops
     * the alert.
     */
    private List<Long> pendingBuses;
    /**
     * Id for notifications before Android O. It is incremented after each one, so those
     * notifications stack instead of replacing each other.
     */
    private short notificationId;
    /**
     * True while the map is hidden. updateBusEstimates then adds no markers and draws no routes,
     * but it still fills the slots used by the step list.
     */
    private boolean lowPowerMode;
    /**
     * Value from characters 1 to 4 of the record being parsed. A bus whose occupancy is above it,
     * except in state 4, is marked invalid, and the state 1 marker logic in updateBusEstimates
     * compares occupancy against it.
     */
    private int currentCalif;
    /**
     * Set per transport step by readCalif in refreshRouteData, logged, and set back to 0 in the
     * same step.
     */
    private int calif;
    private int suggestedIndex;
    /**
     * Origin text from the "origen" extra, kept only when longer than one character. onCreate
     * tests it before requesting walking directions.
     */
    private String origin = "";
    private Switch alertSwitch;
    private GoogleApiClient googleApiClient;
    private AppState appState;
    /**
     * Null until onMapReady. In low power mode it stays null until the user turns that mode off.
     */
    private GoogleMap map;
    private Marker destinationMarker;
    private Route selectedRoute;
    private int lastDirection;
    /**
     * lastDirection and lastRouteId end each refresh holding the values of the last transport
     * step.
     */
    private int lastRouteId;
    /**
     * Buses per slot, cleared at the start of every non-empty reply (of a local route, at the
     * start of every refresh).
     */
    private List<EconomicRecord>[] busesPerStop;
    /**
     * Text labels per slot, parallel in purpose to busesPerStop. updateBusEstimates adds one or
     * more labels per bus, and clearBusSlots empties them with the buses.
     */
    private List<String>[] labelsPerStop;
    /**
     * nearestBus and nearestEta are written by updateBusEstimates for the bus whose nearest stop
     * id lies farthest past the reference stop, as traced there.
     */
    private EconomicRecord nearestBus = null;
    private String nearestEta = "";
    /**
     * Pairs of path.routeId and endIndex, appended once per transport step on every local refresh
     * and never cleared here. routeIndexOf takes the first match, so the oldest pair for an id
     * decides its slot.
     */
    private List<Integer> seenRouteIds = new ArrayList<>();
    /**
     * Walking line colors, cycled by index in drawWalkingRoutes.
     */
    private int[] lineColors = {
            R.color.azulLeon
    };
    private boolean centerPending = true;
    private double lastDistance = 0.0;
    /**
     * Bus markers per route id. Each updateBusEstimates call that gets this far removes the
     * previous markers of its route and stores the new list.
     */
    private HashMap<Integer, ArrayList<Marker>> routeMarkers = new HashMap<>();
    /**
     * Bus headings whose stops are read from heading - 1. onCreate fills it, and fillStepsFirst
     * and fillSteps also use it to decide when the step's headsign names the destination.
     */
    List<Integer> priorityRoutes = new ArrayList<>();
    /**
     * Bus headings whose stops are read from heading - 2, filled in onCreate pairwise with
     * priorityRoutes.
     */
    List<Integer> alternateRouteIds = new ArrayList<>();
    /**
     * Error counter shared by showNoNetwork and onStatusUpdate. Each processed reply record sets
     * it back to 0, so onStatusUpdate's toast needs more than three failures in a row.
     */
    public int errorCount = 0;
    public Map cacheA = new HashMap<>();
    public Map cacheB = new HashMap<>();
    /**
     * isBefore treats a fromDate equal to this text as earlier than any date.
     */
    public String defaultDate = "2022-01-01 00:00:00";
    /**
     * fetchRouteData sends nothing while this is true. onStatusUpdate and the failure paths of
     * fetchRouteData set it back to false.
     */
    public boolean requestInFlight = false;

    /**
     * Starts a DirectionsThread from start. The target becomes the fixed point below when the
     * second trail point is less than 100 from it by GeoUtils.distanceMeters; a trail of fewer
     * than two points keeps stop.
     */
    private void startDirectionsThread(LatLng start, LatLng stop) {
        ArrayList<LatLng> trail = appState.trail;
        LatLng target = trail != null && trail.size() > 1
                && GeoUtils.distanceMeters(appState.trail.get(1), new LatLng(21.196263, -101.705095)) < 100.0
                ? new LatLng(21.196263, -101.705095) : stop;

        directionsThread = new DirectionsThread(this, start, target);
        directionsThread.start();
    }

    /**
     * Reads "calif" from the private "gradeResult" preferences, defaulting to 0, then writes 0
     * back with a synchronous commit. A stored value is therefore returned once, and later calls
     * get 0 until something stores a new value.
     */
    private int readCalif() {

        SharedPreferences sharedPrefs;
        int calif = 0;
        sharedPrefs = this.getSharedPreferences(
                "gradeResult", MODE_PRIVATE);
        calif = sharedPrefs.getInt("calif", 0);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("calif", 0);
        editor.commit();

        return calif;

    }

    /**
     * Called from the alertTimer thread. The Timer for the approach check is created on the UI
     * thread.
     */
    private void postApproachTimer() {
        runOnUiThread(() -> startApproachTimer());
    }


    /**
     * Runs on a Timer thread. With an alert set and buses pending, it notifies about the bus with
     * the lowest etaMinutes across all slots and cancels the alert timer. Views are touched only
     * through runOnUiThread. Any exception ends the check without a message.
     */
    private void checkApproachingBus() {

        try {
            if (busesPerStop != null && busesPerStop.length > 0
                    && pendingBuses.size() > 0 && alertMinutes > 0) {
                EconomicRecord candidate = null;
                for (int i = 0; i < busesPerStop.length; i++) {
                    for (int j = 0; j < busesPerStop[i].size(); j++) {
                        EconomicRecord bus = busesPerStop[i].get(j);
                        // The strict comparison keeps the first bus found on a tie, scanning slot
                        // 0 first. The pick does not look at pendingBuses or at alertMinutes.
                        if (candidate == null || candidate.etaMinutes > bus.etaMinutes) {
                            candidate = bus;
                        }
                    }
                }
                notifyArrival("La unidad se " + candidate.label + " se acerca");
                // Boxing to Long makes this List.remove(Object), removing the id by value. A
                // primitive int argument would select remove(int index) instead.
                pendingBuses.remove(Long.valueOf(candidate.unitNumber));
                alertTimer.cancel();
                alertTimer = null;
                runOnUiThread(() -> resetAlertSwitch());

            }
            // Runs even after a notification. Once the list is empty the switch is turned off on
            // the UI thread, and setChecked(false) also reaches onCheckedChanged.
            if (pendingBuses.size() == 0) {
                alertTimer.cancel();
                alertTimer = null;
                runOnUiThread(() -> resetAlertSwitchUi());
            }
        } catch (Exception ex) {

        }
    }


    /**
     * Straight-line distance in meters from android.location.Location.distanceTo. A null point
     * gives 0, so findBusIndex's 500 m test never skips a bus without a position.
     */
    private float distanceMeters(LatLng start, LatLng stop) {

        if (start == null || stop == null)
            return 0.0f;

        Location location1 = new Location("network");
        Location location2 = new Location("network");

        location1.setLatitude(start.latitude);
        location1.setLongitude(start.longitude);
        location2.setLatitude(stop.latitude);
        location2.setLongitude(stop.longitude);

        return location1.distanceTo(location2);

    }

    /**
     * Draws every step of the route picked by the "suggested" extra: walking steps as black dashed
     * lines, transport steps as solid green lines, then markers at boarding, alighting and
     * intermediate stops. The camera is then animated to appState.lastLocation at zoom 15. Any
     * exception is printed and stops drawing at that point, leaving what was already drawn.
     */
    private void drawSelectedRoute() {
        try {
            // Counts transport steps seen so far. Every transport step ends up green either way.
            int counter = 0;
            List<String> markedStopNames = new ArrayList<>();
            if (appState.routes != null && appState.routes.size() > 0
                    && getIntent() != null && getIntent().getExtras() != null) {
                // getInt returns 0 when the key is absent, so the first route is used by default.
                // An index past the end draws nothing.
                int routeToCenter = getIntent().getExtras().getInt("suggested");

                if (routeToCenter < appState.routes.size()) {
                    selectedRoute = appState.routes.get(routeToCenter);

                    BusStop endStopOfWalking = null;

                    for (int i = 0; i < selectedRoute.steps.length; i++) {

                        Route.RouteStep step2 = selectedRoute.steps[i];
                        if (step2 == null)
                            continue;
                        int color = step2.kind == Route.StepType.WALKING ? Color.BLACK : Color.GREEN;
                        PolylineOptions polyOptions = new PolylineOptions();
                        if (step2.kind == Route.StepType.WALKING) {
                            polyOptions.startCap(new RoundCap());
                            polyOptions.endCap(new RoundCap());
                            polyOptions.pattern(PATTERNS);
                        } else {
                            if (counter == 1)
                                color = Color.GREEN;
                            counter++;
                        }

                        if (step2.polyline != null) {
                            // A local transport step with a polyline draws its stored path forward
                            // in the step color. A step with no path draws nothing here.
                            if (selectedRoute.source == Route.RouteSource.LOCAL && step2.kind == Route.StepType.TRANSPORT) {
                                if (step2.path != null) {

                                    PolylineOptions startLine = step2.path.buildForwardLine(true, color);

                                    map.addPolyline(startLine.width(10.0f).color(color));
                                }
                            } else {
                                if (step2.kind == Route.StepType.TRANSPORT) {
                                    if (step2.lineName != null && !step2.lineName.contains("L")) {
                                        int route = step2.path != null ? step2.path.routeId : step2.startIndex;
                                    } else {
                                        int route = step2.startIndex;
                                    }
                                }
                                // Non-local steps and walking steps draw the decoded encoded
                                // polyline, so walking steps get the dashed pattern set above.
                                polyOptions.addAll(PolylineCodec.decodePolyline(step2.polyline));
                                map.addPolyline(polyOptions.width(10.0f).color(color));
                            }
                        } else if (selectedRoute.source == Route.RouteSource.LOCAL && step2.kind == Route.StepType.TRANSPORT && step2.path != null) {
                            DatabaseAccess db = new DatabaseAccess(TravelActivity.this);
                            PolylineOptions startLine = step2.startIndex == 1
                                    ? db.getRouteById(step2.path.routeId).buildForwardLine(true, 0)
                                    : db.getRouteById(step2.path.routeId).buildReturnLine(true, 0);
                            db.close();
                            map.addPolyline(startLine.width(10.0f).color(color));
                        }


                        if (step2.from != null) {

                            // A stop name containing CALLE or ENTRE is replaced by an empty label,
                            // so its marker shows only the stop icon.
                            String label = step2.from.name.toUpperCase(Locale.ROOT);

                            if (!label.isEmpty() && (label.contains("CALLE") || label.contains("ENTRE")))
                                label = "";

                            // A boarding stop is not drawn again when its name is already in
                            // markedStopNames, or when it lies within 50 of the previous alighting stop by
                            // GeoUtils.distanceMeters. This way a transfer shows one marker.
                            if ((markedStopNames.size() > 0 && markedStopNames.contains(step2.from.name))
                                    || (endStopOfWalking != null && GeoUtils.distanceMeters(endStopOfWalking.location, step2.from.location) <= 50.0)) {
                                Log.wtf("ignoramos paradero", "success");
                            } else {

                                map.addMarker(new MarkerOptions().position(step2.from.location).title("Camina hasta la Parada " + step2.from.name).
                                        snippet("")
                                        .icon(BitmapDescriptorFactory.fromBitmap(
                                                createMarkerBitmap(label, 0,
                                                        R.drawable.busstop3)))
                                );

                            }

                        }

                        if (step2.to != null) {

                            String label = step2.to.name.toUpperCase(Locale.ROOT);

                            if (!label.isEmpty() && (label.contains("CALLE") || label.contains("ENTRE")))
                                label = "";

                            // Remembered so the next step's boarding stop can be skipped when it
                            // lies within 50 of this alighting stop.
                            endStopOfWalking = step2.to;
                            map.addMarker(new MarkerOptions().position(step2.to.location).title("Camina hasta la Parada " + step2.to.name).
                                    snippet("")
                                    .icon(BitmapDescriptorFactory.fromBitmap(
                                            createMarkerBitmap(label, 0,
                                                    R.drawable.busstop3)))
                            );

                            // Adding the alighting name keeps an intermediate stop with the same
                            // name from getting a second marker.
                            markedStopNames.add(step2.to.name);

                        }

                        // Intermediate stops are looked up with endIndex as the route and
                        // startIndex as the direction. For a path with an alternate they come from
                        // path.routeId instead.
                        List<BusStop> intermediateStops = StopQuery.getStopsByRoute(this, step2.endIndex, step2.startIndex);

                        if (step2.path != null && step2.path.hasAlternate) {

                            intermediateStops = StopQuery.getStopsByRoute(this, step2.path.routeId, step2.startIndex);


                        }

                        if (step2.to != null && step2.from != null && intermediateStops != null) {
                            for (int iStop = 0; iStop < intermediateStops.size(); iStop++) {
                                BusStop busStop = intermediateStops.get(iStop);

                                // Stops whose name is already in markedStopNames are not drawn
                                // again. Each drawn stop adds its name, so repeated names across
                                // steps show once.
                                if (busStop == null || markedStopNames.size() <= 0 || !markedStopNames.contains(busStop.name)) {

                                    String label = busStop.name.toUpperCase(Locale.ROOT);

                                    if (!label.isEmpty() && (label.contains("CALLE") || label.contains("ENTRE")))
                                        label = "";

                                    if (step2.startIndex == 2 && step2.path.hasAlternate) {

                                        // En rutas alternas basta con que la parada quede de un lado del tramo
                                        if (step2.from.id < busStop.id || step2.to.id > busStop.id) {

                                            // Route ids 476 to 519 get a labeled stop marker built
                                            // by createMarkerBitmap, and other routes get the
                                            // plain stop icon.
                                            if (step2.endIndex >= 476 && step2.endIndex <= 519) {
                                                map.addMarker(new MarkerOptions().position(busStop.location).title(busStop.name).snippet("").icon(BitmapDescriptorFactory.fromBitmap(
                                                                createMarkerBitmap(busStop.name, 0,
                                                                        R.drawable.busstop3)))
                                                );
                                            } else {
                                                map.addMarker(new MarkerOptions().position(busStop.location).title(busStop.name).snippet("").icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                                                        R.drawable.busstop3)))
                                                );
                                            }

                                            markedStopNames.add(busStop.name);

                                        }

                                    } else if (step2.from.id < busStop.id && step2.to.id > busStop.id) {

                                        // Outside alternate paths a stop is drawn only when its id
                                        // lies strictly between the boarding and alighting ids.
                                        // For example, boarding id 10 and alighting id 20 draw ids
                                        // 11 to 19.
                                        if (step2.endIndex >= 476 && step2.endIndex <= 519) {
                                            map.addMarker(new MarkerOptions().position(busStop.location).title(busStop.name).snippet("").icon(BitmapDescriptorFactory.fromBitmap(
                                                            createMarkerBitmap(busStop.name, 0,
                                                                    R.drawable.busstop3)))
                                            );
                                        } else {
                                            map.addMarker(new MarkerOptions().position(busStop.location).title(busStop.name).snippet("").icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                                                    R.drawable.busstop3)))
                                            );
                                        }

                                        markedStopNames.add(busStop.name);

                                    }
                                }

                            }
                        }

                    }


                    // The camera move needs a known current location and a map. The target is
                    // appState.lastLocation at zoom 15.
                    if (appState != null && appState.getLocation() != null && map != null) {

                        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                        boundsBuilder.include(appState.getLocation());
                        boundsBuilder.include(appState.origin);

                        LatLngBounds bounds = boundsBuilder.build();

                        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(appState.lastLocation, 15.0f);
                        map.animateCamera(cu);

                    }
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a route or line id to its slot in busesPerStop. It tries an exact match first, then a
     * slot equal to id - 1 or id - 2, then the slot of the step that put the id in seenRouteIds,
     * and otherwise returns 0. Example: routeIndexes {244, 300} and lineId 246 give slot 0, via
     * 244 + 2.
     */
    private int routeIndexOf(int lineId) {
        if (routeIndexes == null) return 0;
        for (int i = 0; i < routeIndexes.length; i++) {
            if (lineId == routeIndexes[i]) return i;
        }

        // Buscamos por los tres id que podrian hacer referencia a la misma ruta

        for (int i = 0; i < routeIndexes.length; i++) {
            if (lineId == routeIndexes[i] || lineId == (routeIndexes[i] + 1) || lineId == (routeIndexes[i] + 2)) return i;
        }


        // Each transport step adds its two ids in slot order, so position i belongs to slot i / 2.
        try {
            for (int i = 0; i < seenRouteIds.size(); i++) {
                // Example: seenRouteIds [300, 301, 410, 412] and lineId 412 match at position 3,
                // which gives slot 1.
                if (lineId == seenRouteIds.get(i)) return i / 2;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Linear scan for the stop of routeId in the given direction nearest to coords by
     * GeoUtils.distanceMeters. A tie keeps the earlier stop. It returns null when coords is null
     * or the query returns no stops.
     */
    private BusStop findNearestStop(LatLng coords, int routeId, int direction) {
        BusStop closestStop = null;
        List<BusStop> stops = StopQuery.getStopsByRoute(this, routeId, direction);
        if (coords != null && stops != null && stops.size() > 0) {
            closestStop = stops.get(0);
            double distance = GeoUtils.distanceMeters(coords, closestStop.location);
            for (int i = 1; i < stops.size(); i++) {
                BusStop stop = stops.get(i);
                double currentDistance = GeoUtils.distanceMeters(coords, stop.location);
                if (distance > currentDistance) {
                    distance = currentDistance;
                    closestStop = stop;
                }
            }
        }
        return closestStop;
    }

    /**
     * One-shot run of checkApproachingBus 10000 ms after this call; the timer then ends its thread.
     */
    private void startApproachTimer() {

        Timer t = new Timer();

        t.schedule(new TimerTask() {
            @Override
            public void run() {
                checkApproachingBus();
                // Cancelling inside the task ends this Timer's thread after its single run.
                t.cancel();
            }
        }, 10000);

    }

    /**
     * Runs on the UI thread. setChecked(false) calls onCheckedChanged with false, which also
     * cancels alertTimer if it is set.
     */
    private void resetAlertSwitch() {
        alertSwitch.setChecked(false);
    }

    private void resetAlertSwitchUi() {
        alertSwitch.setChecked(false);
    }


    private void expandSheet(View view) {
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void collapseSheet(View view) {
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void closeScreen(View view) {
        finish();
    }

    /**
     * Posts an "Autobús cercano" notification with the given text. On Android O and later it
     * registers channel "channel-id" with high importance on every call and uses the fixed id
     * 12345, so each new alert replaces the previous one. Earlier versions use the field
     * notificationId, incremented after each post, and add a 500 ms vibration.
     */
    private void notifyArrival(String text) {
        NotificationManager manager;
        NotificationCompat.Builder mBuilder;
        manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Autobús cercano")
                .setContentText(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = "channel-id";
            String channelName = "Channel Name";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mNotificationManager.createNotificationChannel(mChannel);
            // This local variable shadows the field, so the field changes only on the pre-O path.
            int notificationId = 12345;
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Autobús cercano")
                    .setContentText(text)
                    .setVibrate(new long[]{100, 250})
                    .setLights(0xffffff00, 500, 5000)
                    .setAutoCancel(true);
            Notification notification = notificationBuilder.build();
            mNotificationManager.notify(notificationId, notification);
        } else {
            manager.notify(notificationId, mBuilder.build());
            notificationId++;
            vibrate();
        }
    }

    /**
     * Loads routeId from DatabaseAccess and draws it in the given direction: 1 draws the forward
     * line, 2 the return line, any other value draws both with their start and end markers. An id
     * missing from the database draws nothing.
     */
    private void drawRoute(long routeId, long direction, boolean isFinal, int color) {
        drawnRoute = null;
        DatabaseAccess database = new DatabaseAccess(this);
        drawnRoute = database.getRouteById(routeId);
        database.close();
        if (drawnRoute == null)
            return;

        // For these six ids both lines and both end markers are drawn first. The direction branch
        // below still runs, so one of them is drawn again.
        if (routeId == 616 || routeId == 619 || routeId == 340 || routeId == 355 || routeId == 625 || routeId == 628) {
            // Imprimimos ambos caminos.
            PolylineOptions startLine = drawnRoute.buildForwardLine(isFinal, color);
            PolylineOptions endLine = drawnRoute.buildReturnLine(isFinal, color);
            map.addPolyline(startLine);
            map.addPolyline(endLine);
            drawnRoute.drawStart(map);
            drawnRoute.drawEnd(map);
        }

        if (direction == 1) {
            // Start coordinates of "0,0" stop the forward draw before anything is added.
            if (drawnRoute.startCoords.equals("0,0"))
                return;
            PolylineOptions startLine = drawnRoute.buildForwardLine(isFinal, color);
            map.addPolyline(startLine);
            // Only a non-final draw adds the start marker.
            if (!isFinal) {
                drawnRoute.drawStart(map);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng lng : startLine.getPoints()) {
                    builder.include(lng);
                }
            }
        } else if (direction == 2) {
            if (drawnRoute.endCoords.equals("0,0"))
                return;
            PolylineOptions endLine = drawnRoute.buildReturnLine(isFinal, color);
            map.addPolyline(endLine);
            if (!isFinal) {
                drawnRoute.drawEnd(map);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng lng : endLine.getPoints()) {
                    builder.include(lng);
                }
            }
        } else {
            PolylineOptions startLine = drawnRoute.buildForwardLine(isFinal, color);
            PolylineOptions endLine = drawnRoute.buildReturnLine(isFinal, color);
            map.addPolyline(startLine);
            map.addPolyline(endLine);
            drawnRoute.drawStart(map);
            drawnRoute.drawEnd(map);
        }

    }

    /**
     * Since errorCount is incremented before the test, the test always passes. Each call therefore
     * shows the toast on the UI thread and resets the count to 0.
     */
    private void showNoNetwork() {
        Log.wtf("*********error ", "network");
        errorCount++;
        if (errorCount >= 1) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TravelActivity.this, "Sin conexion a internet, favor de verificar.", Toast.LENGTH_LONG).show();
                }
            });
            errorCount = 0;
        }
    }

    /**
     * Vibrates once for 500 ms, with VibrationEffect from Android O on and the older long overload
     * before it.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(500);
        }
    }

    /**
     * Disconnects any previous client first, since onMapReady can run again when low power mode is
     * turned off. It then connects a new Location Services client with this activity as both
     * callbacks.
     */
    protected synchronized void buildGoogleApi() {
        if (googleApiClient != null)
            googleApiClient.disconnect();
        googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

        googleApiClient.connect();
    }

    /**
     * Called from onStatusUpdate once per route record, with the route id and direction after
     * remapping. It draws the route once the camera has been idle. It then matches each bus to its
     * nearest stop and computes an ETA in minutes, which it writes back into etaMinutes. Finally it
     * fills this route's busesPerStop and labelsPerStop slot and replaces the route's bus markers.
     */
    public void updateBusEstimates(List<EconomicRecord> buses, int routeId, int offset) {


        // The loaded callback is registered again on every call. Once the map has loaded,
        // cameraIdle stays 1.
        if (!lowPowerMode) {
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                @Override
                public void onMapLoaded() {
                    cameraIdle = 1;
                }
            });

            if (cameraIdle == 1) {
                if (activeRouteIds != null && !activeRouteIds.contains(routeId) && appState.showDetails) {
                    // offset is the direction here. For example, routeId 246 with direction 2
                    // draws route 244 in direction 2, and 246 is recorded as drawn.
                    drawRoute(routeId - offset, offset, false, 0);
                    activeRouteIds.add(routeId);
                }
            } else if (cameraIdle == 0 && activeRouteIds.size() == 1 && appState.showDetails) {
                drawRoute(routeId - offset, offset, false, 0);
            }
        }


        // These early returns leave this route's slot and its old markers as they were.
        if (buses == null || buses.size() <= 0 || appState.routes.size() <= 0)
            return;

        if (selectedRoute == null || selectedRoute.steps == null || selectedRoute.steps.length <= 0)
            return;
        EconomicRecord firstBus = buses.get(0);
        // Headings listed in priorityRoutes resolve to heading - 1 and those in alternateRouteIds
        // to heading - 2. So a pair such as 245 and 246 both read the stops of route 244. dual
        // marks either case; isAlternate marks only the alternate one.
        int realRoute = firstBus.heading;
        boolean dual = false;
        boolean isAlternate = false;
        if (priorityRoutes.contains(firstBus.heading)) {
            realRoute = firstBus.heading - 1;
            dual = true;
        } else if (alternateRouteIds.contains(firstBus.heading)) {
            realRoute = firstBus.heading - 2;
            dual = true;
            isAlternate = true;
        }
        // Stops are read for the remapped route, using the first bus's subType as direction. Every
        // bus in the list is treated as belonging to the first bus's slot.
        List<BusStop> stops = StopQuery.getStopsByRoute(this, realRoute, firstBus.subType);
        if (stops == null || stops.size() <= 0)
            return;
        int index = routeIndexOf(firstBus.heading);
        BusStop busStop = null;
        // The reference stop is the stop nearest to the end of the first transport step whose
        // endIndex matches the heading. A match also counts when endIndex is heading + 1 with
        // subType 1, or realRoute + 1 for an alternate. For example, heading 245 in priorityRoutes
        // reads route 244 and matches a step whose endIndex is 245.
        for (Route.RouteStep step : selectedRoute.steps) {
            if (step.kind != Route.StepType.TRANSPORT) {
                continue;
            } else if (step.endIndex == firstBus.heading || (firstBus.subType == 1 && step.endIndex == firstBus.heading + 1) ||
                    (isAlternate && step.endIndex == (realRoute + 1))) {
                LatLng coords = step.end;
                if (coords != null) {
                    busStop = stops.get(nearestStopIndex(dual, coords, stops));
                    break;
                }
            }
        }

        ArrayList<Marker> newMarkers = new ArrayList<>();

        if (busStop != null) {
            // stopIndexes[i] is the index within stops of the stop nearest to bus i, so stopIndexes stays aligned
            // with buses.
            int[] stopIndexes = new int[buses.size()];
            int currentId = 0;
            for (int i = 0; i < buses.size(); i++) {
                EconomicRecord bus = buses.get(i);
                if (currentId == 0) currentId = bus.heading;
                if (bus == null) continue;
                Log.wtf("distanciacercana eco:: ", "" + bus.unitNumber);
                if (bus.unitNumber == 11453) {
                    Log.wtf("distanciacercana eco:: ", "" + bus.unitNumber);
                }

                stopIndexes[i] = nearestStopIndex(dual, bus.position, stops);
            }
            Log.wtf("infocamion::", "**************************");
            // minDiff starts at 0 and keeps the lowest busStop.id - stop.id seen so far. A bus
            // becomes nearestBus only when its nearest stop id lies past the reference stop by
            // more than any earlier bus. Example with reference id 10: a bus at stop 12 gives -2
            // and wins, a bus at stop 15 gives -5 and wins, a bus at stop 8 gives 2 and does not.
            int minDiff = 0;
            for (int i = 0; i < stopIndexes.length; i++) {
                BusStop stop = stops.get(stopIndexes[i]);
                EconomicRecord bus = buses.get(i);
                Log.wtf("infocamion::", bus.unitNumber + ":" + bus.dateTime + ":" + bus.subType + ":" + bus.position + ":" + stop.name + ":" + stop.travelTime);
                BusStop firstStop;
                try {
                    firstStop = stops.get(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    firstStop = null;
                }
                // Buses with a unit number of 0 or less get no marker and no slot entry.
                if (bus.unitNumber > 0) {

                    // State 7 carries minutes from the server in etaMinutes. The marker text and the
                    // slot label keep the sign, while etaMinutes is stored as its absolute value. For
                    // example, etaMinutes -4 shows "-4 min." and is stored as 4.
                    if (bus.ticketCount == 7) {

                        int minutesValue = (int) bus.etaMinutes;
                        bus.etaMinutes = Math.abs(minutesValue);

                        if (map != null) {
                            String minutes = bus.valid ? minutesValue + " min." : "";

                            if (!lowPowerMode)
                                newMarkers.add(map.addMarker(new MarkerOptions()
                                        .position(bus.position)
                                        .title("Autobús: " + bus.label)
                                        .snippet("")
                                        .icon(BitmapDescriptorFactory.fromBitmap(
                                                createMarkerBitmap(minutes + "#" + bus.label, 0, R.drawable.marker_green)))
                                ));
                        }

                        busesPerStop[index].add(bus);
                        labelsPerStop[index].add(minutesValue + " min");

                    } else {

                        // ETA in minutes, built from the cumulative travelTime of the stops.
                        // Example for state 2: bus stop travelTime 12, reference stop travelTime
                        // 20 and etaMinutes 3 give |12 - 20| - 2 = 6, then 6 + 3 = 9. A bus whose
                        // nearest stop is the reference stop starts from 0.
                        double fallback = 0.0;
                        double eta;
                        if (bus.ticketCount == 4) {
                            // For state 4 this starting value and the stop difference below are
                            // both overwritten further down by fareCode + 1.
                            eta = Math.abs(busStop.travelTime) + 1;
                        } else {
                            eta = 0.0;
                        }

                        if (stop.travelTime > 0 || busStop.travelTime > 0) {
                            eta += Math.abs(stop.travelTime - busStop.travelTime) - 2;
                        }

                        // Reference equality holds when both come from the same stops list entry,
                        // so a bus at the reference stop restarts from 0.
                        if (stop == busStop) {
                            eta = 0.0;
                        }

                        if (bus.ticketCount == 2) {
                            eta += (double) bus.etaMinutes;
                        } else if (bus.ticketCount == 4) {
                            // State 4 example: fareCode 5 and a reference stop other than the
                            // first with travelTime 12 give 6 + 12 = 18. Both halves of the next
                            // test reduce to busStop != firstStop, so dual does not change this
                            // result.
                            eta = bus.fareCode + 1;
                            if ((busStop != firstStop && !dual) || (busStop != firstStop && dual)) {
                                eta += (double) busStop.travelTime;
                            }
                            // The override uses the absolute value, for example |8 - 0 + 12| = 20
                            // for stop travelTime 8, first stop 0 and reference 12.
                            if (bus.subType == 2 && bus.stage == 1 && !dual) {
                                eta = Math.abs(stop.travelTime - firstStop.travelTime + busStop.travelTime);
                            }
                        }
                        if (bus.unitNumber == 11453) {
                            Log.wtf("distanciacercana eco:: ", "" + bus.unitNumber);
                        }
                        eta = Math.abs(eta);
                        int diff = busStop.id - stop.id;

                        if (diff < minDiff) {
                            nearestBus = buses.get(i);

                            // When the ETA is 0 or less, it falls back to the minutes gap divided
                            // by 1000 and by sequence, in integer division. For example, 6000 and
                            // sequence 2 give 3. A gap under 1000 gives 0.
                            if (eta <= 0 && (stop.score > 0 || busStop.score > 0) && nearestBus.sequence > 0) {
                                int minutesDiff = Math.abs(stop.timeMinutes - busStop.timeMinutes);
                                if (minutesDiff > 0) {
                                    eta = minutesDiff / 1000 / nearestBus.sequence;
                                }
                            }

                            // Above 3 minutes the label shows the number. nearestEta truncates it,
                            // for example "9min", while the slot label keeps the double, for
                            // example "9.0 min". 3 or less shows "Por llegar".
                            if (eta > 3) {
                                nearestEta = (int) eta + "min";
                                labelsPerStop[index].add(eta + " min");
                            } else {
                                nearestEta = "Por llegar";
                                labelsPerStop[index].add("Por llegar");
                            }
                        } else {
                            diff = minDiff;
                        }
                        if (buses.size() > i) {
                            EconomicRecord current = buses.get(i);
                            // The same fallback is repeated, but it reads sequence from
                            // nearestBus, which can be a bus from an earlier iteration or an
                            // earlier call.
                            if (eta <= 0 && (stop.score > 0 || busStop.score > 0) && nearestBus.sequence > 0) {
                                int minutesDiff = Math.abs(stop.timeMinutes - busStop.timeMinutes);
                                if (minutesDiff > 0) {
                                    eta = minutesDiff / 1000 / nearestBus.sequence;
                                }
                            }
                            // The bus goes into the slot whatever its stop difference, so the slot
                            // holds every bus with a positive unit number.
                            busesPerStop[index].add(current);
                            notificationView.setVisibility(View.INVISIBLE);
                            if (map != null) {
                                int state = bus.ticketCount;
                                // A state 1 bus at occupancy 0 with currentCalif 1 and fareCode 0
                                // is raised to 1. It then meets occupancy >= currentCalif below
                                // and shows orange as passed. findBusIndex later reads this raised
                                // value.
                                if (state == 1 && bus.occupancy == 0 && (currentCalif == 1 && bus.fareCode == 0)) {
                                    bus.occupancy += 1;
                                }
                                int markerId;
                                String txtEstado;
                                int passed;
                                // Orange "Unidad ya paso" for a state 1 bus at or above
                                // currentCalif with fareCode 0. Gray "Por salir" for a state 4 bus
                                // whose nearest stop is the first stop. Green "Por llegar" for
                                // every other bus.
                                if (state == 1 && bus.occupancy >= currentCalif && bus.fareCode == 0) {
                                    markerId = R.drawable.marker_orange;
                                    txtEstado = "Unidad ya paso";
                                    passed = 1;
                                } else if (state == 4 && firstStop == stop) {
                                    txtEstado = "Por salir";
                                    passed = 0;
                                    markerId = R.drawable.ic_marker_strong_gray;
                                } else {
                                    txtEstado = "Por llegar";
                                    passed = 0;
                                    markerId = R.drawable.marker_green;
                                }

                                if (state == 1 || state == 4) {

                                    if (bus.statusCode > 0 && passed == 0) {
                                        markerId = R.drawable.marker_green_lite;
                                        // Example: eta 9 with statusCode 4 leaves 5. A statusCode
                                        // of 12 leaves -3, so eta becomes the fallback 0.
                                        double remaining = eta - bus.statusCode;

                                        // Sin senal: se descuenta el tiempo sin reportar, sin bajar de cero
                                        if (!(remaining < 0.0)) {
                                            fallback = remaining;
                                        }
                                        txtEstado = "Sin señal ";
                                        eta = fallback;
                                    }
                                }

                                // An invalid bus, marked in onStatusUpdate or findBusIndex, shows
                                // only its label. The "#" split in createMarkerBitmap then gives
                                // an empty time part.
                                String minutes = bus.valid ? (int) eta + " min." : "";

                                if (!lowPowerMode)
                                    newMarkers.add(map.addMarker(new MarkerOptions()
                                            .position(current.position)
                                            .title("Autobús: " + current.label)
                                            .snippet(txtEstado)
                                            .icon(BitmapDescriptorFactory.fromBitmap(
                                                    createMarkerBitmap(minutes + "#" + current.label, 0, markerId)))
                                    ));

                            }

                            // etaMinutes now holds this ETA in whole minutes. checkApproachingBus
                            // picks the lowest etaMinutes and fillStepsFirst displays it, so both
                            // read this value.
                            current.etaMinutes = (long) eta;
                            labelsPerStop[index].add(eta + " min");
                        } else {
                            notificationView.setVisibility(View.INVISIBLE);
                        }
                        minDiff = diff;
                    }
                }
            }
        } else {
            // Without a reference stop no ETA is computed. Every bus with unitNumber > 0 goes into
            // the slot. Only labels longer than one character get a marker: gray for state 5,
            // green otherwise.
            notificationView.setVisibility(View.INVISIBLE);
            for (EconomicRecord bus : buses) {
                int heading = bus.heading;
                if (bus.unitNumber > 0) {
                    busesPerStop[index].add(bus);
                    if (bus.label != null && bus.label.length() > 1) {
                        if (map != null) {
                            int markerId = bus.ticketCount == 5 ? R.drawable.ic_marker_strong_gray
                                    : R.drawable.marker_green;
                            if (!lowPowerMode) {
                                newMarkers.add(map.addMarker(new MarkerOptions()
                                        .position(bus.position)
                                        .title("Autobús: " + bus.label)
                                        .snippet("")
                                        .icon(BitmapDescriptorFactory.fromBitmap(
                                                createMarkerBitmap("#" + bus.label, 0, markerId)))
                                ));
                            }
                        }
                    }
                }
            }
        }
        // Markers are replaced only for positive route ids. A route id of 0 keeps collecting
        // markers that are never removed here.
        if (routeId > 0) {

            Log.wtf("DETECCION:::bl", newMarkers.size() + " idruta:" + routeId);
            clearRouteMarkers(routeId);
            routeMarkers.remove(routeId);
            routeMarkers.put(routeId, newMarkers);

            Log.wtf("DETECCION:::hb", routeMarkers.size() + " idruta:" + routeId);
        }
    }

    /**
     * Calls remove() on every marker stored for routeId, then empties the list. An unknown id or an
     * empty map does nothing, and an exception part-way leaves the list as it was.
     */
    public void clearRouteMarkers(Integer routeId) {

        if (routeMarkers == null || routeMarkers.size() <= 0)
            return;

        ArrayList<Marker> markers = routeMarkers.get(routeId);
        Marker marker;
        if (markers != null && markers.size() > 0) {

            try {
                Iterator iterator = markers.iterator();
                while (iterator.hasNext()) {
                    marker = (Marker) iterator.next();
                    marker.remove();
                }
                markers.clear();
            } catch (Exception ex) {

            }


        }
    }

    /**
     * Builds a new alert dialog each time the switch is turned on. It lists every slot through
     * BusSelectionAdapter, whose callbacks onBusSelected and onBusDeselected fill pendingBuses.
     * Four buttons choose alertMinutes, cancel resets everything, and accept starts the alert
     * timer only when a time is chosen. An exception while building leaves no dialog while the
     * switch stays on.
     */
    public void showAlertDialog() {

        try {
            Dialog dialog = new Dialog(TravelActivity.this);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.modal_alert_test);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            RecyclerView buses = dialog.findViewById(R.id.last_camiones);

            if (busesPerStop != null) {
                buses.setLayoutManager(layoutManager);
                buses.removeAllViews();
                buses.invalidate();
                // The adapter gets the slot arrays themselves, so it shows whatever the slots hold
                // when the dialog opens.
                buses.setAdapter(new BusSelectionAdapter(busesPerStop, this));
            }


            Button btn_5min = dialog.findViewById(R.id.btn_5min);
            Button btn_15min = dialog.findViewById(R.id.btn_15min);
            Button btn_30min = dialog.findViewById(R.id.btn_30min);
            Button btn_60min = dialog.findViewById(R.id.btn_60min);
            btn_5min.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_5min.setTextColor(Color.WHITE);
                    btn_5min.setBackgroundResource(R.drawable.marker_background_green);

                    btn_15min.setTextColor(Color.rgb(39, 174, 96));
                    btn_15min.setBackgroundResource(R.drawable.marker_background);

                    btn_30min.setTextColor(Color.rgb(39, 174, 96));
                    btn_30min.setBackgroundResource(R.drawable.marker_background);

                    btn_60min.setTextColor(Color.rgb(39, 174, 96));
                    btn_60min.setBackgroundResource(R.drawable.marker_background);

                    // alertMinutes is not reset when the dialog opens. Accepting without pressing
                    // a time button reuses the previous choice, unless cancel or a 0 value reset
                    // it.
                    alertMinutes = 5;

                }
            });
            btn_15min.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_5min.setTextColor(Color.rgb(39, 174, 96));
                    btn_5min.setBackgroundResource(R.drawable.marker_background);

                    btn_15min.setTextColor(Color.WHITE);
                    btn_15min.setBackgroundResource(R.drawable.marker_background_green);

                    btn_30min.setTextColor(Color.rgb(39, 174, 96));
                    btn_30min.setBackgroundResource(R.drawable.marker_background);

                    btn_60min.setTextColor(Color.rgb(39, 174, 96));
                    btn_60min.setBackgroundResource(R.drawable.marker_background);
                    alertMinutes = 15;


                }
            });
            btn_30min.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_5min.setTextColor(Color.rgb(39, 174, 96));
                    btn_5min.setBackgroundResource(R.drawable.marker_background);

                    btn_15min.setTextColor(Color.rgb(39, 174, 96));
                    btn_15min.setBackgroundResource(R.drawable.marker_background);

                    btn_30min.setTextColor(Color.WHITE);
                    btn_30min.setBackgroundResource(R.drawable.marker_background_green);

                    btn_60min.setTextColor(Color.rgb(39, 174, 96));
                    btn_60min.setBackgroundResource(R.drawable.marker_background);

                    alertMinutes = 30;


                }
            });
            btn_60min.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_5min.setTextColor(Color.rgb(39, 174, 96));
                    btn_5min.setBackgroundResource(R.drawable.marker_background);

                    btn_15min.setTextColor(Color.rgb(39, 174, 96));
                    btn_15min.setBackgroundResource(R.drawable.marker_background);

                    btn_30min.setTextColor(Color.rgb(39, 174, 96));
                    btn_30min.setBackgroundResource(R.drawable.marker_background);

                    btn_60min.setTextColor(Color.WHITE);
                    btn_60min.setBackgroundResource(R.drawable.marker_background_green);

                    alertMinutes = 60;


                }
            });

            Button btn_cancel = dialog.findViewById(R.id.btn_cancel_alert);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Unchecking the switch reaches onCheckedChanged with false, which cancels a
                    // running alert timer.
                    alertSwitch.setChecked(false);

                    alertMinutes = 0;


                }
            });

            Button btn_aceptar_alert = dialog.findViewById(R.id.bubtn_aceptar_alert);
            btn_aceptar_alert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a time chosen the timer is armed and the switch stays on. Otherwise the
                    // dialog closes as if cancelled.
                    if (alertMinutes > 0) {
                        startAlertTimer();
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                        alertSwitch.setChecked(false);
                        alertMinutes = 0;
                    }
                }
            });
            dialog.show();

        } catch (Exception ex) {

        }


    }

    /**
     * The helper thread only posts to the UI thread, so all polyline work happens there. The
     * previous walking lines are removed, then one dashed line per route is added and kept in
     * walkingLines. An empty or null list leaves the previous lines in place.
     */
    public void drawWalkingRoutes(ArrayList<com.directions.route.Route> routes) {

        if (routes == null || routes.size() <= 0)
            return;


        directionsThread = new Thread() {

            @Override
            public void run() {

                try {


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {

                                // walkingLines is created in onCreate, so this size check does not
                                // see null on the first call.
                                if (walkingLines.size() > 0) {
                                    for (Polyline line : walkingLines) {
                                        line.remove();
                                    }
                                }

                                walkingLines = new ArrayList<>();
                                for (int i = 0; i < routes.size(); i++) {
                                    // Colors cycle with i % lineColors.length; with the single
                                    // color listed, every line gets it.
                                    int colorIndex = i % lineColors.length;
                                    PolylineOptions polyOptions = new PolylineOptions();
                                    polyOptions.color(getResources().getColor(lineColors[colorIndex]));
                                    polyOptions.startCap(new RoundCap());
                                    polyOptions.endCap(new RoundCap());
                                    polyOptions.pattern(PATTERNS);
                                    polyOptions.width(10.0f);
                                    polyOptions.addAll(routes.get(i).getPoints());
                                    walkingLines.add(map.addPolyline(polyOptions));
                                }
                            } catch (Exception ex) {

                            }

                        }
                    });


                } catch (java.lang.NullPointerException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        };

        directionsThread.start();


    }


    /**
     * Rebuilds the step list with live bus data after each reply. Each transport step finds its
     * slot through routeIndexOf and a bus through findBusIndex, and a matching bus adds an "Espera
     * al AutoBús" row with its ETA. It adds the same walking, boarding, ride and alighting rows as
     * fillSteps, then shows the joined notices. Any exception is logged and leaves the previous
     * list on screen.
     */
    public void fillStepsFirst() {
        try {


            if (selectedRoute == null || selectedRoute.steps == null || selectedRoute.steps.length <= 0)
                return;
            List<StepsAdapter.StepInfo> stepsInfo = new ArrayList<>();
            Route.RouteStep initRoute = selectedRoute.steps[0];
            TextView tvDescription = (TextView) findViewById(R.id.travel_first_description);
            TextView tvDistance = (TextView) findViewById(R.id.travel_first_distance);
            TextView tvDuration = (TextView) findViewById(R.id.travel_first_duration);
            // A cached route on page 1 names routeAlias as the first stop, otherwise the first
            // entry of selectedRoute.stops.
            tvDescription.setText((appState.pageIndex == 1 && selectedRoute.cached ? "Camina hasta la parada "
                    + appState.routeAlias : "Camina hasta la parada " + selectedRoute.stops.get(0)));
            tvDistance.setText(initRoute.distance);
            tvDuration.setText(String.valueOf(initRoute.duration));
            if (selectedRoute.steps.length >= 1) {

                Route.StepType lastKind = initRoute.kind;
                Route.RouteStep nextRoute = selectedRoute.steps[0];
                if (appState.pageIndex == 1 && selectedRoute.cached) {
                    String initText = "Camina hasta la parada "
                            + appState.routeAlias;
                    tvDescription.setText(initText);
                } else if (nextRoute != null && nextRoute.to != null && nextRoute.from != null) {
                    String initText = "Camina hasta la parada " + selectedRoute.stops.get(0);
                    tvDescription.setText(initText);
                }
                boolean isFirst = true;

                // bestBus is not reset per step. A later step without its own match keeps the
                // earlier step's bus, and the heading test further down then decides whether it is
                // shown.
                EconomicRecord bestBus = null;

                int counter = 0;
                for (int i = 0; i < selectedRoute.steps.length; i++) {
                    Route.RouteStep step = selectedRoute.steps[i];
                    if (step == null)
                        continue;
                    if (step.kind == Route.StepType.TRANSPORT) {
                        BusStop stopA = step.from;
                        BusStop stopB = step.to;
                        int record;

                        // The same split as refreshRouteData: lines without "L" and with a path
                        // use path.routeId for the slot, the others use endIndex.
                        if (step.lineName != null && !step.lineName.contains("L") && step.path != null) {

                            record = routeIndexOf(step.path.routeId);

                            int stepRouteId = step.path.routeId;

                            if (busesPerStop != null && busesPerStop.length > record && busesPerStop[record] != null && busesPerStop[record].size() > 0) {

                                // passedCounts must hold an entry for this slot. With fewer reply
                                // records the get throws, and the outer catch ends the rebuild.
                                int index = findBusIndex(record, passedCounts.get(record));
                                // The bus counts only when its heading is the step's route id, id
                                // + 1 or id + 2. These are the same id families that
                                // priorityRoutes and alternateRouteIds map back with - 1 and - 2.
                                if (index >= 0 && (stepRouteId == busesPerStop[record].get(index).heading || (stepRouteId + 1) == busesPerStop[record].get(index).heading
                                        || (stepRouteId + 2) == busesPerStop[record].get(index).heading)) {

                                    // The bus is taken when its occupancy is within the slot's
                                    // passed count, or when it is in state 4.
                                    if (busesPerStop[record].get(index).occupancy <= passedCounts.get(record)
                                            || busesPerStop[record].get(index).ticketCount == 4) {
                                        bestBus = busesPerStop[record].get(index);
                                    }

                                }

                            }

                        } else {

                            record = routeIndexOf(step.endIndex);
                            int stepRouteId = step.endIndex;

                            // Here findBusIndex runs before the guard below. On a missing slot its
                            // own catch returns 0, and the guard then skips the step.
                            int index = findBusIndex(record, passedCounts.get(record));

                            if (busesPerStop != null && busesPerStop.length > record && busesPerStop[record] != null && busesPerStop[record].size() > 0) {
                                if (index >= 0 && (stepRouteId == busesPerStop[record].get(index).heading || (stepRouteId + 1) == busesPerStop[record].get(index).heading
                                        || (stepRouteId + 2) == busesPerStop[record].get(index).heading)) {

                                    if (busesPerStop[record].get(index).occupancy <= passedCounts.get(record)
                                            || busesPerStop[record].get(index).ticketCount == 4) {
                                        bestBus = busesPerStop[record].get(index);
                                    }

                                }

                            }

                        }

                        if (labelsPerStop != null && labelsPerStop.length > record && labelsPerStop[record] != null && labelsPerStop[record].size() > 0) {
                            int index = findBusIndex(record, passedCounts.get(record));
                            String text = index >= 0 ? labelsPerStop[record].get(index) : "";
                        }
                        // Every transport step except the first gets a walking row to its boarding
                        // stop first.
                        if (!isFirst && stopA != null && stopB != null) {
                            StepsAdapter.StepInfo stepInfoCaminando = new StepsAdapter.StepInfo();
                            stepInfoCaminando.description = "Camina a la parada de " + stopA.name + " para tomar ruta " + step.lineName;
                            stepInfoCaminando.label = String.valueOf(step.duration);
                            stepInfoCaminando.detail = step.distance;
                            stepInfoCaminando.type = 2;
                            stepsInfo.add(stepInfoCaminando);

                        }

                        // Validamos si el bus se puede tomar o no
                        if (bestBus != null && bestBus.label.length() > 1) {
                            // A heading of endIndex - 1 is also accepted when startIndex is 2.
                            if (step.endIndex == bestBus.heading
                                    || step.endIndex + 1 == bestBus.heading
                                    || step.endIndex + 2 == bestBus.heading
                                    || (step.startIndex == 2 && (step.endIndex - 1) == bestBus.heading)) {

                                StepsAdapter.StepInfo stepInfo = new StepsAdapter.StepInfo();
                                // etaMinutes holds the ETA minutes written by updateBusEstimates; 3
                                // or less shows "Por llegar".
                                if (bestBus.etaMinutes <= 3)
                                    stepInfo.label = "Por llegar";
                                else
                                    stepInfo.label = String.valueOf(bestBus.etaMinutes) + " min";

                                stepInfo.description = "Espera al AutoBús " + bestBus.label;
                                // Notices are matched by transport step order. The second
                                // transport step, for example, reads notices.get(1).
                                if (selectedRoute.notices != null && selectedRoute.notices.size() > counter)
                                    stepInfo.secondaryText = selectedRoute.notices.get(counter);
                                else
                                    stepInfo.secondaryText = "";

                                stepInfo.type = 1;
                                stepsInfo.add(stepInfo);
                            }
                        }
                        counter++;
                        // The step's path must be non-null here, otherwise the outer catch ends
                        // the rebuild. The label names the destination when endIndex equals
                        // lastStopId, otherwise the origin.
                        String referenceLabel = step.endIndex == step.path.lastStopId ? step.path.destinationName : step.path.originName;


                        // On a step ending at a priority route's last stop, the step headsign
                        // replaces the label when appState.endAlias contains it.
                        if (step.endIndex == step.path.lastStopId && priorityRoutes.contains(step.endIndex) &&
                                appState.endAlias.contains(step.headsign)) {
                            referenceLabel = step.headsign;
                        }

                        // lastKind starts as the first step's kind, so a route whose first step is
                        // transport gets no boarding row for that step.
                        if (lastKind != Route.StepType.TRANSPORT) {
                            StepsAdapter.StepInfo stepInfoAborda = new StepsAdapter.StepInfo();
                            stepInfoAborda.type = 2;
                            stepInfoAborda.description = "Aborda la ruta " + step.lineName + " rumbo a " + referenceLabel;
                            stepsInfo.add(stepInfoAborda);

                        }

                        StepsAdapter.StepInfo stepInfo = new StepsAdapter.StepInfo();
                        stepInfo.description = "Recorre la(s) " + step.stopCount + " paradas de la ruta " + step.lineName + " rumbo a " + referenceLabel;
                        stepInfo.label = String.valueOf(step.duration);
                        stepInfo.detail = step.distance;
                        stepInfo.type = 2;
                        stepsInfo.add(stepInfo);

                        if (stepInfo.description.contains("Recorre")) {
                            if (stopB != null) {
                                StepsAdapter.StepInfo stepInfoBaja = new StepsAdapter.StepInfo();
                                stepInfoBaja.description = "Baja en la Parada " + stopB.name;
                                // On page 2 a cached route names routeAlias as the stop where the
                                // last step alights.
                                if (i == (selectedRoute.steps.length - 1) && appState.pageIndex == 2 && selectedRoute.cached) {
                                    stepInfoBaja.description = "Baja en la Parada " + appState.routeAlias;
                                }
                                stepInfoBaja.label = String.valueOf(step.duration);
                                stepInfoBaja.detail = step.distance;

                                stepsInfo.add(stepInfoBaja);
                            }
                        }
                        isFirst = false;
                    } else if (i == (selectedRoute.steps.length - 1)) {
                        StepsAdapter.StepInfo stepInfo = new StepsAdapter.StepInfo();
                        stepInfo.type = 3;
                        stepInfo.description = "Camina a tu Destino";
                        stepsInfo.add(stepInfo);
                    }
                    lastKind = step.kind;

                }


            }
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL, false);
            RecyclerView.Adapter<StepsAdapter.StepViewHolder> adapter = new StepsAdapter(stepsInfo);

            RecyclerView stepsView = (RecyclerView) findViewById(R.id.steps);

            stepsView.setAdapter(adapter);
            stepsView.setLayoutManager(linearLayoutManager);
            stepsView.bringToFront();
            adapter.notifyDataSetChanged();

            // Nested scrolling is turned off while the list is being dragged. It is turned back on
            // when the list settles or scrolls down. The listener of the previous rebuild goes.
            stepsView.clearOnScrollListeners();
            stepsView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        stepsView.setNestedScrollingEnabled(false);
                    } else {
                        stepsView.setNestedScrollingEnabled(true);
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (dy > 0) {
                        stepsView.setNestedScrollingEnabled(true);
                    }
                }

            });

            try {
                if (selectedRoute.notices != null) {
                    TextView nombreTxt = (TextView) this.findViewById(R.id.txt_ruta);
                    String currentNotice = "";
                    // Several notices are joined with " - " and the trailing separator is cut off.
                    // For example, ["A", "B"] gives "A - B - ", then "A - B".
                    if (selectedRoute.notices.size() == 1) {
                        currentNotice = selectedRoute.notices.get(0);
                    } else if (selectedRoute.notices.size() > 0) {
                        String separator = " - ";
                        String notice = "";
                        for (int i = 0; i < selectedRoute.notices.size(); i++) {
                            String line = selectedRoute.notices.get(i);
                            notice = notice + line + separator;
                        }
                        currentNotice = notice.substring(0, notice.length() - 3);
                    } else {
                        return;
                    }
                    nombreTxt.setText(currentNotice);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            Log.e("---", String.valueOf(ex.getMessage()));
            ex.printStackTrace();
        }
    }


    /**
     * Builds the same rows as fillStepsFirst without any bus rows. onCreate calls it once, before
     * any reply has filled the slots.
     */
    public void fillSteps() {
        try {


            if (selectedRoute == null || selectedRoute.steps == null || selectedRoute.steps.length <= 0)
                return;
            List<StepsAdapter.StepInfo> stepsInfo = new ArrayList<>();
            Route.RouteStep initRoute = selectedRoute.steps[0];
            TextView tvDescription = (TextView) findViewById(R.id.travel_first_description);
            TextView tvDistance = (TextView) findViewById(R.id.travel_first_distance);
            TextView tvDuration = (TextView) findViewById(R.id.travel_first_duration);
            tvDescription.setText((appState.pageIndex == 1 && selectedRoute.cached ? "Camina hasta la parada "
                    + appState.routeAlias : "Camina hasta la parada " + selectedRoute.stops.get(0)));
            tvDistance.setText(initRoute.distance);
            tvDuration.setText(String.valueOf(initRoute.duration));
            if (selectedRoute.steps.length >= 1) {

                Route.StepType lastKind = initRoute.kind;
                Route.RouteStep nextRoute = selectedRoute.steps[0];
                if (appState.pageIndex == 1 && selectedRoute.cached) {
                    String initText = "Camina hasta la parada "
                            + appState.routeAlias;
                    tvDescription.setText(initText);
                } else if (nextRoute != null && nextRoute.to != null && nextRoute.from != null) {
                    String initText = "Camina hasta la parada " + selectedRoute.stops.get(0);
                    tvDescription.setText(initText);
                }
                boolean isFirst = true;
                // Walking rows before later transport steps, boarding rows after non-transport
                // steps, ride and alighting rows, and a closing walking row follow the same rules
                // as fillStepsFirst.
                for (int i = 0; i < selectedRoute.steps.length; i++) {
                    Route.RouteStep step = selectedRoute.steps[i];
                    if (step == null)
                        continue;
                    if (step.kind == Route.StepType.TRANSPORT) {
                        BusStop stopA = step.from;
                        BusStop stopB = step.to;
                        if (!isFirst && stopA != null && stopB != null) {
                            StepsAdapter.StepInfo stepInfoCaminando = new StepsAdapter.StepInfo();
                            stepInfoCaminando.description = "Camina a la parada de " + stopA.name + " para tomar ruta " + step.lineName;
                            stepInfoCaminando.label = String.valueOf(step.duration);
                            stepInfoCaminando.detail = step.distance;
                            stepInfoCaminando.type = 2;
                            stepsInfo.add(stepInfoCaminando);

                        }

                        // The step's path must be non-null, otherwise the outer catch leaves the
                        // list unbuilt.
                        String referenceLabel = step.endIndex == step.path.lastStopId ? step.path.destinationName : step.path.originName;


                        if (step.endIndex == step.path.lastStopId && priorityRoutes.contains(step.endIndex) &&
                                appState.endAlias.contains(step.headsign)) {
                            referenceLabel = step.headsign;
                        }

                        if (lastKind != Route.StepType.TRANSPORT) {
                            StepsAdapter.StepInfo stepInfoAborda = new StepsAdapter.StepInfo();
                            stepInfoAborda.type = 2;
                            stepInfoAborda.description = "Aborda la ruta " + step.lineName + " rumbo a " + referenceLabel;
                            stepsInfo.add(stepInfoAborda);

                        }

                        StepsAdapter.StepInfo stepInfo = new StepsAdapter.StepInfo();
                        stepInfo.description = "Recorre la(s) " + step.stopCount + " paradas de la ruta " + step.lineName + " rumbo a " + referenceLabel;
                        stepInfo.label = String.valueOf(step.duration);
                        stepInfo.detail = step.distance;
                        stepInfo.type = 2;
                        stepsInfo.add(stepInfo);

                        if (stepInfo.description.contains("Recorre")) {
                            if (stopB != null) {
                                StepsAdapter.StepInfo stepInfoBaja = new StepsAdapter.StepInfo();
                                stepInfoBaja.description = "Baja en la Parada " + stopB.name;
                                if (i == (selectedRoute.steps.length - 1) && appState.pageIndex == 2 && selectedRoute.cached) {
                                    stepInfoBaja.description = "Baja en la Parada " + appState.routeAlias;
                                }
                                stepInfoBaja.label = String.valueOf(step.duration);
                                stepInfoBaja.detail = step.distance;

                                stepsInfo.add(stepInfoBaja);
                            }
                        }
                        isFirst = false;
                    } else if (i == (selectedRoute.steps.length - 1)) {
                        StepsAdapter.StepInfo stepInfo = new StepsAdapter.StepInfo();
                        stepInfo.type = 3;
                        stepInfo.description = "Camina a tu Destino";
                        stepsInfo.add(stepInfo);
                    }
                    lastKind = step.kind;

                }


            }
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL, false);
            RecyclerView.Adapter<StepsAdapter.StepViewHolder> adapter = new StepsAdapter(stepsInfo);

            RecyclerView stepsView = (RecyclerView) findViewById(R.id.steps);

            stepsView.setAdapter(adapter);
            stepsView.setLayoutManager(linearLayoutManager);
            stepsView.bringToFront();
            adapter.notifyDataSetChanged();

            // Unlike fillStepsFirst, earlier listeners are not removed here. This method runs once
            // from onCreate.
            stepsView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        stepsView.setNestedScrollingEnabled(false);
                    } else {
                        stepsView.setNestedScrollingEnabled(true);
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (dy > 0) {
                        stepsView.setNestedScrollingEnabled(true);
                    }
                }

            });

            try {
                if (selectedRoute.notices != null) {
                    TextView nombreTxt = (TextView) this.findViewById(R.id.txt_ruta);
                    String currentNotice = "";
                    if (selectedRoute.notices.size() == 1) {
                        currentNotice = selectedRoute.notices.get(0);
                    } else if (selectedRoute.notices.size() > 0) {
                        String separator = " - ";
                        String notice = "";
                        for (int i = 0; i < selectedRoute.notices.size(); i++) {
                            String line = selectedRoute.notices.get(i);
                            notice = notice + line + separator;
                        }
                        // Cuts the trailing " - ", three characters long, left by the join loop.
                        currentNotice = notice.substring(0, notice.length() - 3);
                    } else {
                        return;
                    }
                    nombreTxt.setText(currentNotice);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            Log.e("---", String.valueOf(ex.getMessage()));
            ex.printStackTrace();
        }
    }


    /**
     * Chooses which bus in the slot to show for a step. passedCount is the slot's passedCounts
     * value, with 0 treated as 1. Among state 1 and 2 buses with occupancy below passedCount, the
     * one with the highest occupancy above 0 wins. Buses with occupancy above passedCount are marked
     * invalid. Returns that bus, else the state 4 bus with the lowest ETA, else -1. On an
     * exception it returns the best index so far, or 0 if there is none.
     */
    public int findBusIndex(int slot, int passedCount) {

        if (passedCount == 0)
            passedCount = 1;

        int chosenIndex = 0;
        int result;
        String comparedDate = "";
        boolean found = false;
        List<BusStop> stops = null;
        try {
            int bestOccupancy = 0;
            for (int i = 0; i < busesPerStop[slot].size(); i++) {
                EconomicRecord bus = busesPerStop[slot].get(i);
                // Stops are looked up once, from the first bus's heading with direction 0. An
                // empty result counts as none, which turns the 500 m test off.
                if (stops == null) {

                    stops = StopQuery.getStopsByRoute(this, bus.heading, 0);

                    if (stops.size() == 0)
                        stops = null;
                }

                isBefore(comparedDate, bus.note);

                int occ = bus.occupancy;

                // Example: passedCount 3 with state 1 buses at occupancy 1, 2 and 4 picks the bus
                // at 2 and marks the bus at 4 invalid.
                if (occ < passedCount && bestOccupancy < occ && (bus.ticketCount == 1 || bus.ticketCount == 2)) {

                    // With passedCount 1, a bus at occupancy 0 or 1 that is 500 m or more from the
                    // route's first stop is skipped.
                    if (stops != null && passedCount == 1 && (occ == 0 || occ == 1) && distanceMeters(bus.position, stops.get(0).location) >= 500) {
                        Log.wtf("continuefordistance", "ignoramos eco " + bus.unitNumber);
                        continue;
                    }

                    bestOccupancy = bus.occupancy;
                    comparedDate = bus.note;
                    chosenIndex = i;

                    found = true;
                    continue;
                }

                // Marking a bus invalid hides its minutes on the next marker drawn for it and in
                // checks that read valid.
                if (occ > passedCount) {
                    bus.valid = false;
                }
            }

            // On an empty slot this get throws, and the catch returns 0.
            Log.wtf("infocamion::", found + ":" + chosenIndex + ":" + busesPerStop[slot].get(chosenIndex).unitNumber);

            result = findEtaIndex(slot);

            // A chosen bus gives way to the state 4 bus from findEtaIndex when its own etaMinutes is
            // larger.
            if (found) {
                if (result >= 0) {
                    EconomicRecord t1 = busesPerStop[slot].get(chosenIndex);
                    EconomicRecord t2 = busesPerStop[slot].get(result);
                    // Example: a chosen bus at 9 minutes and a state 4 bus at 5 minutes; the state
                    // 4 bus's index is returned.
                    if (t1.etaMinutes > t2.etaMinutes) {
                        Log.wtf("infocamionAterrizado::", busesPerStop[slot].get(chosenIndex).unitNumber + " tiempo::" + t1.etaMinutes + " tiempoProximo::" + t2.etaMinutes);
                        found = false;
                    }
                }
            }
            if (found)
                return chosenIndex;
            if (result < 0)
                return -1;

        } catch (Exception ex) {
            ex.printStackTrace();
            return chosenIndex;
        }

        try {
            Log.wtf("infocamion::", found + ":" + result + ":" + busesPerStop[slot].get(result).unitNumber);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Index of the state 4 bus with the smallest etaMinutes in the slot; ties keep the earlier bus.
     * Returns -1 when there is no such bus or the slot is missing.
     */
    public int findEtaIndex(int slot) {

        int bestIndex = -1;
        long bestEta = -1;
        try {
            for (int i = 0; i < busesPerStop[slot].size(); i++) {
                EconomicRecord bus = busesPerStop[slot].get(i);
                if (bus.ticketCount == 4) {
                    if (bestIndex == -1) {
                        bestIndex = i;
                        bestEta = bus.etaMinutes;
                    } else if (bus.etaMinutes < bestEta) {
                        bestIndex = i;
                        bestEta = bus.etaMinutes;
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return bestIndex;
        }

        return bestIndex;
    }


    /**
     * Crea el bitmap de un marcador con su etiqueta; el texto lleva "tiempo#etiqueta"
     * salvo para las paradas.
     */
    public Bitmap createMarkerBitmap(String text, float markerRotation, int mapMarker) {
        // Bus markers pass "time#label", for example "9 min.#A12" gives ["9 min.", "A12"] and
        // "#A12" gives ["", "A12"]. Stop markers pass plain text, and only the stop case reads the
        // text whole.
        String[] etaInfo = text.split("#");

        IconGenerator markerFactory = new IconGenerator(this);
        View markerView = LayoutInflater.from(this)
                .inflate(R.layout.marker_lay, null);

        ImageView markerImage = (ImageView) markerView.findViewById(R.id.img_marker);
        TextView markerLabelText = (TextView) markerView.findViewById(R.id.tv_label);
        // markerTimeText is bound to tv_time and shows the time part; markerLabelText is bound to
        // tv_label and shows the label.
        TextView markerTimeText = (TextView) markerView.findViewById(R.id.tv_time);

        markerImage.setImageResource(mapMarker);
        markerImage.setRotation(markerRotation);

        // Each bus marker shows the time and label in the marker's own color. The stop icon and
        // the default case hide the time and show dark blue text.
        switch (mapMarker) {
            case R.drawable.busstop3:
                markerTimeText.setVisibility(View.GONE);
                markerLabelText.setTextColor(Color.rgb(32, 42, 114));
                markerLabelText.setText(text);
                break;
            case R.drawable.ic_marker_strong_gray:
                markerTimeText.setVisibility(View.VISIBLE);
                markerTimeText.setText(etaInfo[0]);
                markerTimeText.setTextColor(Color.rgb(105, 105, 105));
                markerLabelText.setTextColor(Color.rgb(105, 105, 105));
                markerLabelText.setText(etaInfo[1]);
                break;
            case R.drawable.marker_blue:
                markerTimeText.setVisibility(View.VISIBLE);
                markerTimeText.setText(etaInfo[0]);
                markerTimeText.setTextColor(Color.rgb(24, 186, 241));
                markerLabelText.setTextColor(Color.rgb(24, 186, 241));
                markerLabelText.setText(etaInfo[1]);
                break;
            case R.drawable.marker_green:
                markerTimeText.setVisibility(View.VISIBLE);
                markerTimeText.setText(etaInfo[0]);
                markerTimeText.setTextColor(Color.rgb(35, 174, 96));
                markerLabelText.setTextColor(Color.rgb(39, 174, 96));
                markerLabelText.setText(etaInfo[1]);
                break;
            case R.drawable.marker_green_lite:
                markerTimeText.setVisibility(View.VISIBLE);
                markerTimeText.setText(etaInfo[0]);
                markerTimeText.setTextColor(Color.rgb(35, 174, 96));
                markerLabelText.setTextColor(Color.rgb(39, 174, 96));
                markerLabelText.setText(etaInfo[1]);
                break;
            case R.drawable.marker_orange:
                markerTimeText.setVisibility(View.VISIBLE);
                markerTimeText.setText(etaInfo[0]);
                markerTimeText.setTextColor(Color.rgb(255, 141, 7));
                markerLabelText.setTextColor(Color.rgb(255, 141, 7));
                markerLabelText.setText(etaInfo[1]);
                break;
            case R.drawable.marker_red:
                markerTimeText.setVisibility(View.VISIBLE);
                markerTimeText.setText(etaInfo[0]);
                markerTimeText.setTextColor(Color.rgb(235, 87, 87));
                markerLabelText.setTextColor(Color.rgb(235, 87, 87));
                markerLabelText.setText(etaInfo[1]);
                break;
            // The default case reads the second part, so text without "#" throws here.
            default:
                markerTimeText.setVisibility(View.GONE);
                markerLabelText.setTextColor(Color.rgb(32, 42, 114));
                markerLabelText.setText(etaInfo[1]);
                break;
        }

        markerFactory.setContentView(markerView);
        markerFactory.setBackground(null);

        return markerFactory.makeIcon(text);
    }

    /**
     * Empties passedCounts and every bus slot before a new set of replies is parsed.
     */
    private void clearBusSlots() {
        // Assumes routeIndexes and both slot arrays have the same length, as onCreate creates
        // them. With routeIndexes null this throws.
        passedCounts.clear();
        for (int i = 0; i < routeIndexes.length; i++) {
            busesPerStop[i].clear();
            labelsPerStop[i].clear();
        }
    }

    /**
     * Sends the live-bus requests for the selected route. A local route clears the slots and sends
     * one request per transport step. Any other route with paths and details sends one combined
     * request with one "#" group per transport step. It runs on the UI thread from onCreate and on
     * the routeTimer or alertTimer thread afterwards. Any exception ends the refresh silently,
     * keeping the requests already sent.
     */
    public void refreshRouteData() {
        try {
            if (selectedRoute != null && selectedRoute.source == Route.RouteSource.LOCAL && selectedRoute.steps != null) {

                // Rutas locales: una peticion por cada tramo de transporte
                clearBusSlots();

                int pos = 0;

                // pos counts transport steps and must stay within the slot count set in onCreate.
                // Otherwise the write throws and the refresh ends after the requests already sent.
                for (int o = 0; o < selectedRoute.steps.length; o++) {

                    Route.RouteStep step = selectedRoute.steps[o];

                    if (step.kind != Route.StepType.TRANSPORT)
                        continue;

                    int[] requestRouteIds = new int[1];
                    // Both branches request path.routeId. They differ only in the id stored for
                    // the slot: path.routeId, or endIndex.
                    if (step.lineName != null && !step.lineName.contains("L") && step.path != null) {
                        requestRouteIds[0] = step.path.routeId;
                        routeIndexes[pos] = step.path.routeId;
                    } else {
                        requestRouteIds[0] = step.path.routeId;
                        routeIndexes[pos] = step.endIndex;
                    }

                    try {
                        seenRouteIds.add(step.path.routeId);
                        seenRouteIds.add(step.endIndex);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    LatLng gpsLocation;
                    if (step.from != null) {
                        gpsLocation = step.from.location;
                    } else {
                        gpsLocation = step.end;
                        if (gpsLocation == null) {
                            gpsLocation = appState.getLocation();
                        }
                    }

                    if (gpsLocation != null) {
                        // The point sent is moved onto the nearest stop of the requested route in
                        // the step's direction, when one is found.
                        BusStop nearestStop = findNearestStop(gpsLocation, requestRouteIds[0], step.startIndex);
                        if (nearestStop != null) {
                            gpsLocation = nearestStop.location;
                        }
                    }

                    String message = "";
                    for (int i = 0; i < requestRouteIds.length; i++) {
                        int routeId = requestRouteIds[i];
                        if (!message.isEmpty())
                            message += "*";
                        message += routeId;
                    }

                    // Example: deviceId "a", stopId 5, direction 1, stop 21.1,-101.6, route 300 and
                    // start 21.2,-101.7 give "8,a,1,5,1,21.1,-101.6,300,21.2,-101.7". step.start
                    // must not be null.
                    String request = "8," + appState.deviceId + ",1," + appState.stopId + "," + step.startIndex + ","
                            + gpsLocation.latitude + "," + gpsLocation.longitude + "," + message + ","
                            + step.start.latitude + "," + step.start.longitude;

                    lastRouteId = step.endIndex;
                    lastDirection = step.startIndex;

                    // Each step's request runs on its own thread, so replies arrive independently.
                    // Each one fills its slot through onStatusUpdate.
                    fetchRouteData(request);
                    pos++;
                }

            } else if (selectedRoute != null) {

                if (selectedRoute.paths != null && selectedRoute.paths.size() > 0) {

                    int validMessages = 0;

                    if (selectedRoute.details != null && selectedRoute.steps != null) {

                        // The combined request is "8" followed by the groups, for example
                        // "8#a,1,5,1,...#a,1,5,2,..." for two transport steps.
                        String stepsMessages = "8";

                        for (int i = 0; i < selectedRoute.steps.length; i++) {

                            Route.RouteStep step = selectedRoute.steps[i];

                            if (step.kind != Route.StepType.TRANSPORT)
                                continue;

                            String message = "";
                            String nstep = "";
                            String separator = ",";
                            int[] requestRouteIds = new int[1];

                            if (step.lineName != null && !step.lineName.contains("L") && step.path != null) {
                                requestRouteIds[0] = step.path.routeId;
                                // validMessages doubles as the slot position, so it must also stay
                                // within the slot count.
                                routeIndexes[validMessages] = step.path.routeId;
                            } else {
                                requestRouteIds[0] = step.path.routeId;
                                routeIndexes[validMessages] = step.endIndex;
                            }

                            LatLng gpsLocation;

                            // Obtenemos el paradero mas cercano cuando el tramo no trae parada de subida
                            if (step.from != null) {
                                gpsLocation = step.from.location;
                            } else if (step.end != null) {
                                // The nearest stop's id is written into appState.stopId. It is
                                // therefore sent in this step's group and in every later request.
                                BusStop nearestStop = findNearestStop(new LatLng(step.end.latitude, step.end.longitude), requestRouteIds[0], 1);
                                if (nearestStop != null) {
                                    appState.stopId = nearestStop.id;
                                    gpsLocation = nearestStop.location;
                                } else {
                                    gpsLocation = step.end;
                                }
                            } else {
                                gpsLocation = appState.getLocation();
                            }

                            calif = readCalif();
                            Log.i("---------CALIF---------", String.valueOf(calif));

                            for (int j = 0; j < requestRouteIds.length; j++) {
                                int routeId = requestRouteIds[j];
                                if (!message.isEmpty())
                                    message += "*";
                                message += routeId;
                            }
                            int appVersion = 1;

                            // Example group: deviceId "a", version 1, stopId 5, direction 2, stop
                            // 21.1,-101.6, route 300 and start 21.2,-101.7 give
                            // "#a,1,5,2,21.1,-101.6,300,21.2,-101.7".
                            nstep = "#" + appState.deviceId + separator + appVersion + separator +
                                    appState.stopId + separator + step.startIndex + separator + gpsLocation.latitude + separator +
                                    gpsLocation.longitude + separator + message + separator + step.start.latitude + "," + step.start.longitude;

                            stepsMessages += nstep;

                            lastRouteId = step.endIndex;

                            calif = 0;
                            validMessages++;

                        }

                        // Nothing is sent when the route has no transport steps.
                        if (validMessages > 0) {
                            fetchRouteData(stepsMessages);
                        }


                        // The network check runs after the request has been handed to its thread.
                        // Without a network a toast is shown as well.
                        if (!appState.activity.isNetworkAvailable()) {
                            showNoNetwork();
                        }
                    }
                }

            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the index within stops of the stop nearest to position by GeoUtils.distanceMeters. A
     * tie keeps the earlier stop. It returns 0 when the list has fewer than two stops or position
     * is null. With dual set, the last three stops are never chosen unless a caller passes a list
     * with so few stops that index 0 is among them.
     */
    public int nearestStopIndex(boolean dual, LatLng position, List<BusStop> stops) {
        int index = 0;
        try {
            List<Integer> indexA = new ArrayList<>();

            if (stops != null && position != null && stops.size() > 1) {

                BusStop validStop = stops.get(0);
                indexA.add(validStop.id);
                double lastDistance = GeoUtils.distanceMeters(position, validStop.location);
                Log.wtf("Distancia minima original a estacion base", "" + lastDistance);

                for (int i = 1; i < stops.size(); i++) {
                    BusStop stop = stops.get(i);
                    double currentDistance = GeoUtils.distanceMeters(position, stop.location);

                    Log.wtf("Distancia encontrada cerca ->", lastDistance + " id: " + i + " tiempo:" + stop.travelTime);


                    if (currentDistance < lastDistance) {
                        // With dual set, the last three stops never replace the current
                        // best. With 10 stops, indices 7 to 9 are ignored.
                        if (dual && i >= stops.size() - 3) {

                            Log.wtf("Distancia ignorada", "buena::" + index + "mala::" + i + " tiempo:" + stop.travelTime);

                        } else {
                            lastDistance = currentDistance;
                            index = i;
                        }

                    }


                }
            }

        } catch (Exception ex) {

        }

        // This log reads stops.get(index) outside the try, so callers pass a non-empty list, as
        // updateBusEstimates checks before calling.
        Log.wtf("Distancia retornamos final ", "buena::" + index + " tiepo::" + stops.get(index).travelTime);

        return index;
    }

    /**
     * Sends the message on a new thread and hands the first response line to onStatusUpdate on the
     * UI thread. Nothing is sent while requestInFlight is true.
     */
    public void fetchRouteData(String message) {

        try {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (!requestInFlight) {

                            // Base64.DEFAULT wraps lines with newlines, which are removed so the
                            // value fits into one query parameter.
                            String encodedParam = Base64.encodeToString(message.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT).replaceAll("\n", "");
                            Log.wtf("uurrrrrllll", ServerConfig.mirrorServerUrl + "parametro=" + encodedParam);
                            URL u = new URL(ServerConfig.mirrorServerUrl + "parametro=" + encodedParam);
                            String currentLine;
                            try (BufferedReader in = new BufferedReader(new InputStreamReader(u.openStream()))) {
                                // Only the first response line is used. An empty response makes
                                // readLine return null, and the resulting exception takes the
                                // failure path.
                                currentLine = in.readLine().toString();
                            }

                            Log.wtf("uurrrrrllll", "cerramos");

                            TravelActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onStatusUpdate(0, currentLine, 0);
                                }
                            });
                        } else {
                            Log.wtf("DETECCION:::EVITAMOS DOBLE PETICION", "OK");
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.wtf("uurrrrrllll", ex.toString());
                        requestInFlight = false;
                        // On any failure AppHelper.toggleEndpoint is called before the next
                        // attempt.
                        AppHelper.toggleEndpoint();
                    }
                }
            });
            thread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
            requestInFlight = false;
        }
    }

    /**
     * True when fromDate is empty or equals defaultDate. Otherwise both texts are parsed as
     * "yyyy-MM-dd HH:mm:ss" and the result tells whether fromDate is earlier. A parse failure
     * prints the error and returns false.
     */
    public boolean isBefore(String fromDate, String toDate) {
        if (fromDate.isEmpty() || fromDate.equals(defaultDate))
            return true;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        boolean result = false;
        try {
            Date datefromDate = format.parse(fromDate);
            Date datetoDate = format.parse(toDate);
            result = datefromDate.before(datetoDate);
        } catch (Exception e) {
            System.out.println(e);
        }
        return result;
    }

    /**
     * Results from RemoteFetchTask go through the same path as fetchRouteData replies, keeping
     * their index.
     */
    @Override
    public void onResult(int index, String result) {
        onStatusUpdate(index, result, 0);
    }

    @Override
    public void onRoutingFailure(RouteException error) {

    }

    @Override
    public void onRoutingStart() {

    }

    @Override
    public void onBusDeselected(Long id) {
        pendingBuses.remove(id);
    }

    /**
     * Returning false lets the map run its default marker click handling, which shows the info
     * window and centers on the marker.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Handles one Base64 reply. Index 0 is a normal reply; any other index clears the vehicle list
     * and toggles the endpoint. The decoded text holds records separated by "&". Every non-empty
     * reply rebuilds all bus slots from scratch (a local route's reply fills only its own step's
     * slot, emptied at the refresh) and then refreshes the step list.
     */
    @Override
    public void onStatusUpdate(int index, String result, int offset) {
        try {
            Log.i("MainFragment - ", "" + result);
            // A null result throws here and is handled by the outer catch as a failed reply.
            byte[] salida = Base64.decode(result.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

            String decoded = new String(salida, StandardCharsets.UTF_8);
            if (index == 0) {
                if (decoded.length() > 0) {
                    try {
                        // Slots and passedCounts are emptied before parsing, so buses from an
                        // older reply never mix with this one. A local route's reply holds one
                        // step only, so its slots are emptied once per refresh instead.
                        if (selectedRoute.source != Route.RouteSource.LOCAL) {
                            clearBusSlots();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }


                    for (String message : decoded.split("&")) {

                        try {
                            // Characters 1 to 4 of each record give the passed count. For example,
                            // characters "0003" give 3. A shorter or non-numeric record gives 0.
                            currentCalif = Integer.parseInt(message.substring(1, 5));
                            passedCounts.add(Integer.parseInt(message.substring(1, 5)));
                        } catch (Exception ex) {
                            currentCalif = 0;
                            passedCounts.add(0);
                        }

                        Log.wtf("DETECCION:::cc", "" + busesPerStop.length);
                        Log.wtf("DETECCION:::te", "" + labelsPerStop.length);
                        Log.wtf("DETECCION:::ac", "" + passedCounts.size());


                        appState.lastUpdate = SystemClock.uptimeMillis();

                        MessageHeader header = new MessageHeader(message);

                        int type = header.getType();
                        // Type 0 carries a plain "routeId,direction" record. Types 1, 2, 4 and 8
                        // carry vehicles. Any other type only updates the counters above.
                        if (type != 0) {
                            if (type == 1 || type == 2 || type == 4 || type == 8) {
                                RouteInfo routeInfo = header.toRouteInfo();
                                if (routeInfo != null) {
                                    List<EconomicRecord> recordsList = routeInfo.getVehicles();

                                    int id = routeInfo.getRouteId();
                                    Log.wtf("uuuuuuuuua", "" + id);
                                    int direction = routeInfo.getDirection();

                                    for (EconomicRecord bus : recordsList) {
                                        // Buses over the passed count, except in state 4, lose
                                        // their minutes on the markers drawn next.
                                        if (bus.occupancy > currentCalif && bus.ticketCount != 4) {
                                            bus.valid = false;
                                        }
                                    }

                                    // Route 140 is read as 245 in direction 1 and route 141 as 246
                                    // in direction 2. After that, 245 always has direction 1 and
                                    // 246 direction 2.
                                    if (id == 140) {
                                        direction = 1;
                                        id = 245;
                                    } else if (id == 141) {
                                        direction = 2;
                                        id = 246;
                                    }

                                    if (id == 246) {
                                        direction = 2;
                                    } else if (id == 245) {
                                        direction = 1;
                                    }

                                    // Route 179 becomes 180 in direction 2 when any step of the
                                    // route ends at 180.
                                    if (id == 179) {
                                        for (Route.RouteStep step : selectedRoute.steps) {
                                            if (step.endIndex == 180) {
                                                direction = 2;
                                                id = 180;
                                            }
                                        }
                                    }

                                    Log.wtf("DETECCION:::idruta", "" + id);

                                    // The direction is passed as the offset that
                                    // updateBusEstimates subtracts from the id when it draws the
                                    // route.
                                    updateBusEstimates(recordsList, id, direction);
                                }
                            }
                        } else {

                            appState.vehicles.clear();

                            // The first two comma-separated fields are the route id and direction.
                            // Non-numeric fields throw and are handled by the outer catch.
                            int routeId = Integer.parseInt(message.split(",")[0]);
                            Log.wtf("uuuuuuuuu", "" + routeId);
                            int direction = Integer.parseInt(message.split(",")[1]);
                            // With map null, as in low power mode, this throws, and the outer
                            // catch skips the step list rebuild for this reply.
                            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                @Override
                                public void onMapLoaded() {
                                    cameraIdle = 1;
                                }
                            });

                            if (cameraIdle == 1) {

                                if (routeId == 179) {
                                    for (Route.RouteStep step : selectedRoute.steps) {
                                        if (step.endIndex == 180) {
                                            direction = 2;
                                            routeId = 180;
                                        }
                                    }
                                }

                                if (activeRouteIds != null && !activeRouteIds.contains(routeId) && appState.showDetails) {
                                    // Draws routeId and routeId - direction, both in that
                                    // direction, then marks routeId so it is not drawn again.
                                    drawRoute(routeId, direction, false, 0);
                                    // Draws routeId and routeId - direction, for example 246 and
                                    // 244 with direction 2.
                                    drawRoute(routeId - direction, direction, false, 0);
                                    activeRouteIds.add(routeId);
                                }
                            }
                        }
                        errorCount = 0;
                    }
                    // The step list is rebuilt once, after all records of the reply.
                    fillStepsFirst();

                }
            } else {
                appState.vehicles.clear();
                // A non-zero index clears the vehicles and calls AppHelper.toggleEndpoint without
                // parsing.
                AppHelper.toggleEndpoint();
            }

            requestInFlight = false;

            Log.wtf("DETECCION:::desactivamos", "desactivamos");
        } catch (Exception ex) {
            requestInFlight = false;
            Log.e("TravelActivity", ex.toString());
            errorCount++;
            // Consecutive failures are counted, and the toast appears on the fourth one, after
            // which the count starts again.
            if (errorCount > 3) {
                Toast.makeText(this, "Sin conexion a internet, favor de verificar.", Toast.LENGTH_LONG).show();
                errorCount = 0;
            }
            ex.printStackTrace();
            AppHelper.toggleEndpoint();
        }
    }

    @Override
    public void onRoutingCancelled() {

    }

    /**
     * Draws an encoded polyline as a black dashed line with round caps, 10 px wide.
     */
    public void drawBlackPath(String line) {

        List<LatLng> points = PolylineCodec.decodePolyline(line);

        PolylineOptions polyOptions = new PolylineOptions();
        polyOptions.startCap(new RoundCap());
        polyOptions.endCap(new RoundCap());
        polyOptions.pattern(PATTERNS);
        polyOptions.addAll(points);
        map.addPolyline(polyOptions.width(10.0f).color(Color.BLACK));

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    /**
     * Draws an encoded polyline as a solid green line, 10 px wide.
     */
    public void drawGreenPath(String line) {

        List<LatLng> points = PolylineCodec.decodePolyline(line);

        PolylineOptions polyOptions = new PolylineOptions();
        polyOptions.addAll(points);
        map.addPolyline(polyOptions.width(10.0f).color(Color.GREEN));

    }

    public void setupBottomSheet() {

        // Each call adds another callback. onCreate and the exit from low power mode both call
        // this method, so callbacks can pile up.
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // The expand and collapse buttons swap visibility with the sheet state.
                // STATE_SETTLING matches no case and leaves them as they are.
                switch (newState) {
                    case BottomSheetBehavior.STATE_DRAGGING:
                    case BottomSheetBehavior.STATE_COLLAPSED:
                    case BottomSheetBehavior.STATE_HIDDEN:
                        btnExpand.setVisibility(View.VISIBLE);
                        btnCollapse.setVisibility(View.INVISIBLE);
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        btnExpand.setVisibility(View.INVISIBLE);
                        btnCollapse.setVisibility(View.VISIBLE);
                        break;
                    case BottomSheetBehavior.STATE_HALF_EXPANDED:
                        btnExpand.setVisibility(View.INVISIBLE);
                        btnCollapse.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onBusSelected(Long id) {
        pendingBuses.add(id);
    }

    public void startRouteRefresh() {

        // Runs refreshRouteData on the timer thread, so requests start off the UI thread after the
        // first one from onCreate.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                refreshRouteData();
            }
        };

        int delay = 10000;
        int period = 15000;

        routeTimer = new Timer();
        // First run after 10 s, then every 15 s at a fixed rate until onDestroy cancels the timer.
        routeTimer.scheduleAtFixedRate(timerTask, delay, period);


    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean toggleOn) {
        // Turning the switch on opens the alert dialog. Turning it off cancels a pending alert
        // timer.
        if (toggleOn) {
            showAlertDialog();
        } else {
            if (alertTimer != null) {
                alertTimer.cancel();
                alertTimer = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_consumo:
                View bottomSheetView = findViewById(R.id.bottom_sheet);
                // Leaving low power mode shows the map and requests it again, so onMapReady runs
                // again and redraws routes and markers. Entering it hides the map and expands the
                // sheet before hiding the expand button. Markers already on the map stay there
                // while it is hidden.
                if (lowPowerMode) {

                    btnConsumo.setText("Bajo consumo: DESACTIVADO");
                    lowPowerMode = false;
                    findViewById(R.id.mapRecorrido).setVisibility(View.VISIBLE);
                    btnExpand.performClick();
                    bottomSheetView.setEnabled(true);

                    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapRecorrido);

                    mapFragment.getMapAsync(this);
                    setupBottomSheet();

                    btnCollapse.setVisibility(View.VISIBLE);


                } else {
                    btnConsumo.setText("Bajo consumo: ACTIVADO");
                    lowPowerMode = true;
                    findViewById(R.id.mapRecorrido).setVisibility(View.GONE);
                    btnExpand.performClick();
                    btnExpand.setVisibility(View.GONE);
                    bottomSheetView.setEnabled(false);
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // activeRouteIds starts with 0, so its size is 1 until a route id is recorded.
        // updateBusEstimates reads that size before the map has loaded.
        activeRouteIds = new ArrayList<>();
        activeRouteIds.add(0);
        passedCounts = new ArrayList<>();

        cameraIdle = 0;

        calif = 0;

        // Each id in priorityRoutes pairs with the id one above it in alternateRouteIds, for
        // example 245 with 246 and 140 with 141.
        priorityRoutes.add(140);
        priorityRoutes.add(245);
        priorityRoutes.add(443);
        priorityRoutes.add(464);
        priorityRoutes.add(617);
        priorityRoutes.add(620);
        priorityRoutes.add(626);
        priorityRoutes.add(629);
        priorityRoutes.add(341);
        priorityRoutes.add(356);

        alternateRouteIds.add(141);
        alternateRouteIds.add(246);
        alternateRouteIds.add(444);
        alternateRouteIds.add(465);
        alternateRouteIds.add(618);
        alternateRouteIds.add(621);
        alternateRouteIds.add(627);
        alternateRouteIds.add(630);
        alternateRouteIds.add(342);
        alternateRouteIds.add(357);


        // super.onCreate comes after the lists are filled but before any view is created.
        super.onCreate(savedInstanceState);

        cacheA.clear();
        cacheB.clear();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(108, 214, 206));
        }

        pendingBuses = new ArrayList<>();
        walkingLines = new ArrayList<>();
        routeMarkers = new HashMap<>();
        try {
            getSupportActionBar().hide();
        } catch (java.lang.NullPointerException ex) {
        }
        appState = AppState.getInstance();


        setContentView(R.layout.activity_travel);


        View bottomSheetView = findViewById(R.id.bottom_sheet);
        bottomSheet = BottomSheetBehavior.from(bottomSheetView);

        btnCollapse = (Button) findViewById(R.id.btn_collapse);
        btnExpand = (Button) findViewById(R.id.btn_expand);
        btnConsumo = (Button) findViewById(R.id.button_consumo);

        btnConsumo.setOnClickListener(this);

        btnExpand.setOnClickListener(view -> expandSheet(view));
        btnCollapse.setOnClickListener(view -> collapseSheet(view));
        findViewById(R.id.button).setOnClickListener(view -> closeScreen(view));


        // The map is shown unless low data usage is set and AppHelper.getNetworkType returns 0.
        if (!appState.lowDataUsage || AppHelper.getNetworkType(this) != 0) {
            lowPowerMode = false;
            btnConsumo.setText("Bajo consumo: DESACTIVADO");
            btnConsumo.setVisibility(View.GONE);
            setupBottomSheet();
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapRecorrido);
            mapFragment.getMapAsync(this);

        } else {
            lowPowerMode = true;
            btnConsumo.setText("Bajo consumo: ACTIVO");
            findViewById(R.id.mapRecorrido).setVisibility(View.GONE);
            btnExpand.performClick();
            btnExpand.setVisibility(View.GONE);
            bottomSheetView.setEnabled(false);
        }
        List<Route> routes = appState.routes;
        if (routes != null && routes.size() > 0 && getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            suggestedIndex = extras.getInt("suggested");

            if (suggestedIndex < appState.routes.size()) {
                selectedRoute = appState.routes.get(suggestedIndex);

                if (selectedRoute != null && selectedRoute.paths != null && selectedRoute.paths.size() > 0) {
                    // One slot per notice or per path, whichever list is longer. For example, 2
                    // notices and 3 paths give 3 slots. Routes without paths keep the slot arrays
                    // null.
                    int size = (selectedRoute.notices.size() > selectedRoute.paths.size()
                            ? selectedRoute.notices : selectedRoute.paths).size();

                    routeIndexes = new int[size];
                    busesPerStop = new List[size];
                    labelsPerStop = new List[size];

                    for (int i = 0; i < size; i++) {
                        busesPerStop[i] = new ArrayList<>();
                        labelsPerStop[i] = new ArrayList<>();
                    }

                }
            }

            String origin = extras.getString("origen", "");
            String destination = extras.getString("destino", "");

            if (origin.length() > 1) {
                TextView tvOrigin = (TextView) findViewById(R.id.current_location);
                tvOrigin.setText(origin);
                this.origin = origin;
            }
            if (destination.length() > 1) {
                TextView tvDestiny = (TextView) findViewById(R.id.destiny);
                tvDestiny.setText(destination);
            }
        }
        // The static list comes first, then the first request is sent at once, and then the
        // 15-second refresh starts.
        fillSteps();
        refreshRouteData();
        startRouteRefresh();

        if (selectedRoute != null
                && selectedRoute.stops != null && selectedRoute.stops.size() > 0) {

            // Walking directions are requested only on page 0, and only when the user is more than
            // 60 from the first step's end by GeoUtils.distanceMeters. The origin must also pass
            // the name tests here.
            if (appState.pageIndex == 0
                    && Double.valueOf(GeoUtils.distanceMeters(appState.getLocation(),
                    selectedRoute.steps[0].end)) > 60.0
                    && !origin.equals("Estación Delta")
                    && !origin.equals("Estación De Transferencia Delta")
                    && !origin.equals("Terminal Delta")
                    && (origin.contains("Balcones del Campestre") || origin.contains("jardin") || origin.contains("Jardin"))) {
                startDirectionsThread(appState.getLocation(),
                        selectedRoute.stops.get(0).location);
            }

        }

        notificationView = (ConstraintLayout) findViewById(R.id.view_noti);
        alertSwitch = (Switch) findViewById(R.id.enable_noti);
        alertSwitch.setOnCheckedChangeListener(this);
        notificationView.setVisibility(View.INVISIBLE);

        TextView tvVer = (TextView) findViewById(R.id.txt_version);
        tvVer.setText("V " + appState.versionName);
        // From here on selectedRoute must be set. Missing extras or an out-of-range index leave it
        // null and make this line throw.
        Route.RouteStep[] steps = selectedRoute.steps;
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        RecyclerView recyclerView2 = findViewById(R.id.recycler_selected);

        // The same condition as low power mode at startup shifts the transfer strip with fixed
        // margins.
        if (appState.lowDataUsage && AppHelper.getNetworkType(this) == 0) {

            ViewGroup.MarginLayoutParams cla = (CoordinatorLayout.LayoutParams) recyclerView2.getLayoutParams();
            cla.setMargins(270, 20, 235, 0);
            recyclerView2.setLayoutParams(cla);

        }
        TransbordoAdapter adapter2 = new TransbordoAdapter(this, steps);
        recyclerView2.clearFocus();
        recyclerView2.setLayoutManager(linearLayoutManager);
        recyclerView2.setAdapter(adapter2);
    }

    @Override
    public void onDestroy() {
        // Cancelling routeTimer stops further refreshes. Request threads already started can still
        // post replies to onStatusUpdate.
        super.onDestroy();
        try {
            if (routeTimer != null)
                routeTimer.cancel();
            if (backupTimer != null)
                backupTimer.cancel();
            if (alertTimer != null) {
                alertTimer.cancel();
                alertTimer = null;
            }
            if (googleApiClient != null)
                googleApiClient.disconnect();
        } catch (Exception ex) {
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        Log.wtf("oooooooooooo", "entro");
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before the try, so later calls can use it even when the location layer
        // fails.
        map = googleMap;
        try {
            googleMap.getUiSettings().setMapToolbarEnabled(false);

            // Solo se activa la ubicacion si el permiso fue concedido
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The location layer and the Location Services client start only with fine
                // location permission. Before Android M the permission comes with installation.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    buildGoogleApi();
                    map.setMyLocationEnabled(true);
                }
            } else {
                buildGoogleApi();
                map.setMyLocationEnabled(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        try {
            map.setOnMarkerClickListener(this);

            Calendar currentCal = Calendar.getInstance();
            // The time is built without zero padding, for example "9:5:7", which the lenient
            // "HH:mm:ss" parse still accepts. It is compared with 19:30:00.
            String currentTime = currentCal.get(Calendar.HOUR_OF_DAY) + ":"
                    + currentCal.get(Calendar.MINUTE) + ":"
                    + currentCal.get(Calendar.SECOND);

            String dateStart = currentTime;
            String dateStop = "19:30:00";
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

            Date d1 = null;
            Date d2 = null;
            boolean success = false;

            try {
                d1 = format.parse(dateStart);
                d2 = format.parse(dateStop);

                // Dia o noche; ambos casos usan el mismo estilo
                boolean isDay = d1.before(d2);

                if (isDay) {
                    success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle));
                } else {
                    success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle));
                }


                if (!success) {
                    Log.e("MainActivity", "Style parsing failed.");
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

        } catch (Resources.NotFoundException e) {
            Log.e("MainActivity", "Can't find style. Error: ", e);
        }


        try {
            map.getUiSettings().setMyLocationButtonEnabled(false);

            // Used as the destination marker position when appState.origin is null.
            LatLng venue = new LatLng(21.1254976, -101.6867065);

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(appState.getLocation(), 14.0f));

            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // appState.origin is shown as the destination marker. The camera centers on the
            // current location at zoom 14 in both branches.
            if (appState.origin != null) {

                map.addMarker(new MarkerOptions().position(appState.getLocation()).title("Mi ubicación")
                        .icon(AppHelper.createMarkerIcon(this, R.drawable.ic_marker_azure_green)));
                destinationMarker = map.addMarker(
                        new MarkerOptions().position(appState.origin)
                                .title("Destino")
                                .icon(AppHelper.createMarkerIcon(this, R.drawable.ic_marker_azure_red))
                );
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(appState.getLocation(), 14.0f));

            } else {

                map.addMarker(new MarkerOptions().position(appState.getLocation()).title("Mi ubicación")
                        .icon(AppHelper.createMarkerIcon(this, R.drawable.ic_marker_azure_green)));

                destinationMarker = map.addMarker(
                        new MarkerOptions().position(venue)
                                .title("Destino")
                                .icon(AppHelper.createMarkerIcon(this, R.drawable.ic_marker_azure_red))
                );
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(appState.getLocation(), 14.0f));

            }

            // The route is drawn after the markers, and its camera animation replaces the zoom-14
            // view.
            drawSelectedRoute();

            // Cached routes draw stored encoded paths. fromAlias, toAlias and lineCode are drawn
            // in green, with lineCode skipped on page 0. walkingLegs are always drawn in black,
            // openrouteWalkingLegs in black only for cached routes.
            if (!appState.fromAlias.isEmpty() && selectedRoute.cached) {
                drawGreenPath(appState.fromAlias);
            }

            if (!appState.toAlias.isEmpty() && selectedRoute.cached) {
                drawGreenPath(appState.toAlias);
            }

            if (appState.pageIndex != 0 && selectedRoute.cached && !appState.lineCode.isEmpty()) {
                drawGreenPath(appState.lineCode);
            }

            for (int i = 0; i < appState.walkingLegs.size(); i++) {
                drawBlackPath(appState.walkingLegs.get(i));
            }

            for (int i = 0; i < appState.openrouteWalkingLegs.size(); i++) {
                if (selectedRoute.cached) {
                    drawBlackPath(appState.openrouteWalkingLegs.get(i));
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onRoutingSuccess(ArrayList<com.directions.route.Route> result, int index) {
        // Walking routes from the directions request are drawn as dashed lines, replacing earlier
        // ones.
        drawWalkingRoutes(result);
    }

    public void salirRecorrido(View view) {
        finish();
    }

    @Override
    public void onConnected(Bundle connectionHint) {

    }

    /**
     * Arms a one-shot alert: after alertMinutes minutes, for example 15 × 60000 = 900000 ms, the
     * route data is refreshed and the approach check is scheduled 10 s later. The reply to that
     * refresh arrives on its own, so the check reads whatever the slots hold by then. A previous
     * alert timer is cancelled first, and exceptions leave no timer armed.
     */
    public void startAlertTimer() {


        try {

            if (alertTimer != null) {
                alertTimer.cancel();
                alertTimer = null;
            }

            alertTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    refreshRouteData();
                    postApproachTimer();
                }
            };
            alertTimer.schedule(timerTask, alertMinutes * 60000);
        } catch (Exception ex) {

        }


    }
}
