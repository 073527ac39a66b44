/*
 * Robolectric tests that drive the hub, the query menu and MainActivity's shell through what a
 * user does. Each test builds an activity, clicks buttons or menu items or feeds permission
 * results, then advances the main looper's clock with idle. It then checks the intent started
 * next, the latest alert dialog, the fragment in the content frame or the stored preferences.
 * Clearing AppState.instance before each test keeps one test's shared state from reaching the
 * next, and the TestServer rule runs around every test. Tests that need a granted location call
 * grantAndLocate before building an activity.
 */
package com.mx.aldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.businfo.BusInfoFragment;
import app.businfo.DestinationFragment;
import app.businfo.MainFragment;

import com.mx.aldador.model.AppState;
import com.mx.aldador.utils.DatabaseAccess;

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

import java.time.Duration;
import java.util.TimeZone;

/** Jobs of the hub (SelectUserActivity), the query menu and MainActivity's shell. */
@RunWith(RobolectricTestRunner.class)
public class HubAndMenuJobsTest {
    /**
     * The Robolectric application, used here for system services, shared preferences and the
     * intents that start activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() throws Exception {
        // AppState keeps its state in this static field, so without this reset values such as
        // alertEnabled, defaultLocation or the loaded paths would carry over from an earlier test.
        AppState.instance = null;
    }

    private void grantAndLocate() {
        TestDevice.locate();
    }

    /**
     * The "nuevo" extra of 0 selects the plain start; the two idle seconds let the work
     * MainActivity posts during setup run before any assertion.
     */
    private MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("nuevo", 0)).setup().get();
        idle(2);
        return main;
    }

    /**
     * Robolectric's main looper is paused, so posted and delayed tasks run only here; idleFor
     * moves its clock forward by the span and runs every task due within it, while later ones stay
     * queued.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The fragment currently in MainActivity's content frame, which is how the tests tell which
     * screen is shown.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_frame);
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Clicks one of the DialogInterface.BUTTON_* buttons of the newest alert dialog, then idles a
     * second so the work the click posts has run.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(1);
    }

    /**
     * Button and target arrays pair by index. For i = 1 (boton_calcula) the next intent must start
     * MainActivity with nuevo 1; for i = 2 and 3 no nuevo extra is sent, so getIntExtra returns
     * its default -1. getNextStartedActivity removes the intent it returns, so each round sees
     * only its own click.
     */
    @Test
    public void hubButtonsOpenMainOrTheQueryMenu() {
        SelectUserActivity hub = Robolectric.buildActivity(SelectUserActivity.class).setup().get();
        int[] buttons = {R.id.boton_nuevo, R.id.boton_calcula, R.id.boton_examina, R.id.boton_frecuente};
        String[] targets = {"MainActivity", "MainActivity", "ConsultaRecorridoActivity", "ConsultaRecorridoActivity"};
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(hub).getNextStartedActivity();
            assertEquals("com.mx.aldador." + targets[i], next.getComponent().getClassName());
            assertEquals(i < 2 ? i : -1, next.getIntExtra("nuevo", -1));
        }
    }

    /**
     * The hub registers for location updates; simulateLocation hands the moved fix to those
     * listeners, and the hub must copy it into AppState.defaultLocation while it is shown.
     */
    @Test
    public void hubLocationFixIsKeptWhileOnTheHub() {
        grantAndLocate();
        Robolectric.buildActivity(SelectUserActivity.class).setup();
        Location moved = new Location(LocationManager.NETWORK_PROVIDER);
        moved.setLatitude(21.13);
        moved.setLongitude(-101.69);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        idle(1);
        assertEquals(21.13, AppState.getInstance().defaultLocation.latitude, 1e-9);
    }

    @Test
    public void hubRecreatedKeepsOneLocationListener() {
        grantAndLocate();
        ActivityController<SelectUserActivity> hub = Robolectric.buildActivity(SelectUserActivity.class).setup();
        // recreate destroys the hub and builds a new one; a count of exactly one listener means
        // the old instance's registration does not survive next to the new one.
        hub.recreate();
        assertEquals(1, shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());
    }

    @Test
    public void hubAsksBeforeExitWhileAnAlertIsSet() {
        SelectUserActivity hub = Robolectric.buildActivity(SelectUserActivity.class).setup().get();
        // The flag is set after setup so onBackPressed sees it. The back press must only ask, and
        // the activity finishes only once the positive button is pressed.
        AppState.getInstance().alertEnabled = true;
        hub.onBackPressed();
        assertTrue(latestMessage().contains("se perdera la alerta"));
        assertFalse(hub.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(hub.isFinishing());
    }

    @Test
    public void queryMenuButtonsOpenMain() {
        ConsultaRecorridoActivity menu = Robolectric.buildActivity(ConsultaRecorridoActivity.class).setup().get();
        int[] buttons = {R.id.boton_calcula, R.id.boton_examina, R.id.boton_prox_unidad};
        // The third button sends no "nuevo" extra, so -1 here is getIntExtra's default.
        int[] nuevo = {1, 2, -1};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(nuevo[i], next.getIntExtra("nuevo", -1));
        }
    }

    /**
     * With nuevo 2 MainActivity opens on the destination screen. Back must lead to the map
     * fragment, which by then has drawn a route polyline, stop markers titled "Parada..." and a
     * click listener on the GPS button.
     */
    @Test
    public void queryMenuMapEndsOnTheDestinationScreenAndBackShowsTheDrawnMap() {
        grantAndLocate();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("nuevo", 2)).setup().get();
        idle(2);
        assertEquals(DestinationFragment.class, shown(main).getClass());
        main.onBackPressed();
        idle(2);
        MainFragment map = (MainFragment) shown(main);
        assertTrue(map.googleMap.getPolylines().size() > 0);
        // String.valueOf turns a null title into "null", so markers without a title are skipped
        // rather than throwing.
        assertTrue(map.googleMap.getMarkers().stream().anyMatch(m -> String.valueOf(m.getTitle()).startsWith("Parada")));
        assertTrue(main.findViewById(R.id.btnGetGPS).hasOnClickListeners());
    }

    /**
     * Calls the permission callback for request code 2 directly. A denial must show a dialog whose
     * positive button opens the app's details settings; a later grant plus a location fix must
     * make MainActivity ready.
     */
    @Test
    public void deniedLocationAsksForSettingsAndAGrantStartsTracking() {
        MainActivity main = openMain();
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(latestMessage().startsWith("Es necesario activar el permiso"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // The grant has to exist before the granted result is delivered, since the activity checks
        // it again when it starts tracking.
        grantAndLocate();
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(21.126);
        here.setLongitude(-101.687);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle(1);
        assertTrue(main.isReady());
    }

    @Test
    public void mapWithoutLocationPermissionAsksForIt() {
        // No grantAndLocate here, so the location permission is missing and opening the map must
        // request it with code 10.
        MainActivity main = openMain();
        main.openMapScreen();
        assertEquals(10, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void oneLetterLinesComeFirstInNameOrder() {
        grantAndLocate();
        new DatabaseAccess(app).close(); // the app's copy of the asset database
        // Opens the database file MainActivity reads, so a change made here is what the app loads
        // next.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFilesDir() + "/databases/AppDataBasev10_55.db", null, SQLiteDatabase.OPEN_READWRITE);
        // Every line gets short name "B" except id_ruta 300, which gets "A"; with "A" at index 0
        // the lines are sorted by name rather than by id or table order.
        db.execSQL("UPDATE rutas SET num_ruta = CASE id_ruta WHEN 300 THEN 'A' ELSE 'B' END");
        db.close();
        openMain();
        assertEquals("A", AppState.getInstance().paths.get(0).shortName);
    }

    /**
     * The grant happens while the user is in the system settings, with no permission callback;
     * only the return through restart and resume can notice it.
     */
    @Test
    public void grantMadeInTheAppSettingsCountsOnReturn() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("nuevo", 0)).setup();
        idle(2);
        screen.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // This lifecycle walk is the one an activity goes through when the user comes back from
        // another app.
        screen.pause().stop().restart().start().resume();
        grantAndLocate();
        idle(1);
        assertTrue(screen.get().isReady());
    }

    /**
     * With location turned off MainActivity must ask the user to enable GPS. Meanwhile it takes
     * the place saved as strings under "last_location" as defaultLocation.
     */
    @Test
    public void locationOffAsksForSettingsAndUsesTheSavedPlace() {
        grantAndLocate();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(false);
        app.getSharedPreferences("last_location", Context.MODE_PRIVATE).edit()
                .putString("latitud", "21.13").putString("longitud", "-101.69").commit();
        MainActivity main = openMain();
        assertEquals("Es necesario que actives el GPS", latestMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(21.13, AppState.getInstance().defaultLocation.latitude, 1e-9);
    }

    @Test
    public void offHoursNoticeAtNight() {
        grantAndLocate();
        TimeZone saved = TimeZone.getDefault();
        try {
            // A zone where it is now 02:xx.
            long utcMinutes = (System.currentTimeMillis() / 60000) % (24 * 60);
            // Worked example: at 16:40 UTC utcMinutes / 60 is 16, so 2 - 16 + 12 = -2, floorMod
            // gives 22, and minus 12 gives an offset of +10, where local time is 02:40. The result
            // always lies between -12 and 11.
            int offsetHours = (int) Math.floorMod(2 - utcMinutes / 60 + 12, 24) - 12;
            // The %+03d format gives a signed two-digit hour such as "+10" or "-05", producing a
            // zone ID like "GMT+10:00".
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offsetHours)));
            openMain();
            assertEquals("Por el momento no hay unidades  disponibles", latestMessage());
        } finally {
            // Restores the JVM-wide default zone so later tests in the same run keep their clock.
            TimeZone.setDefault(saved);
        }
    }

    /**
     * The info item must show BusInfoFragment. The map item first asks about data use and shows
     * MainFragment only after "yes". The destination item replaces the map, and back returns to
     * it.
     */
    @Test
    public void menuSwitchesScreensAndBackReturns() {
        grantAndLocate();
        MainActivity main = openMain();
        shadowOf(main).clickMenuItem(R.id.action_info);
        idle(2);
        assertEquals(BusInfoFragment.class, shown(main).getClass());

        shadowOf(main).clickMenuItem(R.id.action_mapa);
        assertTrue(latestMessage().startsWith("Estas a punto de usar el mapa con uso de datos"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainFragment.class, shown(main).getClass());

        shadowOf(main).clickMenuItem(R.id.action_destino);
        idle(1);
        assertEquals(DestinationFragment.class, shown(main).getClass());

        main.onBackPressed();
        idle(1);
        assertEquals(MainFragment.class, shown(main).getClass());
    }

    /**
     * Three menu items: settings starts ConfigActivity, the rate item opens an ACTION_VIEW intent
     * whose address ends with AppState's deviceId, and the info item shows the version both in a
     * dialog and in the versionNametxt view.
     */
    @Test
    public void menuOpensSettingsFeedbackAndVersion() {
        grantAndLocate();
        MainActivity main = openMain();
        shadowOf(main).clickMenuItem(R.id.action_conf);
        assertEquals(ConfigActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.action_calif);
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals("http://feedback.example/feedbackForm/index.php?device=" + AppState.getInstance().deviceId,
                feedback.getDataString());

        shadowOf(main).clickMenuItem(R.id.action_more_info);
        assertEquals("Versi\u00f3n: 1.27", latestMessage());
        assertEquals("V 1.27", ((TextView) main.findViewById(R.id.versionNametxt)).getText().toString());
    }

    /**
     * The help dialog's orange legend must carry exactly one foreground colour span, and the
     * destination help section must be visible. Closing it must both dismiss it and turn the help
     * preference off.
     */
    @Test
    public void helpDialogColoursTheLegendAndTurnsItselfOff() {
        grantAndLocate();
        MainActivity main = openMain();
        shadowOf(main).clickMenuItem(R.id.action_help);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        Spanned legend = (Spanned) ((TextView) help.findViewById(R.id.txtColorNaranja)).getText();
        assertEquals(1, legend.getSpans(0, legend.length(), ForegroundColorSpan.class).length);
        assertEquals(android.view.View.VISIBLE, help.findViewById(R.id.layout_help_destino).getVisibility());
        help.findViewById(R.id.btn_close_help).performClick();
        assertFalse(help.isShowing());
        assertFalse(com.mx.aldador.utils.Prefs.shouldDisplayHelp(main));
    }

    /**
     * After the approach notice is confirmed, the rating dialog appears only after a delay; idling
     * 61 s runs everything due within that span.
     */
    @Test
    public void ratingDialogAfterAnApproachStoresTheStars() {
        grantAndLocate();
        MainActivity main = openMain();
        main.showBusApproaching(0);
        assertEquals("Se aproxima tu camion", latestMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        idle(61);
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4f);
        press(DialogInterface.BUTTON_POSITIVE);
        // Four stars set on the bar must be stored as 40 under "calificacion".
        assertEquals(40, app.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("calificacion", 0));
    }

    /**
     * Info screen first, then wait for its background request to report no buses. It sends a
     * message whose what is 2 through the Messenger that MainActivity put in its service intent.
     * The message carries updtCamiones, and the screen must then show the pull-to-refresh hint.
     */
    @Test
    public void serviceUpdateRefreshesTheBusList() throws Exception {
        grantAndLocate();
        MainActivity main = openMain();
        shadowOf(main).clickMenuItem(R.id.action_info);
        idle(1);
        TextView updateMessage = shown(main).getView().findViewById(R.id.txtViewUpdateMsg);
        // Up to 40 rounds, each advancing the looper by a second and sleeping 250 ms of wall time,
        // because the reply arrives from a background thread.
        for (int i = 0; i < 40 && !updateMessage.getText().toString().startsWith("No se encontraron"); i++) {
            idle(1);
            Thread.sleep(250);
        }
        assertEquals("No se encontraron autobuses en ruta!", updateMessage.getText().toString());
        Message update = Message.obtain(null, 2);
        Bundle data = new Bundle();
        data.putBoolean("updtCamiones", true);
        update.setData(data);
        ((Messenger) shadowOf(app).getNextStartedService().getParcelableExtra("MESSENGER")).send(update);
        idle(1);
        assertEquals("Deslice hacia abajo para actualizar", updateMessage.getText().toString());
        // The update must also store the current location in "userroutes" as "latitude,longitude",
        // built from defaultLocation's two doubles.
        assertEquals(AppState.getInstance().defaultLocation.latitude + "," + AppState.getInstance().defaultLocation.longitude,
                app.getSharedPreferences("userroutes", Context.MODE_PRIVATE).getString("userlocation", null));
    }
}
