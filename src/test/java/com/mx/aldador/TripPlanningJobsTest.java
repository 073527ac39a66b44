/*
 * Robolectric tests that drive MainActivity, its destination fragment, WriteLocationActivity and
 * SelectLocationActivity against the bus server started fresh by the TestServer rule for each
 * test, with TestGeocoder answering lookups. openMain resets the app singleton, places the device
 * and builds the activity; tests then start the place picker by tapping a field, and pick hands
 * the intent it started to a new WriteLocationActivity and returns its result by hand. Server
 * replies arrive on worker threads, so waitFor alternates main-looper idling with real sleeps.
 * Some tests bypass the UI, feeding the fragment crafted replies or reading a private timer field
 * by reflection.
 */
package com.mx.aldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.QueuedWork;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.businfo.DestinationFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mx.aldador.adapter.RouteListAdapter;
import com.mx.aldador.adapter.TransbordoAdapter;
import com.mx.aldador.model.AppState;
import com.mx.aldador.model.Route;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The destination screen and its trip suggestions, against the bus server replacement (TestServer) and TestGeocoder. */
@RunWith(RobolectricTestRunner.class)
public class TripPlanningJobsTest {
    /**
     * Set by openMain. Tests that pause, resume or destroy the activity must call openMain first.
     */
    static ActivityController<MainActivity> controller;
    @Rule
    public final TestServer server = new TestServer();

