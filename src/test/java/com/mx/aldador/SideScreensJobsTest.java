/*
 * Robolectric tests of the settings screen, the grade and notice screens, route info and the map
 * picker activity. setUp resets AppState and grants a location before each test. Many waits pair a
 * wall-clock sleep with an idle of the main looper because geocoder and server replies come from
 * background threads. Picker tests open SelectLocationActivityTest with an "origen" extra, and
 * searchIn types a query and waits for the expected first suggestion.
 */
package com.mx.aldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mx.aldador.model.AppState;
import com.mx.aldador.utils.FavoritesDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Settings, the side screens and the map picker. */
@RunWith(RobolectricTestRunner.class)
public class SideScreensJobsTest {
    /**
     * The Robolectric application, used for preferences, permission grants and intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() throws Exception {
        AppState.instance = null;
        TestDevice.locate();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Settings as the menu opens them (MainActivity first, as in the app). */
    private ConfigActivity openSettings() {
        // MainActivity is set up and idled first so the shared state it loads exists when settings
        // open.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        idle(2);
        shadowOf(main).clickMenuItem(R.id.action_conf);
        return Robolectric.buildActivity(ConfigActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void settingsCheckBoxesAreStoredAndReadBack() {
        ConfigActivity config = openSettings();
        int[] boxes = {R.id.config_mapa_datos, R.id.config_dark_mode, R.id.config_paint_route};
        boolean[] checked = new boolean[boxes.length];
        for (int i = 0; i < boxes.length; i++) {
            // Each box is clicked once and its resulting state recorded, whatever it started as,
            // so the test holds for either default.
            config.findViewById(boxes[i]).performClick();
            checked[i] = ((CheckBox) config.findViewById(boxes[i])).isChecked();
        }
        // The default passed to getBoolean is the opposite of the expected value, so a key that
        // was never written fails the check.
        assertEquals(checked[0], app.getSharedPreferences("userroutes", Context.MODE_PRIVATE).getBoolean("userdatamap", !checked[0]));
        assertEquals(checked[1], app.getSharedPreferences("userroutes", Context.MODE_PRIVATE).getBoolean("low_data_usage", !checked[1]));
        assertEquals(checked[2], AppState.getInstance().showDetails);
        // A new ConfigActivity must show the same three states, read back from storage.
        ConfigActivity again = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        for (int i = 0; i < boxes.length; i++) {
            assertEquals(checked[i], ((CheckBox) again.findViewById(boxes[i])).isChecked());
        }
    }

    @Test
    public void resetClearsSettingsAndFavouritesAfterConfirming() {
        ConfigActivity config = openSettings();
        // A favourite and a stored flag give the reset something to clear. After confirming,
        // "userroutes" must be empty, "minutoserror" back at 40, and the favourites table empty.
        new FavoritesDatabase(config).addFavorite("Casa", new LatLng(21.12, -101.68), new LatLng(21.15, -101.71), "Madero", "Plaza");
        app.getSharedPreferences("userroutes", Context.MODE_PRIVATE).edit().putBoolean("low_data_usage", true).commit();
        config.findViewById(R.id.config_borrar_configuracion).performClick();
        assertEquals("\u00bfSeguro que quieres borrar toda la configuraci\u00f3n?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(app.getSharedPreferences("userroutes", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(40, app.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("minutoserror", 0));
        assertTrue(new FavoritesDatabase(config).getFavorites().isEmpty());
    }

    @Test
    public void resetBeforeAnyLineIsLoadedStillClearsTheFavourites() {
        // Settings come back first when the app restarts on them: no lines are loaded yet.
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        new FavoritesDatabase(config).addFavorite("Casa", new LatLng(21.12, -101.68), new LatLng(21.15, -101.71), "Madero", "Plaza");
        config.findViewById(R.id.config_borrar_configuracion).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(new FavoritesDatabase(config).getFavorites().isEmpty());
    }

    @Test
    public void routeInfoFromTheMapScreenOpensInfoRuta() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        idle(2);
        // The route info is keyed by AppState's forwardCode, which exists only after MainActivity
        // has loaded its lines, hence after the idle.
        server.bus.setRouteInfo(AppState.getInstance().forwardCode, "Pasa cada 12 minutos");
        main.openMapScreen();
        idle(2);
        main.findViewById(R.id.btnMapInfo).performClick();
        Intent info = null;
        // Polls up to 40 times, 250 ms of wall time plus a looper second each, for the activity
        // the background info request starts.
        for (int i = 0; i < 40 && info == null; i++) {
            Thread.sleep(250);
            idle(1);
            info = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(info_ruta.class.getName(), info.getComponent().getClassName());
        info_ruta screen = Robolectric.buildActivity(info_ruta.class, info).setup().get();
        assertEquals("Pasa cada 12 minutos", ((TextView) screen.findViewById(R.id.infoTxt)).getText().toString());
    }

    @Test
    public void gradeScreenStoresTheGrade() {
        // Four stars must be saved as 4 under "calif" in "gradeResult", and the screen must then
        // finish.
        gradeActivity grade = Robolectric.buildActivity(gradeActivity.class).setup().get();
        ((RatingBar) grade.findViewById(R.id.ratingBar)).setRating(4f);
        grade.findViewById(R.id.btn_enviar).performClick();
        assertEquals(4, app.getSharedPreferences("gradeResult", Context.MODE_PRIVATE).getInt("calif", 0));
        assertTrue(grade.isFinishing());
    }

    @Test
    public void noticeOpensAppSettingsUntilStorageIsGranted() {
        // The button must open this package's details page and keep the screen open. Once storage
        // is granted, the next pause and resume must finish it.
        ActivityController<notice> controller = Robolectric.buildActivity(notice.class).setup();
        controller.get().findViewById(R.id.btnConfig).performClick();
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.mx.aldador", settings.getDataString());
        assertFalse(controller.get().isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void mapPickerReturnsThePlaceUnderTheCamera() throws Exception {
        ActivityController<SelectLocationActivityTest> controller = Robolectric.buildActivity(SelectLocationActivityTest.class,
                new Intent(app, SelectLocationActivityTest.class).putExtra("origen", false)).setup();
        SelectLocationActivityTest picker = controller.get();
        idle(1);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.activity_select_mapa)).getMapAsync(m -> map[0] = m);
        idle(1);
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(21.1521, -101.7111), 15f));
        Button accept = picker.findViewById(R.id.button_select_aceptar);
        // The accept button's label shows the address found for the camera's centre; the loop
        // waits for the reverse lookup of the moved camera.
        for (int i = 0; i < 40 && !accept.getText().toString().startsWith("Plaza Mayor"); i++) {
            Thread.sleep(250);
            idle(1);
        }
        accept.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(shadowOf(picker).getResultIntent().getStringExtra("direccion").startsWith("Plaza Mayor"));
        // Accepting must put the camera's latitude into AppState.origin and return RESULT_OK with
        // the address in "direccion".
        assertEquals(21.1521, AppState.getInstance().origin.latitude, 1e-9);
    }

    @Test
    public void mapPickerOffersTheRecentPlaces() {
        // Recent places are stored as one string: entries separated by "&&", each entry
        // "name;latitude;longitude". Row 1 is therefore Arco de la Calzada at 21.123.
        app.getSharedPreferences("lugares", Context.MODE_PRIVATE).edit()
                .putString("contenido", "Estadio León;21.118;-101.662&&Arco de la Calzada;21.123;-101.678").commit();
        SelectLocationActivityTest picker = Robolectric.buildActivity(SelectLocationActivityTest.class,
                new Intent(app, SelectLocationActivityTest.class).putExtra("origen", true)).setup().get();
        idle(1);
        ListView recents = picker.findViewById(R.id.write_suggestions);
        assertEquals("Arco de la Calzada", recents.getAdapter().getItem(1));
        shadowOf(recents).performItemClick(1);
        idle(1);
        picker.findViewById(R.id.button_select_aceptar).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // With "origen" true, accepting the recent place must set lastLocation to its coordinates.
        assertEquals(21.123, AppState.getInstance().lastLocation.latitude, 1e-9);
    }

    /**
     * Opens the picker with the given "origen" flag and idles a second so its first posted work
     * runs.
     */
    private SelectLocationActivityTest openPicker(boolean origin) {
        SelectLocationActivityTest picker = Robolectric.buildActivity(SelectLocationActivityTest.class,
                new Intent(app, SelectLocationActivityTest.class).putExtra("origen", origin)).setup().get();
        idle(1);
        return picker;
    }

    /** Types text into the map picker's search and waits for a list whose first row starts with firstRow. */
    private static ListView searchIn(SelectLocationActivityTest picker, String text, String firstRow) throws InterruptedException {
        ListView list = picker.findViewById(R.id.write_suggestions);
        ((TextView) picker.findViewById(R.id.write_autocomplete)).setText(text);
        picker.scheduleSearch(0); // the typing pause is over
        // Waits up to 40 rounds of 50 ms plus a looper second. The list must exist, be non-empty
        // and start with the expected row; the assertion after the loop turns a timeout into a
        // failure.
        for (int i = 0; i < 40 && (list.getAdapter() == null || list.getAdapter().getCount() == 0
                || !list.getAdapter().getItem(0).toString().startsWith(firstRow)); i++) {
            Thread.sleep(50);
            idle(1);
        }
        assertTrue(list.getAdapter().getItem(0).toString().startsWith(firstRow));
        return list;
    }

    @Test
    public void mapPickerSaysSoWhenAPredictionCannotBeLocated() throws Exception {
        ListView list = searchIn(openPicker(false), "Plaza Mayor", "Plaza Mayor");
        // PLACES is shared across tests, so the finally block puts the removed entry back at index
        // 1 even if the click throws.
        Address plaza = TestGeocoder.PLACES.remove(1); // the geocoder does not know the predicted place
        try {
            shadowOf(list).performItemClick(0);
        } finally {
            TestGeocoder.PLACES.add(1, plaza);
        }
        assertEquals("Error. al obtener direcci\u00f3n, intentalo lo m\u00e1s tarde",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void mapPickerNotFoundRowKeepsThePlaceUnderTheCamera() throws Exception {
        // First waits for the label of the place under the starting camera. It then runs a normal
        // search and a search whose first row is the not-found row. Clicking that row must leave
        // the chosen place unchanged.
        SelectLocationActivityTest picker = openPicker(false);
        Button accept = picker.findViewById(R.id.button_select_aceptar);
        for (int i = 0; i < 40 && !accept.getText().toString().startsWith("Calle Madero"); i++) {
            Thread.sleep(250);
            idle(1);
        }
        searchIn(picker, "Plaza Mayor", "Plaza Mayor");
        shadowOf(searchIn(picker, "Hospital General", "Direcci\u00f3n no encontrada")).performItemClick(0);
        accept.performClick();
        assertTrue(shadowOf(picker).getResultIntent().getStringExtra("direccion").startsWith("Calle Madero"));
    }

    @Test
    public void mapPickerKeepsEachPlaceChosenInOneVisit() throws Exception {
        // Two places picked in one visit must both be saved. The newest comes first and the
        // earlier one follows after "&&".
        SelectLocationActivityTest picker = openPicker(true);
        shadowOf(searchIn(picker, "Plaza Mayor", "Plaza Mayor")).performItemClick(0);
        shadowOf(searchIn(picker, "Estadio", "Estadio")).performItemClick(0);
        String saved = app.getSharedPreferences("lugares", Context.MODE_PRIVATE).getString("contenido", "");
        // The saved string is the failure message, so a mismatch shows what was stored.
        assertTrue(saved, saved.startsWith("Estadio Le\u00f3n") && saved.contains("&&Plaza Mayor"));
    }
}
