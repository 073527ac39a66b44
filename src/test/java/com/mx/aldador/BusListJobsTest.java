package com.mx.aldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.businfo.BusInfoFragment;
import app.businfo.MainFragment;
import busserver.BusServer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mx.aldador.model.AppState;
import com.mx.aldador.utils.UpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The bus-list screen (menu "info") and its bus alert, against BusServer: routes near the user, the stops of the
 * chosen route, the buses of the chosen stop. The app runs bound to its UpdateService, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class BusListJobsTest {
    // Stops of line A-45 (codes 401 and 402) in the asset database; the user stands at Centro Poniente.
    static final double POLIFORUM_LAT = 21.1157, POLIFORUM_LNG = -101.6582;
    static final double SAN_MIGUEL_LAT = 21.1230, SAN_MIGUEL_LNG = -101.6770;
    static final double OBREGON_LAT = 21.1288, OBREGON_LNG = -101.7048;

    @Rule
    public final TestServer server = new TestServer();
    ServiceController<UpdateService> service;
    MainActivity main;
    // The app's AsyncTasks (route loading, bus fetches) run when settle() lets them.
    final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void startApp() throws Exception {
        AppState.instance = null;
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Application app = RuntimeEnvironment.getApplication();
        TestDevice.locate();

        service = Robolectric.buildService(UpdateService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class), service.get().onBind(null));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_frame) != null);
    }

    @After
    public void stop() {
        service.destroy();
    }

    void openBusList() {
        shadowOf(main).clickMenuItem(R.id.action_info);
        settle();
    }

    BusInfoFragment busList() {
        return (BusInfoFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_frame);
    }

    ListView rows() {
        return busList().getView().findViewById(R.id.listView);
    }

    /** The text of a column of the first bus row (row 0 is the header). */
    String firstBus(int column) {
        return ((TextView) rows().getChildAt(1).findViewById(column)).getText().toString();
    }

    /** Runs the app's pending AsyncTasks (each talks to BusServer) and their results, until none is left. */
    void settle() {
        do {
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        } while (tasks.hasQueuedTasks());
    }

    /** For work on the app's own timers and threads: idles the main looper until done holds, at most 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void showsNearbyRoutesStopsAndTheBusesOfTheStop() {
        server.bus.putUnit(7, "ECO-7", 401, 1, POLIFORUM_LAT, POLIFORUM_LNG, 30, 0);
        openBusList();
        assertEquals(2, BusInfoFragment.routeSpinner.getCount());
        assertEquals(6, BusInfoFragment.stopSpinner.getCount());
        assertEquals("Centro Poniente", AppState.getInstance().originStop.name);
        assertEquals("ECO-7", firstBus(R.id.txtEco));
        // From Poliforum (travel time 0) to Centro Poniente (11): 11 - 0 - 2 minutes.
        assertEquals("9mins.", firstBus(R.id.txtTime));
    }

    @Test
    public void listShowsTheFailedFetchWhenTheServerIsDown() {
        server.bus.stop();
        openBusList();
        assertEquals(android.view.View.VISIBLE, busList().getView().findViewById(R.id.imgUpdateIcon).getVisibility());
        assertEquals(1, rows().getCount());
    }

    @Test
    public void savedRouteIsPreselectedOnTheFirstOpening() {
        AppState.routeRestored = false; // the list's first opening in this process
        // A-45 (400), saved as the last route used.
        main.getSharedPreferences("userroutes", 0).edit().putInt("lastusedtype", 2).putInt("lastusedroute", 400).putInt("lastuseddirection", 1).commit();
        openBusList();
        assertEquals(400, AppState.getInstance().routeId);
        assertEquals("A-45 Poliforum - Colonia Obregon", BusInfoFragment.routeSpinner.getSelectedItem().toString());
    }

    @Test
    public void leavingTheListAtOnceLeavesNoThreadBusy() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_info);
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        Thread.sleep(2000); // the help dialog's timer fires 1 s after the list opened
        shadowOf(Looper.getMainLooper()).idle();
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                assertFalse(frame.toString(), frame.getClassName().startsWith(BusInfoFragment.class.getName()));
            }
        }
    }

    @Test
    public void pullToRefreshFetchesTheBusesAgain() throws Exception {
        openBusList();
        assertEquals("No se encontraron autobuses en ruta!",
                ((TextView) busList().getView().findViewById(R.id.txtViewUpdateMsg)).getText().toString());
        server.bus.putUnit(8, "ECO-8", 401, 1, POLIFORUM_LAT, POLIFORUM_LNG, 30, 0);
        // What the pull gesture calls.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(busList().getView().findViewById(R.id.swipe_container))).onRefresh();
        settle();
        assertEquals("ECO-8", firstBus(R.id.txtEco));
    }

    @Test
    public void directionButtonShowsTheOtherDirection() {
        server.bus.putUnit(9, "ECO-9", 402, 2, OBREGON_LAT, OBREGON_LNG, 30, 0);
        openBusList();
        Button direction = busList().getView().findViewById(R.id.sentidoBtn);
        direction.performClick();
        settle();
        assertEquals(2, AppState.getInstance().direction);
        assertEquals("Poliforum", direction.getText().toString());
        assertEquals("ECO-9", firstBus(R.id.txtEco));
    }

    @Test
    public void changeOriginThroughTheAddressSearch() throws Exception {
        openBusList();
        busList().getView().findViewById(R.id.current_location).performClick();
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WriteLocationActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(1, AppState.getInstance().direction);

        WriteLocationActivity write = Robolectric.buildActivity(WriteLocationActivity.class, search).setup().get();
        ((AutoCompleteTextView) write.findViewById(R.id.write_autocomplete)).setText("Estadio");
        write.scheduleSearch(0); // the typing pause (3 s on the wall clock) is over
        ListView suggestions = write.findViewById(R.id.write_suggestions);
        waitFor(() -> suggestions.getAdapter() != null && suggestions.getCount() > 0);
        shadowOf(suggestions).performItemClick(0);
        waitFor(write::isFinishing);

        shadowOf(main).receiveResult(search, Activity.RESULT_OK, shadowOf(write).getResultIntent());
        settle();
        // Only line A-45 has a stop within 500 m of the stadium.
        assertEquals(1, BusInfoFragment.routeSpinner.getCount());
        assertTrue(((Button) busList().getView().findViewById(R.id.current_location)).getText().toString().startsWith("Estadio León"));
    }

    @Test
    public void busMarkerShowsThatBusOnTheMap() {
        server.bus.putUnit(7, "ECO-7", 401, 1, POLIFORUM_LAT, POLIFORUM_LNG, 30, 0);
        openBusList();
        rows().getChildAt(1).findViewById(R.id.imgUbic).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        MainFragment map = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_frame);
        // Read the map right after the map screen's own onMapReady: its first draw is centred on the bus.
        Marker[] bus = new Marker[1];
        LatLng[] target = new LatLng[1];
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> {
            bus[0] = m.getMarkers().stream().filter(b -> b.getTitle().endsWith("ECO-7")).findFirst().orElse(null);
            target[0] = m.getCameraPosition().target;
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(bus[0].getInfoWindowView());
        // centerOnMarker moves the target straight up from the marker, to leave room for its info window.
        assertEquals(POLIFORUM_LNG, target[0].longitude, 1e-6);
    }

    /** Sets an alert on the first bus of the list through its row, at the minutes the dialog offers. */
    AlertDialog setAlertOnFirstBus() {
        rows().getChildAt(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alerta Para Camion 7", shadowOf(dialog).getTitle().toString());
        assertEquals("9 min", ((TextView) dialog.findViewById(R.id.txtViewMinutes)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(AppState.getInstance().alertEnabled);
        return dialog;
    }

    @Test
    public void alertShowsWhenItsBusIsWithinTheChosenMinutes() {
        // At 10 km/h from Poliforum the server gives 20 minutes; the list shows 9 (stop travel times).
        server.bus.putUnit(7, "ECO-7", 401, 1, POLIFORUM_LAT, POLIFORUM_LNG, 10, 0);
        openBusList();
        AlertDialog alertDialog = setAlertOnFirstBus();

        // The service's check every 10 s while an alert is set.
        service.get().onNetworkRetry();
        settle();
        assertSame(alertDialog, ShadowAlertDialog.getLatestAlertDialog());

        server.bus.putUnit(7, "ECO-7", 401, 1, SAN_MIGUEL_LAT, SAN_MIGUEL_LNG, 10, 0);
        service.get().onNetworkRetry();
        settle();
        assertEquals("Se aproxima el camion: 7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(AppState.getInstance().alertEnabled);
    }

    @Test
    public void dialogCancelledForAnotherBusLeavesTheAlertOnItsBus() {
        server.bus.putUnit(7, "ECO-7", 401, 1, POLIFORUM_LAT, POLIFORUM_LNG, 10, 0);
        server.bus.putUnit(8, "ECO-8", 401, 1, POLIFORUM_LAT, POLIFORUM_LNG, 10, 0);
        openBusList();
        setAlertOnFirstBus();
        rows().getChildAt(2).performClick();
        AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alerta Para Camion 8", shadowOf(other).getTitle().toString());
        other.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Bus 7 still has the alert: its row offers to cancel it.
        rows().getChildAt(1).performClick();
        assertEquals("¿Deseas cancelarla?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void alertIsCancelledFromTheDirectionButton() {
        server.bus.putUnit(7, "ECO-7", 401, 1, POLIFORUM_LAT, POLIFORUM_LNG, 10, 0);
        openBusList();
        setAlertOnFirstBus();
        Button direction = busList().getView().findViewById(R.id.sentidoBtn);
        direction.performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Deseas cancelarla?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(AppState.getInstance().alertEnabled);
        // The service's "alert cleared" message (what=4, bus 0) shows no approach dialog.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, AppState.getInstance().direction);
    }
}
