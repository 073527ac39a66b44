package com.mx.aldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.QueuedWork;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.businfo.DestinationFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mx.aldador.adapter.BusSelectionAdapter;
import com.mx.aldador.model.AppState;
import com.mx.aldador.model.Route;
import com.mx.aldador.utils.EconomicRecord;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A suggestion card opens the trip screen (TravelActivity) with its steps, map, live
 * ETAs, low-power mode, bottom sheet, walking directions and bus alert. The trip: line A-45 (code 401)
 * from near its second stop, Zona Piel, to near Colonia Obregon, on a first run where the location
 * permission is granted from the system's prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class TripScreenJobsTest {
    private static final LatLng DEVICE = new LatLng(21.1205, -101.6675);
    private static final LatLng DESTINATION = new LatLng(21.1295, -101.7055);
    @Rule
    public final TestServer server = new TestServer();
    private MainActivity main;

    @Before
    public void setUp() {
        AppState.instance = null;
        TestDevice.atNoon();
    }

    @Test
    public void cardOpensTheTripOnceThePermissionIsGranted() throws Exception {
        Intent trip = openCard(suggestions());
        assertEquals(TravelActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(0, trip.getIntExtra("suggested", -1));
        assertEquals("Colonia Obregon", trip.getStringExtra("destino"));
    }

    @Test
    public void tripShowsItsStepsAndItsMap() throws Exception {
        TravelActivity travel = Robolectric.buildActivity(TravelActivity.class, openCard(suggestions())).setup().get();
        GoogleMap map = map(travel);
        assertEquals("Colonia Obregon", text(travel, R.id.destiny));
        assertEquals("A-45", text(travel, R.id.txt_ruta));
        assertEquals("Camina hasta la parada Zona Piel", text(travel, R.id.travel_first_description));
        assertEquals(3, ((RecyclerView) travel.findViewById(R.id.recycler_selected)).getAdapter().getItemCount());
        List<String> steps = rows(travel.findViewById(R.id.steps));
        assertTrue(steps.toString(), steps.contains("Recorre la(s) 4 paradas de la ruta Poliforum - Colonia Obregon rumbo a Colonia Obregon"));
        assertTrue(steps.toString(), steps.contains("Baja en la Parada Colonia Obregon"));
        assertTrue(steps.toString(), steps.contains("Camina a tu Destino"));
        assertTrue(titles(map).containsAll(List.of("Mi ubicación", "Destino", "Camina hasta la Parada Zona Piel", "Centro Poniente")));
        // The two walking legs from the openrouteservice-shaped answer, dashed black.
        assertEquals(2, map.getPolylines().stream().filter(p -> p.getColor() == android.graphics.Color.BLACK).count());
    }

    @Test
    public void walkingLegsAreReadFromTheCacheNextTime() throws Exception {
        ListView list = suggestions();
        openCard(list);
        List<String> legs = new ArrayList<>(AppState.getInstance().walkingLegs);
        QueuedWork.waitToFinish(); // as the host does when the trip screen stops this one: the cache's apply() reaches the disk
        ServerConfig.walkingUrl = "http://127.0.0.1:9"; // the walking service is gone now
        openCard(list);
        assertEquals(2, legs.size());
        assertEquals(legs, AppState.getInstance().walkingLegs);
    }

    @Test
    public void liveEtaOfTheApproachingBusEveryRefresh() throws Exception {
        server.bus.putUnit(101, "U-101", 401, 1, 21.1159, -101.6585, 20, 1);
        TravelActivity travel = Robolectric.buildActivity(TravelActivity.class, openCard(suggestions())).setup().get();
        RecyclerView steps = travel.findViewById(R.id.steps);
        waitFor(() -> rows(steps).contains("Espera al AutoBús U-101"));
        assertTrue(titles(map(travel)).contains("Autobús: U-101"));
        // Another bus takes its place; the refresh timer (10 s, then every 15 s) asks again: its tick runs now.
        server.bus.removeUnit(101);
        server.bus.putUnit(102, "U-102", 401, 1, 21.1159, -101.6585, 20, 1);
        travel.refreshRouteData();
        waitFor(() -> rows(steps).contains("Espera al AutoBús U-102"));
        assertTrue(rows(steps).toString(), rows(steps).contains("Espera al AutoBús U-102"));
        assertTrue(titles(map(travel)).contains("Autobús: U-102"));
    }

    @Test
    public void busAtTheUsersStopLeavesTheWaitRow() throws Exception {
        server.bus.putUnit(101, "U-101", 401, 1, 21.1159, -101.6585, 20, 1);
        TravelActivity travel = Robolectric.buildActivity(TravelActivity.class, openCard(suggestions())).setup().get();
        RecyclerView steps = travel.findViewById(R.id.steps);
        waitFor(() -> rows(steps).contains("Espera al AutoBús U-101"));
        // U-101 is gone; U-102 is already at Zona Piel, the user's stop, so no bus is left to wait for.
        server.bus.removeUnit(101);
        server.bus.putUnit(102, "U-102", 401, 1, 21.1208, -101.6680, 20, 1);
        travel.refreshRouteData();
        waitFor(() -> !rows(steps).contains("Espera al AutoBús U-101"));
        assertFalse(rows(steps).toString(), rows(steps).contains("Espera al AutoBús U-101"));
        assertTrue(rows(steps).toString(), rows(steps).contains("Baja en la Parada Colonia Obregon"));
    }

    @Test
    public void transferTripKeepsTheBusesOfBothLegs() throws Exception {
        server.bus.putUnit(101, "U-101", 401, 1, 21.1157, -101.6582, 20, 4); // at Poliforum, the A-45's terminal
        server.bus.putUnit(201, "U-201", 301, 1, 21.1186, -101.6757, 20, 4); // at Arco de la Calzada, the R-12's
        Intent trip = openCard(suggestions());
        transfer().source = Route.RouteSource.LOCAL; // one request per leg
        TravelActivity travel = Robolectric.buildActivity(TravelActivity.class, trip).setup().get();
        RecyclerView steps = travel.findViewById(R.id.steps);
        waitFor(() -> rows(steps).containsAll(List.of("Espera al AutoBús U-101", "Espera al AutoBús U-201")));
        assertTrue(rows(steps).toString(), rows(steps).containsAll(List.of("Espera al AutoBús U-101", "Espera al AutoBús U-201")));
    }

    @Test
    public void lowPowerModeHidesTheMapUntilSwitchedOff() throws Exception {
        Intent trip = openCard(suggestions());
        AppState.getInstance().lowDataUsage = true; // low data usage, on the mobile network
        TravelActivity travel = Robolectric.buildActivity(TravelActivity.class, trip).setup().get();
        View consumo = travel.findViewById(R.id.button_consumo);
        assertEquals(View.GONE, travel.findViewById(R.id.mapRecorrido).getVisibility());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(travel.findViewById(R.id.bottom_sheet)).getState());
        consumo.performClick();
        assertEquals(View.VISIBLE, travel.findViewById(R.id.mapRecorrido).getVisibility());
        assertEquals("Bajo consumo: DESACTIVADO", ((TextView) consumo).getText().toString());
        assertTrue(titles(map(travel)).contains("Mi ubicación"));
    }

    @Test
    public void bottomSheetExpandsCollapsesAndTheTripCloses() throws Exception {
        TravelActivity travel = Robolectric.buildActivity(TravelActivity.class, openCard(suggestions())).setup().get();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(travel.findViewById(R.id.bottom_sheet));
        travel.findViewById(R.id.btn_expand).performClick();
        idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        travel.findViewById(R.id.btn_collapse).performClick();
        idle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        travel.findViewById(R.id.button).performClick();
        assertTrue(travel.isFinishing());
    }

    @Test
    public void specialOriginGetsWalkingDirectionsToTheFirstStop() throws Exception {
        Intent trip = openCard(suggestions());
        LatLng user = new LatLng(21.1230, -101.6650); // the device has moved off the trip's start
        locate(user);
        trip.putExtra("origen", "Balcones del Campestre");
        TravelActivity travel = Robolectric.buildActivity(TravelActivity.class, trip).setup().get();
        GoogleMap map = map(travel);
        LatLng firstStop = AppState.getInstance().routes.get(0).stops.get(0).location;
        waitFor(() -> map.getPolylines().stream().anyMatch(p -> p.getPoints().equals(List.of(user, firstStop))));
        Polyline walk = map.getPolylines().stream().filter(p -> p.getPoints().equals(List.of(user, firstStop))).findFirst().get();
        assertEquals(ContextCompat.getColor(travel, R.color.azulLeon), walk.getColor());
        assertEquals(TravelActivity.PATTERNS, walk.getPattern());
    }

    @Test
    public void tripOpensAwayFromItsStartWithoutAnOriginName() throws Exception {
        Intent trip = openCard(suggestions());
        locate(new LatLng(21.1230, -101.6650)); // the device has moved off the trip's start
        trip.putExtra("origen", ""); // the origin's address was not found
        TravelActivity travel = Robolectric.buildActivity(TravelActivity.class, trip).setup().get();
        assertEquals("Colonia Obregon", text(travel, R.id.destiny));
        assertEquals("Camina hasta la parada Zona Piel", text(travel, R.id.travel_first_description));
    }

    @Test
    public void specialOriginWithAOnePointTrailWalksToTheFirstStop() throws Exception {
        Intent trip = openCard(suggestions());
        LatLng user = new LatLng(21.1230, -101.6650);
        locate(user);
        trip.putExtra("origen", "Balcones del Campestre");
        AppState.getInstance().trail.add(user); // an auxLocation answer that lacked its modified point
        TravelActivity travel = Robolectric.buildActivity(TravelActivity.class, trip).setup().get();
        GoogleMap map = map(travel);
        LatLng firstStop = AppState.getInstance().routes.get(0).stops.get(0).location;
        waitFor(() -> map.getPolylines().stream().anyMatch(p -> p.getPoints().equals(List.of(user, firstStop))));
        assertTrue(map.getPolylines().stream().anyMatch(p -> p.getPoints().equals(List.of(user, firstStop))));
    }

    @Test
    public void alertNotifiesAboutTheChosenBus() throws Exception {
        server.bus.putUnit(101, "U-101", 401, 1, 21.1159, -101.6585, 20, 1);
        TravelActivity travel = Robolectric.buildActivity(TravelActivity.class, openCard(suggestions())).setup().get();
        waitFor(() -> rows(travel.findViewById(R.id.steps)).contains("Espera al AutoBús U-101"));
        List<Notification> posted = alertOnTheFirstBus(travel);
        assertEquals(1, posted.size());
        assertEquals("La unidad se U-101 se acerca", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(((Switch) travel.findViewById(R.id.enable_noti)).isChecked());
    }

    @Test
    public void alertNotifiesAboutABusOfTheSecondLeg() throws Exception {
        server.bus.putUnit(201, "U-201", 301, 1, 21.1186, -101.6757, 20, 4); // only the R-12 leg has a bus
        Intent trip = openCard(suggestions());
        transfer();
        TravelActivity travel = Robolectric.buildActivity(TravelActivity.class, trip).setup().get();
        waitFor(() -> rows(travel.findViewById(R.id.steps)).contains("Espera al AutoBús U-201"));
        List<Notification> posted = alertOnTheFirstBus(travel);
        assertEquals(1, posted.size());
        assertEquals("La unidad se U-201 se acerca", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Sets a 5-minute alert on the dialog's first bus, runs the check it ends in, and gives the notifications posted. */
    private List<Notification> alertOnTheFirstBus(TravelActivity travel) throws Exception {
        // The code keeps view_noti INVISIBLE, so its switch is flipped as a tap on it would.
        ((Switch) travel.findViewById(R.id.enable_noti)).setChecked(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView buses = dialog.findViewById(R.id.last_camiones);
        RecyclerView.ViewHolder bus = buses.getAdapter().createViewHolder(buses, 0);
        buses.getAdapter().bindViewHolder(bus, 0);
        bus.itemView.performClick();
        dialog.findViewById(R.id.btn_5min).performClick();
        dialog.findViewById(R.id.bubtn_aceptar_alert).performClick();
        // The alert timer waits the 5 minutes on the wall clock: run the check it ends in.
        Method check = TravelActivity.class.getDeclaredMethod("checkApproachingBus");
        check.setAccessible(true);
        check.invoke(travel);
        idle();
        return shadowOf((NotificationManager) travel.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Makes the first suggestion (A-45, Zona Piel to Colonia Obregon) a trip with a transfer: the
     * second suggestion's R-12 leg (Arco de la Calzada to Parque Hidalgo) follows the A-45 leg.
     */
    private static Route transfer() {
        Route trip = AppState.getInstance().routes.get(0), other = AppState.getInstance().routes.get(1);
        assertEquals("A-45", trip.notices.get(0));
        assertEquals("R-12", other.notices.get(0));
        trip.steps = new Route.RouteStep[] {trip.steps[0], trip.steps[1], other.steps[1], trip.steps[2]};
        trip.paths.add(other.paths.get(0));
        trip.notices.add(other.notices.get(0));
        return trip;
    }

    /** The alert dialog's bus list: a row recycled for another bus shows that bus unchecked, so a tap selects it. */
    @Test
    public void recycledBusRowSelectsTheBusItNowShows() {
        List<String> taps = new ArrayList<>();
        EconomicRecord first = new EconomicRecord("", 0), second = new EconomicRecord("", 0);
        first.unitNumber = 101;
        second.unitNumber = 102;
        BusSelectionAdapter adapter = new BusSelectionAdapter(List.of(first, second), new BusSelectionAdapter.BusCheckListener() {
            public void onBusSelected(Long id) { taps.add("+" + id); }
            public void onBusDeselected(Long id) { taps.add("-" + id); }
        });
        BusSelectionAdapter.BusViewHolder row = adapter.createViewHolder(new android.widget.FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.bindViewHolder(row, 0);
        row.itemView.performClick();
        adapter.bindViewHolder(row, 1);
        row.itemView.performClick();
        assertEquals(List.of("+101", "+102"), taps);
    }

    /** First run: the permission is granted from the system's prompt, a fix arrives, a destination is chosen. */
    private ListView suggestions() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(main).clearNextStartedActivities(); // the system's prompt, answered above: openCard waits for the card's own start
        locate(DEVICE);
        DestinationFragment destinations = (DestinationFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_frame);
        // What WriteLocationActivity leaves behind for a chosen destination.
        AppState.getInstance().origin = DESTINATION;
        destinations.onActivityResult(200, Activity.RESULT_OK,
                new Intent().putExtra("origen", false).putExtra("direccion", "Colonia Obregon, León"));
        ListView list = main.findViewById(R.id.list_suggested);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** Taps the first card and returns the Intent it starts. */
    private Intent openCard(ListView list) throws Exception {
        list.getAdapter().getView(0, null, list).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent trip = shadowOf(main).getNextStartedActivity();
        assertNotNull("the card opened nothing", trip);
        return trip;
    }

    private static void locate(LatLng where) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // fixes come at most every 2 s
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(where.latitude);
        fix.setLongitude(where.longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    private static GoogleMap map(TravelActivity travel) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) travel.getSupportFragmentManager().findFragmentById(R.id.mapRecorrido)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        return titles;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of every row of a list, each row bound as the list would bind it. */
    private static List<String> rows(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            collect(holder.itemView, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app talks to the server on its own threads: idle the main looper until done, up to ~15 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(100);
        }
        idle();
    }
}
