/*
 * Shows a map of one bus route with its stops and live vehicle positions for the chosen route and
 * direction, and can raise a notification when a selected bus gets close. The flow starts in
 * onCreateView, whose 20-second timer calls fetchBusLocations. That method encodes a request with
 * RouteCodec and sends it through TcpCheckTask. The reply arrives in onStatusUpdate, which
 * replaces appState.vehicles and calls redrawOverlays to rebuild the bus and stop markers;
 * MapInfoWindowAdapter later reads those markers' '|'-separated snippets. A tap, a drag, the GPS
 * button or the address screen changes the user's location, and updateMapState then requests a
 * walking route to the nearest stop, which onRoutingSuccess and updateRouteLabels draw. All route,
 * stop, vehicle and location state lives in the AppState singleton, and most drawing methods do
 * nothing until onMapReady has set googleMap.
 */
package app.businfo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.directions.route.AbstractRouting;
import com.directions.route.RouteException;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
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
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.RoundCap;
import com.google.maps.android.ui.IconGenerator;
import com.mx.aldador.MainActivity;
import com.mx.aldador.R;
import com.mx.aldador.ServerConfig;
import com.mx.aldador.WriteLocationActivity;
import com.mx.aldador.info_ruta;
import com.mx.aldador.adapter.BusSelectionAdapter;
import com.mx.aldador.model.AppState;
import com.mx.aldador.model.RouteAlias;
import com.mx.aldador.utils.AppHelper;
import com.mx.aldador.utils.BusStop;
import com.mx.aldador.utils.DatabaseAccess;
import com.mx.aldador.utils.EconomicRecord;
import com.mx.aldador.utils.GeoUtils;
import com.mx.aldador.utils.MessageHeader;
import com.mx.aldador.utils.PolylineCodec;
import com.mx.aldador.utils.Prefs;
import com.mx.aldador.utils.RemoteFetchTask;
import com.mx.aldador.utils.Route;
import com.mx.aldador.utils.RouteAdapter;
import com.mx.aldador.utils.RouteCodec;
import com.mx.aldador.utils.RouteInfo;
import com.mx.aldador.utils.StatusCallback;
import com.mx.aldador.utils.StopQuery;
import com.mx.aldador.utils.TcpCheckTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener, View.OnClickListener, StatusCallback, GoogleMap.OnMarkerClickListener, RoutingListener, CompoundButton.OnCheckedChangeListener, BusSelectionAdapter.BusCheckListener, RemoteFetchTask.ResultCallback
{
    /**
     * Set to this fragment in onActivityCreated.
     */
    private static MainFragment instance = null;

    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady. showRoute, drawRouteSegments, redrawOverlays, onMapLoaded and
     * moveToTrackedBus return early while it is null.
     */
    public GoogleMap googleMap;
    private Button updateButton;
    private ProgressDialog loadingDialog;
    /**
     * Created and started in onCreateView and cancelled in onDestroyView, so each view lifetime
     * has its own refresh timer.
     */
    private Timer busTimer;

    /**
     * Pink marker at appState.origin. redrawOverlays removes it and adds it again on every pass.
     */
    private Marker destinationMarker;
    /**
     * Loaded from the database by drawRouteSegments and loadRouteData. fetchRouteDirections reads
     * its forward or return path, so it must be loaded before a walking route is requested.
     */
    private Route currentRoute;
    /**
     * Stop picked by fetchRouteDirections as nearest to the user. redrawOverlays measures bus ETAs
     * against its travelTime and id. onCreateView resets it to null.
     */
    private BusStop nearestStop;
    /**
     * Parallel to the vehicle list built in redrawOverlays: busMarkers[i] belongs to
     * vehicles.get(i).
     */
    private Marker[] busMarkers;
    /**
     * Indexed by each stop's position in appState.stops.
     */
    private Marker[] stopMarkers;
    private Marker userMarker;

    private Button addressButton;
    /**
     * Set after an address is picked in WriteLocationActivity so the background geocoder in
     * updateCurrentAddress does not overwrite the chosen text. The GPS button clears it.
     */
    private boolean skipAddress;
    private ConstraintLayout noticeLayout;
    private Switch notifySwitch;
    /**
     * Alert delay in minutes, set to 5, 15, 30 or 60 by the dialog buttons. A value of 0 means no
     * interval is chosen, and checkNearbyBuses then never notifies.
     */
    private int alertMinutes;
    /**
     * Incremented after each notification on pre-O devices, so every alert gets its own id and
     * none replaces another.
     */
    private short notificationId;
    /**
     * Rebuilt on each redrawOverlays pass with the buses that get an ETA. Each entry's etaMinutes
     * is overwritten with that ETA, which checkNearbyBuses compares.
     */
    private List<EconomicRecord> nearbyBuses;
    private List<String> routeNames;
    /**
     * Bus ids ticked in the alert dialog's list, added and removed through the BusSelectionAdapter
     * callbacks.
     */
    private List<Long> selectedBusIds;
    /**
     * One-shot timer started by startAlertTimer and cancelled when the switch is turned off.
     */
    private Timer alertTimer;
    /**
     * True from onMarkerDragStart until onMarkerDragEnd, so a redraw cannot remove the user marker
     * while it is being dragged.
     */
    private boolean suppressRedraw;
    private ImageButton trafficButton;
    private ImageButton infoButton;
    private TextView distanceLabel;

    private boolean firstLoad = true;
    private boolean uiReady;

    /**
     * Routes with a stop within 500 m of the user, filled by loadRoutes on a background thread.
     * updateDirectionButton reads its labels by spinner position.
     */
    public ArrayList<Route> routeList;

    private Spinner routeSpinner;
    private TextView timeLabel;

    /**
     * Bound to the thread that constructs the fragment. scheduleCheckNearby uses it to move the
     * nearby-bus check off the Timer thread.
     */
    private final Handler handler = new Handler();
    RouteAdapter spinnerAdapter;

    /**
     * Set once a walking route has been requested. updateMapState asks for a new route only while
     * this is false.
     */
    public boolean routeRequested = false;
    public final static PatternItem DOT_PATTERN = new Dot();

    public final static PatternItem DASH_PATTERN = new com.google.android.gms.maps.model.Dash(10f);

    public final static PatternItem GAP_PATTERN = new Gap(10f);

    /**
     * Gap then dash, 10 px each, applied to the walking-path polylines in updateRouteLabels.
     */
    public final static List<PatternItem> PATTERNS = Arrays.asList(
            GAP_PATTERN, DASH_PATTERN);
    /**
     * Holds whichever helper thread started last, from fetchRouteDirections or updateRouteLabels.
     */
    private Thread routeThread;
    /**
     * Walking-path polylines currently on the map. Removed before the path is drawn again and when
     * the location changes.
     */
    private List<Polyline> directionPolylines;
    /**
     * Walking routes from the last onRoutingSuccess. updateRouteLabels redraws them on every
     * overlay refresh.
     */
    private ArrayList<com.directions.route.Route> directionRoutes;

    /**
     * Shows the nearest stop's name. It is static, so the text is shared by every instance, and
     * the info window also writes to it for two-field stop snippets.
     */
    public static TextView stationLabel;
    private AppState appState;

    /**
     * Bus unitNumber to centre on. A value of 0 means none is being tracked.
     */
    private int trackedBusId;

    /**
     * Indexed with i % length by updateRouteLabels. onMapReady() replaces entry 0 with white after 19:30.
     */
    private int[] lineColors = {
            R.color.azulLeon,
    };

    /**
     * The helper thread only hands the work to the UI thread; the Routing builder then runs the
     * request on its own. The destination is the nearest stop, or the nearest point on the current
     * route's path when that stop is more than 1000 m away or no stops are loaded. For example, a
     * stop 1,400 m away sends the user to the closest path point instead. A null currentRoute or a
     * detached activity throws, and the exception is only printed.
     */
    private void fetchRouteDirections() {
        // Fetch route between origin and current bus stop (if any)
        routeThread = new Thread() {
            @Override
            public void run()
            {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LatLng userLocation = appState.getLocation();
                                LatLng destination;

                                if (appState.stops != null && appState.stops.size() != 0) {
                                    int nearestStopIndex = StopQuery.findNearestStopIndex(appState.stops, appState.getLocation());
                                    BusStop nearestStop = appState.stops.get(nearestStopIndex);

                                    destination = nearestStop.location;

                                    double distance = GeoUtils.distanceMeters(appState.getLocation(), nearestStop.location);
                                    // The stop is still recorded as the origin below, even when
                                    // the walking target becomes a path point.
                                    if (distance > 1000) {
                                        List<LatLng> pathPoints = appState.direction == 1 ? currentRoute.getForwardPath() : currentRoute.getReturnPath();
                                        LatLng nearestPoint = PolylineCodec.nearestPointOnPath(appState.getLocation(), pathPoints);
                                        destination = nearestPoint;
                                    }
                                    MainFragment.this.nearestStop = nearestStop;
                                    stationLabel.setText(nearestStop.name);
                                    appState.stopId = nearestStop.id;
                                    appState.originStop = nearestStop;
                                }
                                else {
                                    List<LatLng> pathPoints = appState.direction == 1 ? currentRoute.getForwardPath() : currentRoute.getReturnPath();
                                    LatLng nearestPoint = PolylineCodec.nearestPointOnPath(appState.getLocation(), pathPoints);
                                    destination = nearestPoint;
                                }

                                // Results come back to onRoutingSuccess, onRoutingFailure or
                                // onRoutingCancelled on this fragment. Alternatives are turned
                                // off, so one walking path is expected.
                                new Routing.Builder()
                                        .travelMode(AbstractRouting.TravelMode.WALKING)
                                        .withListener(MainFragment.this)
                                        .alternativeRoutes(false)
                                        .waypoints(userLocation, destination)
                                        .key(getActivity().getString(R.string.google_direction_api_key))
                                        .build()
                                        .execute();
                                routeRequested = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        routeThread.start();
    }

    /**
     * Called on the alertTimer thread. It moves to the UI thread, and scheduleCheckNearby then
     * waits 10 seconds before checking. That gives the reply to the fetchBusLocations call made
     * just before it time to refill nearbyBuses.
     */
    private void scheduleRefresh()
    {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> scheduleCheckNearby());
    }

    private void checkNearbyBuses()
    {
        try {
            // An alert fires only with at least one selected bus and a chosen interval. The
            // bus with the smallest etaMinutes (its ETA from redrawOverlays) is reported.
            if (nearbyBuses != null && nearbyBuses.size() > 0 && selectedBusIds.size() > 0 && alertMinutes > 0) {
                // Starts from the first bus and replaces it only on a strictly smaller ETA, so
                // ties keep the earlier bus. For example, ETAs 7, 3, 3 report the bus at index 1.
                EconomicRecord nearest = nearbyBuses.get(0);
                for (int i = 0; i < nearbyBuses.size(); i++) {
                    EconomicRecord vehicle = nearbyBuses.get(i);
                    if (vehicle.etaMinutes < nearest.etaMinutes)
                        nearest = vehicle;
                }
                showNearbyNotification("La unidad se " + nearest.label + " se acerca");
                // Turn off switch once notification shows
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> uncheckSwitchAfterApproach());
            }
            // An empty selectedBusIds list ends the alert: the timer stops and the switch is
            // unchecked. selectedBusIds changes only through onBusSelected and onBusDeselected.
            if (selectedBusIds.size() == 0) {
                alertTimer.cancel();
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> uncheckSwitchAfterCancel());
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * With routeId 0, every route in appState.paths is drawn as a preview on a background thread,
     * 300 ms apart, each drawing run on the UI thread. Any other id draws one route in full and
     * fits the camera to it. The clear() removes every marker and polyline, and redrawOverlays
     * runs at once afterwards, so preview lines keep arriving on top of the fresh markers.
     */
    private void showRoute(long routeId, long direction) {
        if (googleMap == null)
            return;

        googleMap.clear();

        if (routeId == 0) {
            Thread t = new Thread() {
                public void run() {
                    for (Route route : appState.paths) {
                        try {
                            // The preview stops once the fragment has left its activity.
                            Activity activity = getActivity();
                            if (activity == null)
                                break;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    drawRouteSegments(route.routeId, appState.direction, true /* preview */, 0);
                                }
                            });
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            t.start();
        }
        else
            drawRouteSegments(routeId, direction, false, 0);

        redrawOverlays();
    }

    /**
     * Runs on every location change and bus refresh: it erases the walking path, starts a
     * background address lookup and, unless a route was already requested, asks for a new walking
     * route.
     */
    private void updateMapState() {
        if (appState == null || appState.getLocation() == null)
            return;
        clearDirectionPolylines();
        updateCurrentAddress(appState.getLocation().latitude, appState.getLocation().longitude);
        try {
            if (!routeRequested) {
                fetchRouteDirections();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread because fetchBusLocations, which calls this through updateMapState,
     * also runs on the alertTimer thread, and polylines may only be removed on the UI thread.
     */
    private void clearDirectionPolylines() {
        Activity activity = (getActivity() != null) ? (MainActivity)getActivity() : null;
        if (activity != null)
            activity.runOnUiThread(() -> removeDirectionPolylines());
    }

    @Override
    public void onBusDeselected(Long busId) {
        selectedBusIds.remove(busId);
    }

    /**
     * Returns a map with keys camion, distance, time and index. The defaults (null, "0", "0", 0)
     * remain when there are no vehicles or no stop. The nearest bus is chosen by straight-line
     * distance to the stop, ties keeping the first. The time is distance / 15000 * 60 minutes, so
     * 3000 m gives "12.0". Distance and time are stored as strings.
     */
    private HashMap<String, Object> buildNearestBusMap(BusStop nearestStop, ArrayList<EconomicRecord> vehicles) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("camion", null);
        map.put("distance", "0");
        map.put("time", "0");
        map.put("index", 0);
        if (vehicles != null && vehicles.size() > 0 && nearestStop != null) {
            int nearestBusIndex = 0;
            EconomicRecord nearestBus = vehicles.get(0);
            double nearestBusDistance = GeoUtils.distanceMeters(nearestBus.position, nearestStop.location);
            for (int i = 1; i < vehicles.size(); i++) {
                EconomicRecord bus = vehicles.get(i);
                double distance = GeoUtils.distanceMeters(bus.position, nearestStop.location);
                if (nearestBusDistance > distance) {
                    nearestBus = bus;
                    nearestBusDistance = distance;
                    nearestBusIndex = i;
                }
            }
            map.put("index", nearestBusIndex);
            map.put("camion", nearestBus);
            map.put("distance", String.valueOf(nearestBusDistance));
            map.put("time", String.valueOf(nearestBusDistance / 15000.0 * 60.0));
        }
        return map;
    }

    private void scheduleCheckNearby() {
        // Each call makes a new one-shot Timer that fires once after 10 seconds.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // On the UI thread, where redrawOverlays refills nearbyBuses.
                handler.post(() -> checkNearbyBuses());
            }
        }, 10000);
    }

    private void uncheckSwitchAfterApproach() {
        notifySwitch.setChecked(false);
    }

    private void uncheckSwitchAfterCancel() {
        notifySwitch.setChecked(false);
    }

    /**
     * Must run on the UI thread. The list is emptied but kept, so later iterations still find a
     * non-null list.
     */
    private void removeDirectionPolylines() {
        for (Polyline polyline: this.directionPolylines) {
            polyline.remove();
        }
        this.directionPolylines.clear();
    }

    /**
     * On Android O and later, the channel is created each time (creating an existing channel again
     * does not duplicate it), and the alert is posted with the fixed id 12345, so a new alert
     * replaces the previous one. Older devices get the builder from above with an incrementing id
     * and a separate 500 ms vibration.
     */
    private void showNearbyNotification(String message) {
        if (getContext() == null)
            return;

        Context context = getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "channel-id";
        String channelName = "Channel Name";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Autob\u00fas cercano")
                .setContentText(message);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int NOTIFICATION_ID = 12345;

            NotificationManager notifi = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            notifi.createNotificationChannel(mChannel);

            Notification notification = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Autob\u00fas cercano")
                    .setContentText(message)
                    .setVibrate(new long[]{100, 250})
                    .setLights(Color.YELLOW, 500, 5000)
                    .setAutoCancel(true)
                    .build();
            notifi.notify(NOTIFICATION_ID, notification);
        } else {
            notificationManager.notify(notificationId++, builder.build());
            vibrate();
        }
    }

    /**
     * Reads the route from the database on every call and leaves currentRoute null when there is
     * no context or no matching row. Direction 1 draws the forward line, 2 the return line, and
     * any other value draws both. A preview adds only the line. A full draw also adds the start or
     * end markers and animates the camera to fit every point of the drawn lines, with 17 px
     * padding.
     */
    private void drawRouteSegments(long routeId, long direction, boolean isPreview, int mode) {
        if (googleMap == null)
            return;

        Context context = getContext();
        currentRoute = null;
        if (context != null) {
            DatabaseAccess db = new DatabaseAccess(context);
            currentRoute = db.getRouteById(routeId);
            db.close();
        }

        if (currentRoute != null) {
            if (direction == 1) {
                PolylineOptions forwardPath = currentRoute.buildForwardLine(isPreview, mode);
                googleMap.addPolyline(forwardPath);
                if (isPreview)
                    return;
                currentRoute.drawStart(googleMap);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng point: forwardPath.getPoints()) {
                    builder.include(point);
                }
                LatLngBounds bounds = builder.build();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 17));
            }
            else if (direction == 2) {
                PolylineOptions returnPath = currentRoute.buildReturnLine(isPreview, mode);
                googleMap.addPolyline(returnPath);
                if (isPreview)
                    return;
                currentRoute.drawEnd(googleMap);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng point: returnPath.getPoints()) {
                    builder.include(point);
                }
                LatLngBounds bounds = builder.build();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 17));
            }
            else {
                PolylineOptions forwardPath = currentRoute.buildForwardLine(isPreview, mode);
                PolylineOptions returnPath = currentRoute.buildReturnLine(isPreview, mode);
                googleMap.addPolyline(forwardPath);
                googleMap.addPolyline(returnPath);
                if (isPreview)
                    return;
                currentRoute.drawStart(googleMap);
                currentRoute.drawEnd(googleMap);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng point: forwardPath.getPoints()) {
                    builder.include(point);
                }
                for (LatLng point: returnPath.getPoints()) {
                    builder.include(point);
                }
                LatLngBounds bounds = builder.build();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 17));
            }
        }
    }

    /**
     * Converts the marker to screen pixels, moves that point 140 px up and centres the camera
     * there with a 50 ms animation. The marker therefore sits 140 px below the centre of the view.
     */
    private void centerOnMarker(Marker marker) {
        // Shift the target up so the info window fits above the marker
        Projection proj = googleMap.getProjection();
        Point point = proj.toScreenLocation(marker.getPosition());
        point.offset(0, -140);
        LatLng centeredPoint = proj.fromScreenLocation(point);

        googleMap.animateCamera(CameraUpdateFactory.newLatLng(centeredPoint), 50, null);
    }

    /**
     * Leaves currentRoute unchanged when the fragment has no context.
     */
    private void loadRouteData(long routeId) {
        Context context = getContext();
        if (context != null) {
            DatabaseAccess dba = new DatabaseAccess(context);
            currentRoute = dba.getRouteById(routeId);
            dba.close();
        }
    }

    /** Set the nearest stop based on the location in state.location. */
    private void updateStopSelection() {
        // With a location set, appState.stops must be non-empty, since the nearest index is read
        // straight from the list. The BusInfoFragment stop spinner is moved to the same stop.
        if (appState.getLocation() == null)
            return;
        int nearbyStopIndex = StopQuery.findNearestStopIndex(appState.stops, appState.getLocation());
        BusStop nearbyStop = appState.stops.get(nearbyStopIndex);
        stationLabel.setText(nearbyStop.name);
        appState.originStop = nearbyStop;
        appState.stopId = nearbyStop.id;
        if (BusInfoFragment.stopSpinner != null)
            BusInfoFragment.stopSpinner.setSelection(StopQuery.findNearestStopIndex(appState.stops, appState.getLocation()));
    }

    /**
     * Forwards a new user position to MainActivity, skipped when the fragment is detached.
     */
    private void notifyActivityLocation(LatLng location) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null)
            activity.onLocationUpdated(location);
    }

    private void vibrate() {
        if (getContext() != null) {
            Vibrator v = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 500 milliseconds
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //deprecated in API 26
                v.vibrate(500);
            }
        }
    }

    /**
     * The query runs off the UI thread. onPostExecute runs on the UI thread, where the spinner can
     * be touched.
     */
    public void loadRoutes() {
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                routeList = loadNearbyRoutes();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Re-create spinner with new stops
                setupRouteSpinner(routeList);
            }
        }.execute();
    }

    /**
     * Replaces any earlier alert with a single run after alertMinutes minutes, for example 15
     * giving 900,000 ms. That run fetches fresh positions and schedules checkNearbyBuses 10
     * seconds later. Failures while scheduling are ignored.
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
                    fetchBusLocations();
                    scheduleRefresh();
                }
            };
            alertTimer.schedule(timerTask, alertMinutes * 60000);
        }
        catch (Exception e) {}
    }

    /* Rebuild the route spinner with every known route */
    public void reloadRoutes(BusStop first, int direction) {
        setupRouteSpinner(appState.paths);
    }

    public void redrawOverlays() {
        // Skipped while the user marker is being dragged, because the removal below would delete
        // the marker under the user's finger.
        if (suppressRedraw)
            return;

        if (googleMap == null)
            return;

        // Erase bus markers
        if (busMarkers != null && busMarkers.length > 0) {
            for (Marker i: busMarkers) {
                i.remove();
            }
            busMarkers = null;
        }
        // nearbyBuses is emptied here and refilled in the vehicle loop below, so it always matches
        // the last drawn set of buses.
        nearbyBuses.clear();
        // Draws the walking path again, because googleMap.clear() in showRoute and onMapLoaded
        // erases it as well.
        updateRouteLabels();

        // Clear stop & route markers
        if (stopMarkers != null && stopMarkers.length > 0) {
            for (Marker i: stopMarkers) {
                i.remove();
            }
        }

        // Remove existing markers
        if (destinationMarker != null)
            destinationMarker.remove();
        if (userMarker != null)
            userMarker.remove();

        if (appState.origin != null) {
            MarkerOptions options = new MarkerOptions()
                    .position(appState.origin)
                    .title("Te diriges a")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_ball_pink));

            destinationMarker = googleMap.addMarker(options);
        }
        // Draw stop markers
        if (appState.details != null) {
            stopMarkers = new Marker[appState.details.length];
            if (appState.details.length > 0) {
                RouteCodec.Detail first = appState.details[0];

                MarkerOptions options = new MarkerOptions();
                // Detail markers cannot be built; a non-empty detail list always fails here
                throw new NullPointerException();
            }
        }

        // User location marker
        try {
            // Only this marker is made draggable, so the drag callbacks move the user's location.
            if (appState.getLocation() != null) {
                int arrowMarker = R.drawable.ic_marker_azure;
                MarkerOptions userLocationMarkerOptions = new MarkerOptions()
                        .position(appState.getLocation())
                        .title("Mi Ubicaci\u00f3n")
                        .snippet("(" + appState.getLocation().latitude + "," + appState.getLocation().longitude + ")")
                        .icon(AppHelper.createMarkerIcon(getContext(), arrowMarker));
                this.userMarker = googleMap.addMarker(userLocationMarkerOptions);

                this.userMarker.setDraggable(true);
            }
        }
        catch (Exception e) {}

        ArrayList<EconomicRecord> vehicles = new ArrayList<>();
        vehicles = EconomicRecord.copyList(appState.vehicles);
        // MainActivity is given the vehicle list so it can attach route names before the markers
        // are built.
        if (getActivity() != null)
          ((MainActivity)getActivity()).fillRouteNames(vehicles);
        // Draw bus markers
        busMarkers = new Marker[vehicles.size()];
        int[] nearestStopsByVh = new int[vehicles.size()];
        for (int vehicleIdx = 0; vehicleIdx < vehicles.size(); vehicleIdx++) {
            EconomicRecord vehicle = vehicles.get(vehicleIdx);
            // Index 0 is returned when no stops are loaded, so the bounds check below guards the
            // lookup.
            int nearestStopIndex = findNearestStopIndex(vehicle);
            nearestStopsByVh[vehicleIdx] = nearestStopIndex;
            BusStop busStop = null;
            if (appState.stops != null && appState.stops.size() > nearestStopIndex) {
                busStop = appState.stops.get(nearestStopIndex);
            }

            StringBuilder distance = new StringBuilder();
            // Above 1 km the distance shows one decimal in km, otherwise whole metres: 1534 gives
            // "1.5\nkm" and 820 gives "820\nm".
            if (vehicle.distanceMeters > 1000)
                distance.append(String.format("%3.1f\nkm", vehicle.distanceMeters / 1000f));
            else
                distance.append(String.format("%d\nm", (int)vehicle.distanceMeters));

            // Display the ticket count as a heat map
            int heatMap = R.drawable.marker_orange;
            // Speed bands set the icon: up to 25 green, above 25 up to 50 blue, above 50 up to 75
            // orange, above 75 red. The ticketCount checks below override these for values 2, 4
            // and 5.
            if (vehicle.speed <= 25) {
                heatMap = R.drawable.marker_green;
            }
            else if (vehicle.speed > 25 && vehicle.speed <= 50) {
                heatMap = R.drawable.marker_blue;
            }
            else if (vehicle.speed > 50 && vehicle.speed <= 75) {
                heatMap = R.drawable.marker_orange;
            }
            else if (vehicle.speed > 75) {
                heatMap = R.drawable.marker_red;
            }

            if (vehicle.ticketCount == 2)
                heatMap = R.drawable.marker_blue;
            if (vehicle.ticketCount == 4)
                heatMap = R.drawable.marker_orange;
            if (vehicle.ticketCount == 5) {
                heatMap = R.drawable.ic_marker_strong_gray;
            }

            StringBuilder time = new StringBuilder();
            // For ticketCount 4, etaMinutes is replaced by |etaMinutes| + |travelTime of the user's
            // stop| - 2. For example, -5 and 12 give 15. The bus joins nearbyBuses wherever it is.
            if (vehicle.ticketCount == 4) {
                time.append("");
                long alerta = Math.abs(vehicle.etaMinutes);
                int tiempo = 0;
                if (this.nearestStop != null)
                    tiempo = Math.abs(this.nearestStop.travelTime);
                vehicle.etaMinutes = alerta + tiempo - 2;
                nearbyBuses.add(vehicle);
            }
            else if (busStop != null) {
                // Only buses whose nearest stop has a lower id than the user's stop get an ETA:
                // the difference in travelTime minus 2, plus |etaMinutes| for ticketCount 2. For
                // example, travel times 18 and 6 give 10 minutes. Results of 0 or less still show
                // "3 min", but the raw value is stored.
                if (this.nearestStop != null && busStop.id < this.nearestStop.id) {
                    int time_ = (Math.abs(this.nearestStop.travelTime - busStop.travelTime)) - 2;

                    if (vehicle.ticketCount == 2 || vehicle.ticketCount == 4)
                        time_ += Math.abs(vehicle.etaMinutes);

                    if (time_ > 0)
                        time.append("" + time_ + " \nmin");
                    else
                        time.append("3 min");
                    // etaMinutes now holds the ETA in minutes. checkNearbyBuses picks the bus with
                    // the smallest value.
                    vehicle.etaMinutes = time_;
                    nearbyBuses.add(vehicle);
                }
            }

            // Seven fields, in this order: alias, time, distance, sequence, speed, (lat,lon),
            // dateTime. MapInfoWindowAdapter reads them by position. The trailing '|' adds no
            // field, since split drops trailing empty strings.
            String snippet = appState.alias + "|" + time + "|" + distance + "|" + vehicle.sequence + "|" + vehicle.speed + "|" + "(" + vehicle.position.latitude + "," + vehicle.position.longitude + ")" + "|" + vehicle.dateTime + "|";

            MarkerOptions opc = new MarkerOptions()
                    .title("Autob\u00fas: " + vehicle.label)
                    .snippet(snippet)
                    .position(vehicle.position)
                    .icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap("" + vehicle.label, 0, heatMap)));
            this.busMarkers[vehicleIdx] = googleMap.addMarker(opc);
            // The camera centres on the bus whose unitNumber matches trackedBusId. onStatusUpdate resets
            // trackedBusId to 0 after each update, so this happens only once per setTrackedBusId.
            if (trackedBusId == vehicle.unitNumber) {
                centerOnMarker(this.busMarkers[vehicleIdx]);
                busMarkers[vehicleIdx].showInfoWindow();
            }
        }

        // Stops are drawn after buses. anterior holds the previous stop in list order.
        stopMarkers = new Marker[appState.stops.size()];
        BusStop anterior = null;
        for (BusStop stop: appState.stops) {
            Context context = this.getContext();
            StringBuilder snippet = new StringBuilder();
            StringBuilder description = new StringBuilder();
            description.append(stop.imageName);
            description.append("|");
            description.append(stop.name);
            snippet.append(description);

            // Only the stop matching appState.stopId gets the time and next-bus fields. Every other
            // stop keeps the two-field snippet.
            if (appState.stopId == stop.id) {
                // Uses appState.vehicles rather than the local vehicle list to choose the nearest
                // bus.
                HashMap<String, Object> nearestBusMap = buildNearestBusMap(stop, appState.vehicles);

                EconomicRecord nearestBus = (EconomicRecord)nearestBusMap.get("camion");
                if (anterior != null && nearestBus != null)
                {
                    // The bus distance is measured to the previous stop. If it is more than 100 m
                    // away, the computed time from buildNearestBusMap is shown; otherwise the
                    // stop's own travelTime is. Either way the snippet becomes the four fields
                    // imageName|name|time|unit that the info window's four-field branch reads.
                    double distance = GeoUtils.distanceMeters(nearestBus.position, anterior.location);

                    // 100 metros entre paradas
                    final int STOP_PROXIMITY = 100;
                    if (distance > STOP_PROXIMITY) {
                        snippet.append("|");
                        snippet.append(nearestBusMap.get("time"));
                        snippet.append("|");
                        snippet.append(nearestBus.unitNumber);
                    }
                    else {
                        snippet.append("|");
                        snippet.append(stop.travelTime);
                        snippet.append("|");
                        snippet.append(nearestBus.unitNumber);
                    }
                }
                else if (nearestBus != null) {
                    // The first stop in the list has no previous stop, so it always shows its
                    // travelTime.
                    snippet.append("|");
                    snippet.append(stop.travelTime);
                    snippet.append("|");
                    snippet.append(nearestBus.unitNumber);
                }
            }

            stopMarkers[appState.stops.indexOf(stop)] = googleMap.addMarker(new MarkerOptions().position(stop.location).title("Parada : " + stop.name)
                    .snippet(snippet.toString())
                    .icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(stop.name, 0, R.drawable.ic_busstop3))));

            anterior = stop;
        }
    }

    /**
     * Builds the alert dialog: a horizontal list of nearbyBuses to tick, four interval buttons,
     * Cancel and OK. alertMinutes keeps its last value between openings until Cancel, or OK with
     * no interval, resets it to 0. Any failure while building the dialog is swallowed, and nothing
     * is shown.
     */
    public void showAlertDialog() {
        try {
            final Dialog dialog = new Dialog(getContext());

            // requestFeature must come before setContentView, or the platform throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.modal_alert_test);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

            RecyclerView routes = (RecyclerView) dialog.findViewById(R.id.last_camiones);
            if (nearbyBuses != null) {
                routes.setLayoutManager(layoutManager);
                // Ticking or unticking a bus reaches onBusSelected or onBusDeselected on this
                // fragment.
                BusSelectionAdapter busSelectionAdapter = new BusSelectionAdapter(nearbyBuses, this);
                routes.setAdapter(busSelectionAdapter);
            }

            Button _5min = (Button) dialog.findViewById(R.id.btn_5min);
            Button _15min = (Button) dialog.findViewById(R.id.btn_15min);
            Button _30min = (Button) dialog.findViewById(R.id.btn_30min);
            Button _60min = (Button) dialog.findViewById(R.id.btn_60min);
            // Each button highlights itself in white on green, resets the other three to green
            // text, and stores its own interval.
            _5min.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _5min.setTextColor(Color.WHITE);
                    _5min.setBackgroundResource(R.drawable.marker_background_green);

                    _15min.setTextColor(Color.rgb(39, 174, 96));
                    _15min.setBackgroundResource(R.drawable.marker_background);

                    _30min.setTextColor(Color.rgb(39, 174, 96));
                    _30min.setBackgroundResource(R.drawable.marker_background);

                    _60min.setTextColor(Color.rgb(39, 174, 96));
                    _60min.setBackgroundResource(R.drawable.marker_background);
                    alertMinutes = 5;
                }
            });

            _15min.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _5min.setTextColor(Color.rgb(39, 174, 96));
                    _5min.setBackgroundResource(R.drawable.marker_background);

                    _15min.setTextColor(Color.WHITE);
                    _15min.setBackgroundResource(R.drawable.marker_background_green);

                    _30min.setTextColor(Color.rgb(39, 174, 96));
                    _30min.setBackgroundResource(R.drawable.marker_background);

                    _60min.setTextColor(Color.rgb(39, 174, 96));
                    _60min.setBackgroundResource(R.drawable.marker_background);
                    alertMinutes = 15;
                }
            });

            _30min.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _5min.setTextColor(Color.rgb(39, 174, 96));
                    _5min.setBackgroundResource(R.drawable.marker_background);

                    _15min.setTextColor(Color.rgb(39, 174, 96));
                    _15min.setBackgroundResource(R.drawable.marker_background);

                    _30min.setTextColor(Color.WHITE);
                    _30min.setBackgroundResource(R.drawable.marker_background_green);

                    _60min.setTextColor(Color.rgb(39, 174, 96));
                    _60min.setBackgroundResource(R.drawable.marker_background);
                    alertMinutes = 30;
                }
            });

            _60min.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _5min.setTextColor(Color.rgb(39, 174, 96));
                    _5min.setBackgroundResource(R.drawable.marker_background);

                    _15min.setTextColor(Color.rgb(39, 174, 96));
                    _15min.setBackgroundResource(R.drawable.marker_background);

                    _30min.setTextColor(Color.rgb(39, 174, 96));
                    _30min.setBackgroundResource(R.drawable.marker_background);

                    _60min.setTextColor(Color.WHITE);
                    _60min.setBackgroundResource(R.drawable.marker_background_green);
                    alertMinutes = 60;
                }
            });

            Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel_alert);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing and unchecking also cancels alertTimer through onCheckedChanged.
                    dialog.dismiss();
                    notifySwitch.setChecked(false);
                    alertMinutes = 0;
                }
            });

            Button btnOk = (Button) dialog.findViewById(R.id.bubtn_aceptar_alert);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The timer starts only when an interval was picked; otherwise OK behaves like
                    // Cancel.
                    if (alertMinutes > 0) {
                        startAlertTimer();
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                        notifySwitch.setChecked(false);
                        alertMinutes = 0;
                    }
                }
            });
            dialog.show();
        } catch(Exception e) {
        }
    }

    /** Load a route. */
    public void loadRoute(long id, long direction) {
        // Id 0 skips the database load, and showRoute then previews all routes.
        firstLoad = false;
        if (id != 0) {
            loadRouteData(id);
        }
        updateDirectionButton();
        showRoute(id, direction);
    }

    /**
     * Clears the map when a saved alias for appState.vehicleId lists at least one route id, then
     * refreshes the direction button's label.
     */
    public void refreshRouteInfo() {
        Context context = getContext();
        if (context != null) {
            RouteAlias ruta = Prefs.loadAlias(context, appState.vehicleId);
            if (ruta != null && ruta.routeIds.length > 0) {
                googleMap.clear();
            }
        }
        updateDirectionButton();
    }

    @Override
    public void onResult(int status, String message) {
        // Results from RemoteFetchTask go through the same handler as bus updates, with type 0.
        onStatusUpdate(status, message, 0);
    }

    /**
     * The helper thread only posts to the UI thread. Each walking route is drawn dashed, 7 px
     * wide, in the cycled colour. Distance above 1000 m shows whole km (2500 gives "2 KM"); time
     * in seconds shows hours above 3600 (5400 gives "1 Hrs"), days from 86400 (90000 gives "1
     * Dias"), and minutes otherwise (3600 gives "60 Min"). With several routes, the labels keep
     * the last route's values. Failures are swallowed.
     */
    public void updateRouteLabels() {
        if (directionRoutes != null && directionRoutes.size() > 0) {
            // refresh labels for each route
            routeThread = new Thread() {
                @Override
                public void run() {
                    try {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (directionPolylines.size() > 0)
                                            for (Polyline m: directionPolylines) {
                                                m.remove();
                                            }
                                        directionPolylines = new ArrayList<>();

                                        for (int i = 0; i < directionRoutes.size(); i++) {
                                            // Colours cycle through lineColors. With one entry,
                                            // every route gets lineColors[0].
                                            int selectedIndex = i % lineColors.length;
                                            PolylineOptions pl = new PolylineOptions();
                                            pl.color(getResources().getColor(lineColors[selectedIndex]));
                                            pl.startCap(new RoundCap());
                                            pl.endCap(new RoundCap());

                                            pl.pattern(PATTERNS);
                                            pl.width(7);
                                            pl.addAll(directionRoutes.get(i).getPoints());
                                            Polyline m = googleMap.addPolyline(pl);
                                            directionPolylines.add(m);

                                            Integer distanceValue = directionRoutes.get(i).getDistanceValue();
                                            String distance = "";

                                            if (distanceValue > 1000)
                                            {
                                                distance = distanceValue / 1000 + " KM";
                                            }
                                            else
                                                distance = distanceValue + " M";

                                            Integer timeValue = directionRoutes.get(i).getDurationValue();
                                            String time = "";
                                            if (timeValue > (60*60) && timeValue/60/60 < 24)
                                                time = timeValue / 60 / 60 + " Hrs";
                                            else if (timeValue/60/60 >= 24)
                                                time = timeValue / 60 / 60 / 24 + " Dias";
                                            else
                                                time = timeValue / 60 + " Min";

                                            distanceLabel.setText("" + distance);
                                            timeLabel.setText("" + time);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                            });
                    }
                    catch (NullPointerException e){
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            routeThread.start();
        }
    }

    @Override
    public void onMapLoaded() {
        // onMapReady also calls this directly, so the route is drawn even before the map's own
        // loaded callback.
        if (googleMap == null)
            return;
        if (appState.routeId >= 0) {
            System.out.println( "**************************************************************" + appState.routeId + "*****************************************************");
            googleMap.clear();
            // While appState.loading is set, only the saved-route check runs. Otherwise the stored
            // route and direction are drawn.
            if (appState.loading) {
                refreshRouteInfo();
            } else {
                loadRoute(appState.routeId, appState.direction);
            }
            redrawOverlays();
        }
    }

    public void updateCurrentAddress(Double lat, Double lon) {
        // getFromLocation blocks until it answers, so the lookup runs on its own thread (callers
        // are on the UI thread, the bus timer's refresh among them).
        new Thread(() -> {
        Geocoder geocoder;
        List<Address> addresses;

        try {
            // An empty result makes get(0) throw, which is swallowed, and the button keeps its old
            // text.
            geocoder = new Geocoder(getContext(), Locale.getDefault());

            Button addressButton = ((Button) getView().findViewById(R.id.current_location));

            addresses = geocoder.getFromLocation(lat, lon, 1);
            String address = addresses.get(0).getAddressLine(0);

            // The text stays as typed once an address was chosen on the address screen.
            if (!skipAddress)
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> addressButton.setText("" + address));
                }
        }
        catch (Exception ee) {
        }
        }).start();
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    // Renders a labelled marker icon
    public Bitmap createMarkerBitmap(String label, float bearing, final int resourceId) {
        try {
            IconGenerator iconGenerator = new IconGenerator(getContext());

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View marker_view = inflater.inflate(R.layout.marker_lay, null);

            ImageView img = (ImageView) marker_view.findViewById(R.id.img_marker);
            TextView tv_label = (TextView) marker_view.findViewById(R.id.tv_label);
            TextView tv_time = (TextView) marker_view.findViewById(R.id.tv_time);
            tv_time.setVisibility(View.GONE);

            img.setImageResource(resourceId);
            img.setRotation(bearing);
            int color = Color.rgb(32, 42, 114);
            switch (resourceId) {
                case R.drawable.marker_blue:
                    color = Color.rgb(24, 186, 241);
                    break;
                case R.drawable.marker_green:
                    color = Color.rgb(39, 174, 96);
                    break;
                case R.drawable.marker_orange:
                    color = Color.rgb(255, 141, 7);
                    break;
                case R.drawable.marker_red:
                    color = Color.rgb(235, 87, 87);
                    break;
                default:
                    break;
            }
            tv_label.setTextColor(color);
            tv_label.setText(label);

            iconGenerator.setContentView(marker_view);
            iconGenerator.setBackground(null);

            return iconGenerator.makeIcon(label);
        }
        catch (Exception ex) {
        }

        return null;
    }

    /**
     * Shows the same short toast as onRoutingCancelled. Errors while showing it are ignored.
     */
    @Override
    public void onRoutingFailure(RouteException error) {
        try {
            Context ctx = this.getContext();
            if (error != null && ctx != null)
                ctx = getContext();
            Toast.makeText(ctx, "Ocurrio un error al trazar la ruta", Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onRoutingStart() {
    }

    /** Return the index of the closest stop to bus v. */
    public int findNearestStopIndex(EconomicRecord vehicle) {
        int index = 0;
        try {
            if (appState != null && appState.stops != null && vehicle != null && appState.stops.size() > 0) {
                if (appState.stops.size() > 1) {
                    BusStop stop = appState.stops.get(0);
                    double nearest = GeoUtils.distanceMeters(vehicle.position, stop.location);
                    for (int i = 1; i < appState.stops.size(); i++) {
                        stop = appState.stops.get(i);
                        double distance = GeoUtils.distanceMeters(vehicle.position, stop.location);
                        if (distance < nearest) {
                            nearest = distance;
                            index = i;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
        return index;
    }

    // MapInfoWindowAdapter
    class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View infoView;

        MapInfoWindowAdapter() {
            infoView = getActivity().getLayoutInflater().inflate(R.layout.custom_info_contents_test, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            fillInfoWindow(marker, infoView);
            return infoView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        /**
         * The snippet's field count picks the layout: five or more fields is a bus from
         * redrawOverlays, four is the stop matching appState.stopId, two is any other stop, and
         * one is a bare image name. Every field is reset first because the view is shared between
         * markers.
         */
        private void fillInfoWindow(Marker marker, View view) {
            try {
                boolean fullStop = true;
                String snippet = marker.getSnippet();

                TextView routeSegment = (TextView) view.findViewById(R.id.txtSnippetRuta);
                TextView tvBus = (TextView) view.findViewById(R.id.txtSnippetTiempo);
                TextView tvSpeed = (TextView) view.findViewById(R.id.txtSnippetCapacidad);
                TextView tvPrmedio = (TextView) view.findViewById(R.id.txtSnippetVelProm);
                TextView tvHora = (TextView) view.findViewById(R.id.txtSnippetHReal);
                TextView markerKindLabel = ((TextView) view.findViewById(R.id.lbl_marker));
                markerKindLabel.setText("Autob\u00fas");

                ImageView logo = ((ImageView) view.findViewById(R.id.logo_img_marker));
                logo.setVisibility(View.INVISIBLE);
                TextView messageLbl = (TextView) view.findViewById(R.id.txtInfoContentitle);
                messageLbl.setTextSize((float) 12);
                TextView txt_parada = (TextView) view.findViewById(R.id.txt_parada);
                txt_parada.setVisibility(View.VISIBLE);
                TextView lbl_lastupdate = (TextView) view.findViewById(R.id.lbl_lastupdate);
                lbl_lastupdate.setVisibility(View.VISIBLE);

                ImageView route_ico = (ImageView) view.findViewById(R.id.route_ico);
                ImageView timer_ico = (ImageView) view.findViewById(R.id.timer_ico);
                ImageView vel_ico = (ImageView) view.findViewById(R.id.vel_ico);
                ImageView cap_ico = (ImageView) view.findViewById(R.id.cap_ico);
                route_ico.setVisibility(View.VISIBLE);
                timer_ico.setVisibility(View.VISIBLE);
                vel_ico.setVisibility(View.VISIBLE);
                cap_ico.setVisibility(View.VISIBLE);

                routeSegment.setText("");
                tvBus.setText("");
                tvSpeed.setText("");
                tvPrmedio.setText("");
                tvHora.setText("");

                String message = "";
                if (snippet != null && snippet.length() > 0) {
                    String[] spl = snippet.split("\\|");
                    if (spl.length >= 5)
                    {
                        fullStop = false;
                        txt_parada.setVisibility(View.INVISIBLE);
                        routeSegment.setVisibility(View.VISIBLE);
                        tvBus.setVisibility(View.VISIBLE);
                        tvSpeed.setVisibility(View.VISIBLE);
                        tvPrmedio.setVisibility(View.VISIBLE);
                        tvHora.setVisibility(View.VISIBLE);

                        // Bus snippet fields, in the order redrawOverlays writes them
                        String spl0 = spl[0];
                        String spl1 = spl[1];
                        String spl2 = spl[2];
                        String spl3 = spl[3];
                        String spl4 = spl[4];
                        String spl5 = spl[5];
                        String spl6 = spl[6];
                        message = spl4;
                        routeSegment.setText(spl0);
                        if (spl1 != null && !spl1.equals(""))
                            tvBus.setText(spl1);
                        else
                            tvBus.setText("N/A");
                        tvSpeed.setText(spl4);
                        tvPrmedio.setText(spl3 + "\nKm/h");
                        tvHora.setText(spl6);
                    }
                    else if (spl.length == 1) {
                        Context ctx = view.getContext();
                        String imgName = spl[0];
                        ctx.getResources().getIdentifier(imgName, "drawable",
                                ctx.getPackageName());
                    }
                    else if (spl.length == 4) {
                        String mens = spl[0];
                        routeSegment.setText(mens);
                        String siguiente = spl[2];
                        String camion = spl[3];
                        if (camion != null)
                            tvSpeed.setText("Proxima Unidad " + camion);
                        if (siguiente != null)
                            tvBus.setText("Tiempo Aprox: " + siguiente);

                    }
                    else if (spl.length == 2) {
                        stationLabel.setText("Parada: " + spl[1]);
                    }
                }
                String title = marker.getTitle();
                // Bus titles have the form "Autobús: label", so the text after ':' becomes the
                // header.
                if (title.contains("Autob\u00fas")) {
                    String[] titleSpl = title.split(":");
                    TextView tview = (TextView) view.findViewById(R.id.txtInfoContentitle);
                    tview.setText(titleSpl[1]);
                    tview.setTextColor(Color.rgb(255, 255, 255));
                }

                // Applies to markers other than the user's that had a fifth field. The number
                // after ':' in that field is shown as a percentage, and "N/A" is shown when there
                // is no such number or it is zero.
                if (!marker.equals(userMarker) && message != "") {// not User Marker
                    int capacidad = 0;
                    try {
                        capacidad = Integer.parseInt(message.split("\\:")[1]);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    tvSpeed.setText(capacidad + "%");
                    if (capacidad == 0)
                        tvSpeed.setText("N/A");
                }

                // Markers without a bus snippet (stops, the user and the destination) get the
                // route alias as header, their title as the stop text, the logo, and no bus
                // fields.
                if (fullStop) {
                    route_ico.setVisibility(View.INVISIBLE);
                    timer_ico.setVisibility(View.INVISIBLE);
                    vel_ico.setVisibility(View.INVISIBLE);
                    cap_ico.setVisibility(View.INVISIBLE);
                    lbl_lastupdate.setVisibility(View.INVISIBLE);

                    TextView tview = (TextView) view.findViewById(R.id.txtInfoContentitle);
                    tview.setText(appState.alias);
                    tview.setTextSize((float) 12);
                    tview.setTextColor(Color.rgb(255, 255, 255));

                    txt_parada.setTextColor(Color.BLACK);
                    txt_parada.setVisibility(View.VISIBLE);

                    txt_parada.setText(title);
                    markerKindLabel = ((TextView) view.findViewById(R.id.lbl_marker));
                    markerKindLabel.setText("Ruta");

                    logo.setVisibility(View.VISIBLE);

                    // mostrar solo logo
                    routeSegment.setVisibility(View.INVISIBLE);
                    tvBus.setVisibility(View.INVISIBLE);

                    tvSpeed.setVisibility(View.INVISIBLE);
                    tvPrmedio.setVisibility(View.INVISIBLE);
                    tvHora.setVisibility(View.INVISIBLE);
                }

                if (stopMarkers != null) {
                    for (Marker i: stopMarkers) {
                        marker.equals(i);
                    }
                }

                // The camera recentres every time the contents are built for a marker.
                centerOnMarker(marker);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only the user marker is draggable. Dropping it makes the drop point the user's location,
     * turns redraws back on, and refreshes the walking route, the address, the activity and the
     * bus positions.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        appState.useDefault = false;
        appState.lastLocation = marker.getPosition();
        suppressRedraw = false;
        updateMapState();
        notifyActivityLocation(marker.getPosition());
        fetchBusLocations();
    }

    @Override
    public void onStatusUpdate(int resultCode, String response, int type) {
        try {
            Log.i("MainFragment", ""+response);
            try {
                // A reply whose first comma field is 5 opens the route info screen with the text
                // after the first comma. For example, "5,Texto" passes "Texto", and "5," passes an
                // empty string.
                if (Integer.parseInt(response.split(",")[0]) == 5) {
                    Log.i("ENTRO:", "" + response.split(",")[0]);
                    Intent intent = new Intent(getContext(), info_ruta.class);
                    if (!response.equals("5,"))
                        intent.putExtra("infoRuta", response.split(",")[1]);
                    else
                        intent.putExtra("infoRuta","");
                    startActivity(intent);
                }
            }
            catch (Exception ex) { }
            // A result code of 0 means a reply arrived. Header type 0 clears the vehicles, and
            // types 1 to 3 replace them. Any other code relabels the button so the user can retry.
            switch (resultCode) {
                case 0:
                    Log.i("ENTRO 2:", "- -");
                    appState.lastUpdate = SystemClock.uptimeMillis();
                    MessageHeader header = new MessageHeader(response);
                    Log.i("parser", "-------- " + header);
                    switch (header.getType()) {
                        case 0:
                            appState.vehicles.clear();
                            redrawOverlays();
                            break;
                        case 1:
                        case 2:
                        case 3:
                            if (response != null && response.length() > 5) {
                                try {
                                    // Four characters after the first are parsed only for the log
                                    // line.
                                    String machineName = response.substring(1, 5);
                                    int machine = Integer.parseInt(machineName);
                                    Log.i("InfoEconomico", "Lugar usuario "+machine);
                                }
                                catch (NumberFormatException ex) {};
                            }

                            RouteInfo routeInfo = header.toRouteInfo();
                            appState.vehicles = routeInfo.getVehicles();
                            Log.i("dataFavorites", "-------- " + routeInfo);
                            for (EconomicRecord s: appState.vehicles) {
                                Log.i("InfoEconomico", "Reauest " + type + "Eco" + s.unitNumber +
                                        " Lat: " + s.position.latitude + " Lon: " + s.position.longitude + " hora "+ s.dateTime+
                                        " tiempo "+s.etaMinutes+" clugar "+s.occupancy);
                            }
                            if (getActivity() != null) {
                                ((MainActivity)getActivity()).fillRouteNames(appState.vehicles);
                            }
                            redrawOverlays();
                            // Reset after this redraw so the next one does not recentre the camera
                            // on the tracked bus every time new positions arrive.
                            trackedBusId = 0;
                            break;
                    }
                    if (updateButton != null)
                        updateButton.setText("ACTUALIZAR");
                    break;
                default:
                    if (updateButton != null)
                        updateButton.setText("REINTENTAR");
                    break;
            }
            // Any exception in this handler is swallowed, and the loading dialog may then stay
            // visible.
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.hide();
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onRoutingCancelled() {
        Toast.makeText(getContext(), "Ocurrio un error al trazar la ruta", Toast.LENGTH_SHORT).show();
    }

    /**
     * A tap moves the user's location to the tapped point. It refreshes the nearby routes, the
     * nearest stop, the walking route, the activity and the bus positions.
     */
    @Override
    public void onMapClick(LatLng location) {
        appState.useDefault = false;
        appState.lastLocation = location;
        loadRoutes();

        suppressRedraw = false;
        updateStopSelection();
        updateMapState();
        notifyActivityLocation(location);

        fetchRouteDirections();

        fetchBusLocations();
    }

    /**
     * Duplicates are kept; onBusDeselected removes one occurrence per call.
     */
    @Override
    public void onBusSelected(Long busId) {
        selectedBusIds.add(busId);
    }

    /**
     * Returning true stops the map's default handling, so centring and the info window are done
     * here. Markers without a title get neither.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker != null && marker.getTitle() != null) {
            centerOnMarker(marker);
            marker.showInfoWindow();
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        instance = this;
        // A newly created map fragment gets no getMapAsync call here. onResume makes that call
        // while googleMap is still null.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, mapFragment).commit();
        }
        else
            mapFragment.getMapAsync(this);

        appState = AppState.getInstance();
        // A non-zero retries value makes the spinner listener in setupRouteSpinner ignore the next
        // selection, which is the one the spinner reports when it is set up. The listener then
        // resets retries to 0.
        appState.retries = 1;
        suppressRedraw = false;

        uiReady = true;
        if (appState.useDefault)
            updateCurrentAddress(appState.getLocation().latitude, appState.getLocation().longitude);

        ConstraintLayout layMap = (ConstraintLayout)getView().findViewById(R.id.card_location);
        // An empty alias falls back to the first known route's short name and forward label.
        if (appState.alias != null && appState.alias.equals("")) {
            appState.alias = appState.paths.get(0).shortName;
            appState.lastGps = appState.paths.get(0).forwardLabel;
            appState.lastNet = appState.paths.get(0).forwardLabel;
        }
        Button directionButton = (Button)getView().findViewById(R.id.btnDirection);
        directionButton.setText(appState.direction == 1 ? "IDA" : "REGRESO");
        directionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between 1 and 2, redraws the route for the new direction, rebuilds or
                // reloads the route spinner, and fetches fresh bus positions.
                appState.direction = appState.direction == 1 ? 2 : 1;
                String routeName = appState.direction == 1 ? appState.lastGps : appState.lastNet;
                StopQuery.findStopById(getContext(), appState.stopId);

                loadRoute(appState.routeId, appState.direction);
                int indexExist = 0;
                while (indexExist < appState.stops.size()) {
                    if (appState.stops.get(indexExist).id == appState.stopId)
                        break;
                    indexExist++;
                }
                if (routeList != null && routeList.size() == 0)
                    loadRoutes();
                else if (routeList != null && routeList.size() > 0)
                    setupRouteSpinner(routeList);
                fetchBusLocations();
            }
        });

        stationLabel = (TextView)getView().findViewById(R.id.txtEstacion);
        stationLabel.setText(appState.label);

        routeSpinner = (Spinner)getView().findViewById(R.id.spinnerRutaMapa);
        if (routeList != null && routeList.size() == 0)
            loadRoutes();
        else if (routeList != null && routeList.size() == 0)
            setupRouteSpinner(routeList);

        loadRoutes();

        loadingDialog = new ProgressDialog(getContext());

        fetchBusLocations();
    }

    /**
     * Handles the address screen opened with request code 100. Any result with extras is taken as
     * a new origin. The "direccion" text goes on the address button, and skipAddress keeps the
     * geocoder from overwriting it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.getExtras() != null) {
            Bundle bundle = data.getExtras();
            appState.useDefault = false;
            suppressRedraw = false;
            updateStopSelection();
            updateMapState();
            notifyActivityLocation(appState.lastLocation);

            fetchRouteDirections();

            fetchBusLocations();

            String direccion = bundle.getString("direccion", "");
            this.addressButton.setText(direccion);
            this.skipAddress = true;

            this.loadRoutes();
        }
    }

    @Override
    public void onMapLongClick(LatLng point) {
    }

    /**
     * setChecked(false) also lands here. That means the uncheck calls in checkNearbyBuses and the
     * dialog buttons cancel alertTimer too.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked)
            showAlertDialog();
        else {
            if (alertTimer != null) {
                alertTimer.cancel();
                alertTimer = null;
            }
        }
    }

    /**
     * The GPS button returns to the device location and zooms to 13. The traffic button flips the
     * layer and sets the background to match the new state. The info button sends "5,<route
     * code>", and the reply opens the route info screen through onResult.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnGetGPS) {
            appState.useDefault = true;
            skipAddress = false;
            updateStopSelection();
            fetchBusLocations();
            updateMapState();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(appState.getLocation(), 13));
            notifyActivityLocation(appState.getLocation());
        } else if (view.getId() == R.id.btnMapHelp) {
            ((MainActivity)getActivity()).showHelpDialog();
        } else if (view.getId() == R.id.current_location) {
            Intent intent = new Intent(getContext(), WriteLocationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("origen", true);
            intent.putExtras(bundle);
            this.startActivityForResult(intent, 100);
        } else if (view.getId() == R.id.btnTraffic) {
            Boolean traffic = googleMap.isTrafficEnabled();
            googleMap.setTrafficEnabled(!traffic);

            if (traffic) {
                Toast.makeText(getContext(), "Tr\u00e1fico desactivado", Toast.LENGTH_SHORT).show();
                trafficButton.setBackgroundResource(R.drawable.button_style_rounded);
            }
            else {
                Toast.makeText(getContext(), "Tr\u00e1fico activado", Toast.LENGTH_SHORT).show();
                trafficButton.setBackgroundResource(R.drawable.dot_green);
            }
        } else if (view.getId() == R.id.btnMapInfo) {
            int id = appState.direction == 1 ? appState.forwardCode : appState.returnCode;
            Log.i("Ruta","---"+id);
            if (id > 0) {
                String message = "5," + id;
                Log.i("-", "Ruta valida!!");
                // Runs on the thread pool so it does not queue behind the serial AsyncTasks
                // started by loadRoutes.
                new RemoteFetchTask(this, message).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity.getSupportActionBar() != null)
                activity.getSupportActionBar().show();
        }

        // The map fragment and the remaining buttons are wired later, in onActivityCreated and
        // onMapReady.
        View v = inflater.inflate(R.layout.fragment_main, container, /* root: */ false);
        // removeDirectionPolylines and updateRouteLabels iterate this list, so it must be non-null
        // before any map callback.
        directionPolylines = new ArrayList<Polyline>();

        nearestStop = null;

        appState = AppState.getInstance();

        addressButton = ((Button) v.findViewById(R.id.current_location));
        addressButton.setOnClickListener(this);

        noticeLayout = (ConstraintLayout)v.findViewById(R.id.view_noti);
        notifySwitch = (Switch)v.findViewById(R.id.enable_noti);
        notifySwitch.setOnCheckedChangeListener(this);

        nearbyBuses = new ArrayList<>();
        routeNames = new ArrayList<>();
        selectedBusIds = new ArrayList<>();

        // The refresh runs on the UI thread, first immediately and then every 20 seconds at a
        // fixed rate.
        busTimer = new Timer();
        TimerTask busLocationUpdate = new TimerTask() {
            private void refresh() {
                fetchBusLocations();
            }
            @Override
            public void run() {
                Activity activity = (getActivity() != null) ? (MainActivity)getActivity() : null;
                if (activity != null)
                    activity.runOnUiThread(() -> refresh());
            }
        };

        // Bus refresh interval in ms
        long refreshInterval = 20000;

        busTimer.scheduleAtFixedRate(busLocationUpdate, /* delay: */ 0, refreshInterval);

        loadRoutes();

        return v;
    }

    @Override
    public void onDestroyView() {
        // onCreateView starts a new bus timer when the view comes back.
        busTimer.cancel();
        super.onDestroyView();
    }

    /**
     * Asks for the map again while it is not ready, which also covers a map fragment newly created
     * in onActivityCreated.
     */
    @Override
    public void onResume() {
        SupportMapFragment fm = null;
        super.onResume();
        if (googleMap == null) {
            fm = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
            fm.getMapAsync(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        suppressRedraw = true;
    }

    /**
     * The time of day is rebuilt without zero padding, for example "9:5:3", parsed with HH:mm:ss
     * and compared with 19:30:00 on the same base date. Both branches load the same style; from
     * 19:30 on, walking paths are drawn in white. Without either location permission, permission
     * is requested, and the my-location layer and initial camera are skipped. Listeners, buttons,
     * the info adapter and onMapLoaded are set up in either case.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        try {
            Calendar now = Calendar.getInstance();
            String hourNow = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE) + ":" + now.get(Calendar.SECOND);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            Date d1 = null;
            try {
                d1 = sdf.parse(hourNow);
                boolean success = false;

                if (d1.before(sdf.parse("19:30:00"))) {
                    // Customise the styling of the base map using a JSON object defined
                    // in a raw resource file.
                    success = map.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                    getContext(), R.raw.mapstyle));
                }
                else {
                    success = map.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                    getContext(), R.raw.mapstyle));
                    lineColors[0] = R.color.white;
                }

                if (!success) {
                    Log.e("MainActivity", "Style parsing failed.");
                }
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        } catch (Resources.NotFoundException e) {
            Log.e("MainActivity", "Can't find style. Error: ", e);
        }

        androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);

        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
        else {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            // Initially center on Leon.
            LatLng leon = new LatLng(21.1254976, -101.6867065);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(leon, 14));
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        map.setOnMapClickListener(this);
        map.setOnMapLongClickListener(this);
        map.setOnMarkerDragListener(this);
        map.setOnMarkerClickListener(this);

        // These buttons are looked up in the activity's layout, so it must contain them once the
        // map is ready.
        ImageButton btnGetGPS = (ImageButton)getActivity().findViewById(R.id.btnGetGPS);
        btnGetGPS.setOnClickListener(this);

        ImageButton btnMapHelp = (ImageButton)getActivity().findViewById(R.id.btnMapHelp);
        btnMapHelp.setOnClickListener(this);

        trafficButton = (ImageButton)getActivity().findViewById(R.id.btnTraffic);
        trafficButton.setOnClickListener(this);

        infoButton = (ImageButton)getActivity().findViewById(R.id.btnMapInfo);
        infoButton.setOnClickListener(this);
        distanceLabel = (TextView)getActivity().findViewById(R.id.lbl_more_info);
        timeLabel = (TextView)getActivity().findViewById(R.id.lbl_more_info_1);

        moveToTrackedBus();
        map.setInfoWindowAdapter(new MapInfoWindowAdapter());

        onMapLoaded();
    }

    public void fetchBusLocations()
    {
        int status = 0;
        String message = "";

        Context context = getContext();
        if (context != null) {
            // Also refreshes the walking route and the address on every bus refresh.
            updateMapState();

            // The request carries the per-direction route code, forwardCode for direction 1 and returnCode
            // otherwise. The reply comes back through onStatusUpdate.
            int routeId = appState.direction == 1 ? appState.forwardCode : appState.returnCode;
            int[] routeIds = new int[] {routeId};
            System.out.println( "*****************************IDRUTA*******************************" + routeIds[0] + "********************************IDRUTA************************");
            System.out.println("**** DeviceID: " + appState.deviceId+"\n**** Estacion: " + appState.stopId + "\n" + "**** Direccion: " + appState.direction + "\n**** Rutas: "+routeIds[0]);
            message = RouteCodec.encodeRouteRequest(appState.deviceId, appState.stopId, appState.direction, routeIds, context, (short) 1, appState.getLocation());
            status = 1;
        }
        if (status != 0) {
            // Nothing is sent while the fragment has no context.
            TcpCheckTask server = new TcpCheckTask(ServerConfig.busHost);
            server.listener = this;
            server.execute(message);
        }
    }

    /**
     * routeIndex is not used; all returned routes are drawn.
     */
    @Override
    public void onRoutingSuccess(ArrayList<com.directions.route.Route> routes, int routeIndex) {
        directionRoutes = routes;
        updateRouteLabels();
    }

    /**
     * Read at the next redrawOverlays, and onStatusUpdate clears it after a bus update.
     */
    public void setTrackedBusId(int busId) {
        this.trackedBusId = busId;
    }

    /**
     * Runs on the loadRoutes background thread. Stop coordinates are stored as scaled integers:
     * latitude is the value / 100000 and longitude the value / -100000, so 2112549 gives 21.12549
     * and 10168670 gives -101.6867. Each stop route id within 500 m is kept once. A known route is
     * returned when its routeId, forwardCode or returnCode is one of those ids.
     */
    public ArrayList<Route> loadNearbyRoutes() {
        ArrayList<Route> nearests = new ArrayList<Route>();
        if (getContext() != null) {
            DatabaseAccess db = new DatabaseAccess(this.getContext());
            String sql = "SELECT id_ruta,latitud, longitud, nombre  FROM paradas ";
            Cursor cr = db.rawQuery(sql);
            ArrayList<Integer> nearestIds = new ArrayList<Integer>();

            LatLng mylocation = appState.getLocation();
            while (cr.moveToNext()) {
                int id = cr.getInt(0);
                double latx = (((double) cr.getInt(1)) / 100000);
                double lonx = (((double) cr.getInt(2)) / -100000);
                String name = cr.getString(3);
                // Once an id is kept, its remaining rows are skipped without measuring distance.
                if (nearestIds.contains(id))
                    continue;
                LatLng stopLoc = new LatLng(latx, lonx);
                double distance = GeoUtils.distanceMeters(mylocation, stopLoc);
                if (id == 518 || id == 519)
                    Log.i("2", "Hora fin: " + name);
                if (distance <= 500) {
                    if (id == 518 || id == 519)
                        Log.i("2", "Hora fin: " + true);
                    nearestIds.add(id);
                }
            }
            cr.close();
            db.close();

            ArrayList<Route> paths = appState.paths;
            for (int i = 0; i < paths.size(); i++) {
                if (paths.get(i).routeId == 518 || paths.get(i).routeId == 519)
                    Log.i("2", "Hora fin: " + true);
                if (nearestIds.contains(paths.get(i).routeId) ||
                        nearestIds.contains(paths.get(i).forwardCode) ||
                        nearestIds.contains(paths.get(i).returnCode))
                    nearests.add(paths.get(i));
            }
        }

        return nearests;
    }

    /**
     * Zooms to 14 on each vehicle matching trackedBusId, so with duplicates the last match wins.
     */
    public void moveToTrackedBus() {
        if (googleMap == null)
            return;

        AppState state = AppState.getInstance();
        if (trackedBusId != 0) {
            for (int i = 0; i < state.vehicles.size(); i++) {
                EconomicRecord v = state.vehicles.get(i);
                if (trackedBusId == v.unitNumber) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(v.position, 14));
                }
            }
        }
    }

    /**
     * The selection is the route whose routeId equals appState.routeId, or the last route when
     * none matches. For example, with routes A, B, C and a match on B, the position counts to 2
     * and becomes 1. An empty list selects 0.
     */
    public void setupRouteSpinner(ArrayList<Route> nearests) {
        Resources res = getResources();
        spinnerAdapter = new RouteAdapter((MainActivity)getActivity(),
                R.layout.spinner_dropdown, nearests, res);

        routeSpinner.setAdapter(spinnerAdapter);
        int position = 0;
        for (Route route: nearests) {
            if (route.routeId == appState.routeId) {
                position++;
                break;
            }
            else
                position++;
        }

        if (position != 0)
            position = position - 1;
        routeSpinner.setSelection(position);

        routeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Realiza acción al seleccionar un item del spinner
            @Override
            public void onItemSelected(AdapterView<?>parent, View selectedItemView, int position, long id) {
                // The spinner's first selection report is skipped while retries is non-zero.
                if (appState.retries == 0) {
                    Route route = (Route)parent.getItemAtPosition(position);
                    appState.alias = route.shortName;
                    appState.routeId = route.routeId;
                    appState.forwardCode = route.forwardCode;
                    appState.returnCode = route.returnCode;

                    Button directionButton = (Button)getView().findViewById(R.id.btnDirection);
                    // For route ids in these ranges and these two single ids, the direction button
                    // is disabled and the direction is forced to 1.
                    if ((appState.routeId > 616 && appState.routeId < 620) ||
                            (appState.routeId > 625 && appState.routeId < 631) ||
                            (appState.routeId > 489 && appState.routeId < 493) ||
                            (appState.routeId > 340 && appState.routeId < 369) ||
                            appState.routeId == 442 ||
                            appState.routeId == 463) {
                        directionButton.setEnabled(false);
                        appState.direction = 1;
                    }
                    else {
                        directionButton.setEnabled(true);
                    }

                    // Stops are loaded either by the route id itself or by the per-direction code:
                    // forwardCode for direction 1, returnCode otherwise.
                    int routeId = route.useRouteId ? appState.routeId : appState.direction == 1 ? appState.forwardCode : appState.returnCode;
                    // Load stops of current appState.routeId and change to appState.direction
                    try {
                        appState.stops = StopQuery.getStopsByRoute(MainFragment.this.getActivity(), routeId,
                                appState.direction);
                        loadRoute(route.routeId, appState.direction);
                        fetchRouteDirections();
                    }
                    catch (IndexOutOfBoundsException exc) {
                        exc.printStackTrace();
                    }
                    catch (Exception exc) {
                    }

                    fetchBusLocations();
                }

                // Later user selections are handled from here on.
                appState.retries = 0;
            }

            // Cuando no hay ningún elemento seleccionado
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Labels the direction button with the forward or return label of the routeList entry at the
     * spinner's selected position. The text is left unchanged when there is no current route, a
     * load is in progress, routeList is empty, or nothing is selected.
     */
    public void updateDirectionButton() {
        Button directionButton = (Button)getView().findViewById(R.id.btnDirection);
        uiReady = true;
        if (currentRoute != null && !appState.loading) {
            String label;
            if (appState.direction == 1) {
                if (routeList != null && routeList.size() > 0) {
                    if (routeSpinner.getSelectedItemPosition() < 0)
                        return;
                    label = routeList.get(routeSpinner.getSelectedItemPosition()).forwardLabel;
                }
                else
                    return;
            }
            else {
                if (routeList != null && routeList.size() > 0) {
                    if (routeSpinner.getSelectedItemPosition() < 0)
                        return;
                    label = routeList.get(routeSpinner.getSelectedItemPosition()).returnLabel;
                }
                else
                    return;
            }

            directionButton.setText(label);
        }
    }
}