    /** MainActivity as the hub opens it, on a device at Calle Madero 101 with location granted. */
    static MainActivity openMain() {
        // Clears routes, trail and last location left by an earlier test, so
        // AppState.getInstance() builds a fresh state.
        AppState.instance = null;
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Runs before the activity is built, so its first location request and clock check already
        // see the simulated fix and the noon time zone.
        TestDevice.locate();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("nuevo", 0)).setup();
        // Advances the paused main looper's clock by two simulated seconds, running any posts
        // delayed by up to that much during startup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return controller.get();
    }

    /** Idles the main looper until done holds (server replies come on worker threads), up to 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit. The closing assert fails the test instead of
        // returning quietly when done never holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A real sleep lets worker threads progress; idling alone only runs work already
            // queued on the main thread.
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the WriteLocationActivity that caller just started, lets how pick a place, and hands its result back. */
    static void pick(Activity caller, Consumer<WriteLocationActivity> how) throws InterruptedException {
        // Takes the most recent start-for-result entry off the caller's record, so each pick needs
        // a new tap that started the picker.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(WriteLocationActivity.class.getName(), started.getComponent().getClassName());
        WriteLocationActivity write = Robolectric.buildActivity(WriteLocationActivity.class, started).setup().get();
        how.accept(write);
        waitFor(write::isFinishing);
        // Without this flush the next picker screen could read recent places from disk before the
        // write lands.
        QueuedWork.waitToFinish(); // as the host does when the screen stops: its apply()'d recent places reach the disk
        // Delivers to the caller's onActivityResult with the request code of the started intent;
        // Robolectric does not return results between activities itself.
        shadowOf(caller).receiveResult(started, Activity.RESULT_OK, shadowOf(write).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the address search and taps the first prediction the Places stand-in gives. */
    static Consumer<WriteLocationActivity> search(String text) {
        return write -> {
            ((TextView) write.findViewById(R.id.write_autocomplete)).setText(text);
            write.scheduleSearch(0); // the typing pause (3 s on the wall clock) is over
            ListView list = write.findViewById(R.id.write_suggestions);
            try {
                // waitFor throws a checked InterruptedException, which a Consumer cannot declare,
                // so it is rethrown as an AssertionError.
                waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(list).performItemClick(0);
        };
    }

    /**
     * Builds every row afresh with a null convertView and reads one TextView by id, in adapter
     * order, so sort tests can compare the order. A missing adapter yields an empty list.
     */
    static List<String> cardTexts(MainActivity main, int id) {
        ListView cards = main.findViewById(R.id.list_suggested);
        List<String> texts = new ArrayList<>();
        for (int i = 0; cards.getAdapter() != null && i < cards.getAdapter().getCount(); i++) {
            texts.add(((TextView) cards.getAdapter().getView(i, null, cards).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static void waitForCards(MainActivity main) throws InterruptedException {
        ListView cards = main.findViewById(R.id.list_suggested);
        waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() > 0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void originShowsTheCurrentAddress() {
        MainActivity main = openMain();
        // The origin is the nearest geocoder place to the simulated fix, shown by its
        // thoroughfare.
        assertEquals("Calle Madero 101", text(main, R.id.origen_autocomplete));
    }

    @Test
    public void startupNoticeShowsOnceADay() throws Exception {
        // Set before openMain so the startup request already gets the notice.
        server.bus.setStartupNotice(100, "Servicio especial hoy");
        MainActivity main = openMain();
        waitFor(() -> main.getSharedPreferences("Messagge_txt", 0).getInt("status", -1) == 100);
        // The dialog is checked after a resume, once the stored status holds the value 100 given
        // to the server.
        controller.pause().resume();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Servicio especial hoy", shadowOf(notice).getMessage().toString());
        notice.dismiss();
        // Clears Robolectric's record of the latest dialog, so the following null check sees only
        // dialogs from the second resume.
        ShadowAlertDialog.reset();
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void addressSearchAsDestinationYieldsSuggestionCards() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.destino_autocomplete).performClick();
        pick(main, search("Plaza Mayor"));
        assertEquals("Plaza Mayor", text(main, R.id.destino_autocomplete));
        waitForCards(main);
        List<String> walks = cardTexts(main, R.id.desc_recorrido);
        // The server replacement offers two trips between these two points; each card's walking
        // line is checked by its prefix.
        assertEquals(2, walks.size());
        assertTrue(walks.get(0), walks.get(0).startsWith("Camina hasta la Parada "));
        assertEquals(View.VISIBLE, main.findViewById(R.id.guardar_favorito).getVisibility());
    }

    @Test
    public void recentPlaceIsOfferedAgain() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.destino_autocomplete).performClick();
        pick(main, search("Plaza Mayor"));
        main.findViewById(R.id.origen_autocomplete).performClick();
        pick(main, write -> {
            ListView recents = write.findViewById(R.id.write_suggestions);
            // The picker lists recent places before anything is typed. Item 0 is the full address
            // line stored by the first pick, yet the origin field below shows only its
            // thoroughfare.
            assertEquals("Plaza Mayor, Blvd. Juan Alonso de Torres, León, Gto.", recents.getAdapter().getItem(0));
            shadowOf(recents).performItemClick(0);
        });
        assertEquals("Plaza Mayor", text(main, R.id.origen_autocomplete));
    }

    @Test
    public void notFoundRowOpensTheMapPicker() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.destino_autocomplete).performClick();
        WriteLocationActivity write = Robolectric.buildActivity(WriteLocationActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ListView list = write.findViewById(R.id.write_suggestions);
        TextView input = write.findViewById(R.id.write_autocomplete);
        input.setText("Plaza Mayor");
        write.scheduleSearch(0);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        input.setText("Hospital General");
        write.scheduleSearch(0);
        // The list already holds rows from the first search, so the wait checks the text of item 0
        // rather than the count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItem(0).toString().startsWith("Direcci\u00f3n no encontrada"));
        shadowOf(list).performItemClick(0);
        assertEquals(SelectLocationActivity.class.getName(),
                shadowOf(write).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void mapPickerSetsTheOriginAtTheCameraTarget() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.origen_autocomplete).performClick();
        pick(main, write -> {
            write.findViewById(R.id.write_button_mapa).performClick();
            Intent started = shadowOf(write).getNextStartedActivityForResult().intent;
            SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class, started).setup().get();
            GoogleMap[] map = new GoogleMap[1];
            ((SupportMapFragment) select.getSupportFragmentManager().findFragmentById(R.id.activity_select_mapa)).getMapAsync(m -> map[0] = m);
            shadowOf(Looper.getMainLooper()).idle();
            // Moves the camera about 0.0001 degree from the arch entry, so the reverse lookup
            // makes that place the origin.
            map[0].moveCamera(CameraUpdateFactory.newLatLng(new LatLng(21.1231, -101.6781)));
            select.findViewById(R.id.button_select_aceptar).performClick();
            // The map picker's result is handed to the place picker by hand, as pick does one
            // level up.
            shadowOf(write).receiveResult(started, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        });
        assertEquals("Arco de la Calzada", text(main, R.id.origen_autocomplete));
    }

    @Test
    public void currentLocationAsDestinationGetsTheServersErrorDialog() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.destino_autocomplete).performClick();
        pick(main, write -> write.findViewById(R.id.write_button_ubicacion_Actual).performClick());
        assertEquals("Calle Madero 101", text(main, R.id.destino_autocomplete));
        View spinner = main.findViewById(R.id.progressBar);
        // The spinner hiding marks the end of the route request.
        waitFor(() -> spinner.getVisibility() == View.INVISIBLE);
        // Exactly one dialog: the server's error, not a second dialog raised with it.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("No hay rutas entre esos puntos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void outdatedVersionGetsTheUpdateDialogThatOpensTheStore() throws Exception {
        // A minimum version above the app's own, so the route request is answered with the update
        // message.
        server.bus.setMinimumVersion("2.0", "Actualiza la aplicación");
        MainActivity main = openMain();
        main.findViewById(R.id.destino_autocomplete).performClick();
        pick(main, write -> write.findViewById(R.id.write_button_ubicacion_Actual).performClick());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Actualiza la aplicación", shadowOf(update).getMessage().toString());
        // Drops earlier starts, such as the place picker, so the next started activity read below
        // is the one from the dialog button.
        shadowOf(main).clearNextStartedActivities();
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.mx.aldador", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    /** A suggestion reply whose singleton carries the server's trail pair (the start point and its boarding point). */
    private static String trailReply(double lat, double lng, double boardLat, double boardLng) {
        // Coordinates are concatenated with Double's toString, so 21.123 appears as 21.123 in the
        // JSON; status 0 marks a successful reply.
        return "{\"header\":{\"status\":0,\"message\":\"\"},\"result\":[{\"singleton\":{\"poly_extra\":\"\",\"banderaEspecial\":\"0\","
                + "\"paradaEspecial\":\"\",\"polyEspecial\":\"\",\"polyEspecialD\":\"\",\"auxLocation\":{\"lat_ori\":" + lat + ",\"lng_ori\":" + lng
                + ",\"lat_mod\":" + boardLat + ",\"lng_mod\":" + boardLng + "}}}]}";
    }

    private static DestinationFragment destinationScreen(MainActivity main) {
        return (DestinationFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_frame);
    }

    @Test
    public void secondSearchStartsFromItsOwnTrail() {
        DestinationFragment destination = destinationScreen(openMain());
        // Calls the fragment's reply handler directly on the main thread, with no server in
        // between.
        destination.onStatusUpdate(0, trailReply(21.1230, -101.6780, 21.1231, -101.6781), 0);
        destination.onStatusUpdate(0, trailReply(21.1520, -101.7110, 21.1521, -101.7111), 0);
        assertEquals(new LatLng(21.1520, -101.7110), AppState.getInstance().lastLocation);
        // Index 1 holds the second reply's boarding point; had the second trail been appended
        // after the first, index 1 would hold the first reply's boarding point, 21.1231.
        assertEquals(new LatLng(21.1521, -101.7111), AppState.getInstance().trail.get(1));
    }

    @Test
    public void requestFailingAfterTheScreenClosedDoesNotCrash() throws Exception {
        DestinationFragment destination = destinationScreen(openMain());
        // The screen is destroyed first and the server stopped after, so the request below fails
        // only once nothing is left to update.
        controller.pause().stop().destroy();
        server.bus.stop();
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions thrown on the request's worker thread, which would not surface in
        // this test thread; the finally restores the old handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            destination.sendRouteRequest("7, 0,21.1255,-101.6867,21.152,-101.711,Calle Madero 101,Plaza Mayor,0,21.1255,-101.6867,,,1.27");
            Thread.sleep(2000); // the refused connection fails at once
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
    }

    @Test
    public void leavingTheDestinationScreenStopsItsAddressTimer() throws Exception {
        MainActivity main = openMain();
        DestinationFragment destination = destinationScreen(main);
        // Leaving for the info screen should cancel the destination screen's address timer.
        shadowOf(main).clickMenuItem(R.id.action_info);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the private field by name, so renaming it breaks this test.
        Field timer = DestinationFragment.class.getDeclaredField("locationTimer");
        timer.setAccessible(true);
        // A cancelled Timer takes no more tasks.
        assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(destination)).schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void suggestionsSortByDistanceAndByTime() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.destino_autocomplete).performClick();
        pick(main, search("Plaza Mayor"));
        waitForCards(main);
        main.findViewById(R.id.btn_ordenar).performClick();
        main.findViewById(R.id.btnCaminata).performClick();
        // Sorting by walking lists the cards by ascending distance.
        assertEquals(List.of("4.57 km", "5.36 km"), cardTexts(main, R.id.dist_recorrido));
        main.findViewById(R.id.btn_ordenar).performClick();
        main.findViewById(R.id.btnRecorrido).performClick();
        // Sorting by trip lists them by ascending total time.
        assertEquals(List.of("41 min", "47 min"), cardTexts(main, R.id.t_total_recorrido));
        // Distances are compared as numbers, not as text ("10.20 km" after "5.36 km").
        AppState.getInstance().routes.get(1).subtitle = "10.20 km";
        // The subtitle edited above is what the distance sort compares and what the card shows, so
        // sorting again must place "10.20 km" last.
        main.findViewById(R.id.btn_ordenar).performClick();
        main.findViewById(R.id.btnCaminata).performClick();
        assertEquals(List.of("5.36 km", "10.20 km"), cardTexts(main, R.id.dist_recorrido));
    }

    @Test
    public void emptySuggestionListShowsItsNotice() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ListView cards = new ListView(app);
        cards.setAdapter(new RouteListAdapter(app, new ArrayList<>(), "Calle Madero 101", "Plaza Mayor"));
        // An empty route list still gives one row, the notice.
        assertEquals(1, cards.getAdapter().getCount());
        assertEquals("No se encontraron sugerencias", ((TextView) cards.getAdapter().getView(0, null, cards)).getText().toString());
    }

    /** A card's step row bound again, as its list recycles it, keeps the size it got the first time. */
    @Test
    public void rideStepLabelKeepsItsSizeWhenBoundAgain() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Route.RouteStep ride = new Route.RouteStep();
        ride.kind = Route.StepType.TRANSPORT;
        ride.stopName = "X-14 C1";
        TransbordoAdapter adapter = new TransbordoAdapter(app, new Route.RouteStep[] {ride});
        // The FrameLayout is only a parent for inflating the row.
        TransbordoAdapter.ViewHolder row = adapter.createViewHolder(new android.widget.FrameLayout(app), adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        TextView label = row.itemView.findViewById(R.id.txt_ruta);
        float size = label.getTextSize();
        // Binding the same holder again stands in for the list recycling the row; a label size
        // computed from its current size would grow or shrink here.
        adapter.bindViewHolder(row, 0);
        assertEquals(size, label.getTextSize(), 0.01);
    }
}
