/*
 * Robolectric tests of the map screen reached through MainActivity's map menu item. The @Before
 * method places three bus units on the test server and opens the activity. It confirms the
 * mobile-data question and waits until the map exists and shows bus E-07, leaving screen, main,
 * map and g for every test. Tests call the map's listeners or MainFragment's methods directly and
 * then await a condition, since server replies arrive on background threads. The @After method
 * lets queued AsyncTask work finish before the activity is paused, stopped and destroyed.
 */
package com.mx.aldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.businfo.MainFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.mx.aldador.model.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The map screen (menu action_mapa -> MainFragment) against the bus server replacement and the map stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenJobsTest {
    /**
     * Two fixed points used as tap and drag targets and as a trip destination; both are compared
     * by LatLng equality, so their values must match what the geocoder and markers return.
     */
    private static final LatLng OBREGON = new LatLng(21.1290, -101.7050), ESTADIO = new LatLng(21.1180, -101.6620);
    @Rule
    public final TestServer server = new TestServer();
    /**
     * Controller kept so teardown can drive the lifecycle; main, map and g are taken from it once
     * the map is ready.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    private MainFragment map;
    private GoogleMap g;

    @Before
    public void openMap() throws Exception {
        // Line A-45 (codes 401 ida / 402 regreso) and R-12 (301 ida), one unit each, before the user's stop.
        server.bus.putUnit(7, "E-07", 401, 1, 21.1208, -101.6680, 30, 1);
        server.bus.putUnit(8, "E-08", 402, 2, 21.1288, -101.7048, 30, 1);
        server.bus.putUnit(9, "R-09", 301, 1, 21.1207, -101.6843, 30, 1);
        // Reset after the units are placed and before the activity exists, so MainActivity builds
        // fresh shared state.
        AppState.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        TestDevice.locate();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        idle();
        shadowOf(main).clickMenuItem(R.id.action_mapa);
        idle();
        // On mobile data (Robolectric's network) the app asks first; "Si" opens the map.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        map = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_frame);
        // Both parts are needed: the map arrives asynchronously, and the E-07 marker only after
        // the server's reply to the first bus fetch.
        await(() -> map.googleMap != null && marker("Autob\u00fas: E-07") != null);
        g = map.googleMap;
    }

    @After
    public void stop() throws Exception {
        // Let the screen's queued background work end while it is shown, then close it (its view's end cancels
        // the map's 20 s bus timer).
        CountDownLatch drained = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this countDown fires only
        // after every task queued before it has ended; the 10 s wait's result is ignored and
        // teardown goes on either way.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
        idle();
        screen.pause().stop().destroy();
    }

    @Test
    public void mapDrawsTheRouteItsStopsAndLiveBuses() {
        // A route line needs more than two points, which tells it apart from a two-point straight
        // line such as the walking path.
        assertTrue(g.getPolylines().stream().anyMatch(p -> p.getPoints().size() > 2));
        assertNotNull(marker("Parada : Colonia Obregon"));
        // The server's unit 7, with its minutes to the user's stop (Centro Poniente) in the snippet.
        assertEquals(new LatLng(21.1208, -101.6680), marker("Autob\u00fas: E-07").getPosition());
        // The snippet packs fields with "|": the line's short name first, then the minutes with
        // "\nmin" after them.
        assertTrue(marker("Autob\u00fas: E-07").getSnippet().startsWith("A-45|5 \nmin|"));
        // The trip's destination is marked; the unit moves, the next 20 s tick fetches again and the redraw
        // replaces buses, stops and that mark.
        AppState.getInstance().origin = ESTADIO;
        map.redrawOverlays();
        server.bus.putUnit(7, "E-07", 401, 1, 21.1230, -101.6770, 30, 1);
        map.fetchBusLocations();
        await(() -> new LatLng(21.1230, -101.6770).equals(marker("Autob\u00fas: E-07").getPosition()));
        // Counting exactly one of each shows that the redraw removes the earlier stop and
        // destination markers instead of adding a second copy.
        assertEquals(1, g.getMarkers().stream().filter(m -> "Parada : Zona Piel".equals(m.getTitle())).count());
        assertEquals(1, g.getMarkers().stream().filter(m -> "Te diriges a".equals(m.getTitle())).count());
    }

    @Test
    public void busRefreshLooksUpTheAddressOffTheUiThread() {
        // With useDefault off and lastLocation at the stadium, the refresh looks up that address.
        // The counter must stay at zero while the button label changes, so the lookup ran off the
        // UI thread.
        AppState.getInstance().useDefault = false;
        AppState.getInstance().lastLocation = ESTADIO;
        TestGeocoder.uiThreadLookups.set(0);
        // What each 20 s tick of the bus timer runs on the UI thread.
        map.fetchBusLocations();
        await(() -> ((Button) main.findViewById(R.id.current_location)).getText().toString().startsWith("Estadio Le\u00f3n"));
        assertEquals(0, TestGeocoder.uiThreadLookups.get());
    }

    @Test
    public void leavingTheMapStopsItsBusTimer() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_destino);
        idle();
        // busTimer is private, so it is read by reflection; renaming the field breaks this test.
        Field timer = MainFragment.class.getDeclaredField("busTimer");
        timer.setAccessible(true);
        // A cancelled Timer takes no more tasks.
        assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(map)).schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void routeSpinnerShowsTheChosenRoute() {
        Spinner routes = main.findViewById(R.id.spinnerRutaMapa);
        // Position 1 is the second route in the spinner, R-12. Choosing it must draw that route's
        // stops and buses and drop the buses of the line shown before.
        routes.setSelection(1);
        await(() -> marker("Autob\u00fas: R-09") != null);
        assertEquals("R-12 Arco de la Calzada - Plaza Mayor", routes.getSelectedItem().toString());
        assertNotNull(marker("Parada : Arco de la Calzada"));
        assertNull(marker("Autob\u00fas: E-07"));
    }

    @Test
    public void directionButtonShowsTheReturnTrip() {
        main.findViewById(R.id.btnDirection).performClick();
        // Unit 8 rides code 402 (regreso): 4 minutes from Colonia Obregon to the user's stop, along the return stops.
        await(() -> marker("Autob\u00fas: E-08") != null && marker("Autob\u00fas: E-08").getSnippet().startsWith("A-45|4 \nmin|"));
        // The direction button's label changes with the trip direction being shown.
        assertEquals("Poliforum", ((Button) main.findViewById(R.id.btnDirection)).getText().toString());
        assertEquals(new LatLng(21.12880, -101.70480), marker("Parada : Colonia Obregon").getPosition());
        assertNull(marker("Autob\u00fas: E-07"));
    }

    @Test
    public void walkingDirectionsLeadToTheNearestStop() {
        // The walking line is drawn only after the directions reply arrives. Its second point is
        // the nearest stop, and the labels show the walking distance in metres and the stop's
        // name.
        await(() -> walk() != null);
        // The user (21.1254976,-101.6867065) walks to Centro Poniente (21.12560,-101.68690).
        assertEquals(new LatLng(21.12560, -101.68690), walk().getPoints().get(1));
        assertEquals("23 M", ((TextView) main.findViewById(R.id.lbl_more_info)).getText().toString());
        assertEquals("Centro Poniente", ((TextView) main.findViewById(R.id.txtEstacion)).getText().toString());
    }

    @Test
    public void tapOnTheMapSetsMyPosition() {
        // The click listener is called directly with the point; the "Mi Ubicación" marker must
        // move there, and the nearest-stop label must follow it.
        g.getOnMapClickListener().onMapClick(OBREGON);
        await(() -> OBREGON.equals(marker("Mi Ubicaci\u00f3n").getPosition()));
        assertEquals("Colonia Obregon", ((TextView) main.findViewById(R.id.txtEstacion)).getText().toString());
    }

    @Test
    public void draggingMyMarkerSetsMyPosition() {
        Marker me = marker("Mi Ubicaci\u00f3n");
        assertTrue(me.isDraggable());
        g.getOnMarkerDragListener().onMarkerDragStart(me);
        // The stand-in's markers do not move: the drag ends with the marker at the dropped point.
        g.getOnMarkerDragListener().onMarkerDragEnd(new Marker(new MarkerOptions().position(ESTADIO), m -> { }, m -> null));
        await(() -> ESTADIO.equals(marker("Mi Ubicaci\u00f3n").getPosition()));
        assertTrue(((Button) main.findViewById(R.id.current_location)).getText().toString().startsWith("Estadio Le\u00f3n"));
    }

    @Test
    public void addressSearchSetsMyPosition() {
        // The address button starts WriteLocationActivity. The test builds that activity from the
        // same intent, types and searches, picks the first suggestion, then hands the result back
        // through receiveResult so MainActivity's result handling moves the marker.
        main.findViewById(R.id.current_location).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(WriteLocationActivity.class.getName(), search.getComponent().getClassName());
        WriteLocationActivity write = Robolectric.buildActivity(WriteLocationActivity.class, search).setup().get();
        ((TextView) write.findViewById(R.id.write_autocomplete)).setText("Estadio");
        write.scheduleSearch(0); // the typing pause (3 s on the wall clock) is over
        ListView suggestions = write.findViewById(R.id.write_suggestions);
        await(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() > 0);
        shadowOf(suggestions).performItemClick(0);
        shadowOf(main).receiveResult(search, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        await(() -> ESTADIO.equals(marker("Mi Ubicaci\u00f3n").getPosition()));
        assertTrue(((Button) main.findViewById(R.id.current_location)).getText().toString().startsWith("Estadio Le\u00f3n"));
    }

    @Test
    public void gpsButtonGoesBackToTheDevicePosition() {
        // Moving away first gives the GPS button something to undo. After it, the camera must
        // centre on defaultLocation at zoom 13, and the stop label must go back to the stop
        // nearest the device.
        g.getOnMapClickListener().onMapClick(OBREGON);
        await(() -> OBREGON.equals(marker("Mi Ubicaci\u00f3n").getPosition()));
        main.findViewById(R.id.btnGetGPS).performClick();
        idle();
        assertEquals(AppState.getInstance().defaultLocation, g.getCameraPosition().target);
        assertEquals(13f, g.getCameraPosition().zoom, 0.01);
        assertEquals("Centro Poniente", ((TextView) main.findViewById(R.id.txtEstacion)).getText().toString());
    }

    @Test
    public void trafficButtonTogglesTheTrafficLayer() {
        // Each click flips the traffic layer; a toast confirms only the turn-on.
        main.findViewById(R.id.btnTraffic).performClick();
        assertTrue(g.isTrafficEnabled());
        assertEquals("Tr\u00e1fico activado", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btnTraffic).performClick();
        assertFalse(g.isTrafficEnabled());
    }

    @Test
    public void tappingABusShowsItsInfoWindow() {
        // A marker click must build the custom info window, whose title carries a leading space
        // before the unit name and whose time field repeats the snippet's minutes.
        Marker bus = marker("Autob\u00fas: E-07");
        g.getOnMarkerClickListener().onMarkerClick(bus);
        assertNotNull(bus.getInfoWindowView());
        assertEquals(" E-07", ((TextView) bus.getInfoWindowView().findViewById(R.id.txtInfoContentitle)).getText().toString());
        assertEquals("5 \nmin", ((TextView) bus.getInfoWindowView().findViewById(R.id.txtSnippetTiempo)).getText().toString());
    }

    @Test
    public void infoButtonShowsTheRouteInformation() {
        // Info is set for code 401, the line's forward code. The button's request runs in the
        // background, so the test polls for the started activity and then builds info_ruta from
        // that intent.
        server.bus.setRouteInfo(401, "Servicio de 5 a 23 h");
        main.findViewById(R.id.btnMapInfo).performClick();
        Intent[] started = new Intent[1];
        // A one-slot array lets the lambda store the intent it found, since a lambda cannot assign
        // a local variable.
        await(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(info_ruta.class.getName(), started[0].getComponent().getClassName());
        Activity popup = Robolectric.buildActivity(info_ruta.class, started[0]).setup().get();
        assertEquals("Servicio de 5 a 23 h", ((TextView) popup.findViewById(R.id.infoTxt)).getText().toString());
    }

    @Test
    public void mapAlertNotifiesTheApproachingBus() throws Exception {
        // Turning the switch on opens a dialog listing the buses. Checking E-07, choosing 5
        // minutes and accepting arms the alert. Calling the private checkNearbyBuses by reflection
        // skips the timer's wait. The notification must name the unit, and the switch must turn
        // itself off afterwards.
        Switch alert = main.findViewById(R.id.enable_noti);
        assertTrue(alert.isShown());
        alert.setChecked(true);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView buses = dialog.findViewById(R.id.last_camiones);
        assertEquals("E-07", ((TextView) buses.getChildAt(0).findViewById(R.id.bus_name)).getText().toString());
        buses.getChildAt(0).performClick();
        assertTrue(((CheckBox) buses.getChildAt(0).findViewById(R.id.checkBox)).isChecked());
        dialog.findViewById(R.id.btn_5min).performClick();
        dialog.findViewById(R.id.bubtn_aceptar_alert).performClick();
        // The armed timer fetches after 5 minutes and checks 10 s later; the check is run here at once.
        Method check = MainFragment.class.getDeclaredMethod("checkNearbyBuses");
        check.setAccessible(true);
        check.invoke(map);
        idle();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("La unidad se E-07 se acerca", shadowOf(shown).getContentText().toString());
        assertFalse(alert.isChecked());
    }

    /**
     * Linear search by exact title; returns null while the map is not ready or when no marker
     * matches, and the first match when titles repeat.
     */
    private Marker marker(String title) {
        if (map.googleMap == null) return null;
        for (Marker m : map.googleMap.getMarkers()) {
            if (title.equals(m.getTitle())) return m;
        }
        return null;
    }

    /** The dashed walking line drawn from the directions reply. */
    private Polyline walk() {
        // Only the walking line is drawn with a stroke pattern, so the first polyline with a
        // non-null pattern is taken as it.
        return g.getPolylines().stream().filter(p -> p.getPattern() != null).findFirst().orElse(null);
    }

    /**
     * Runs every task due now without moving the looper's clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (the server answers on background threads), up to 10 s. */
    private static void await(BooleanSupplier condition) {
        // At most 100 rounds of idling and sleeping 100 ms, roughly 10 s of wall time. The
        // condition is tested right after each idle, so a condition already met returns at once.
        for (int i = 0; i < 100; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Wrapped so callers need not declare InterruptedException; the interrupt ends the
                // wait as a failure.
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
