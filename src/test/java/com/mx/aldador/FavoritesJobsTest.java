/*
 * Tests favourite trips on MainActivity's destination screen and in AddFavoriteActivity against
 * TestServer. Favourites are either inserted straight into FavoritesDatabase by saved or created
 * through the screens, then read back by opening the favourites list and building its rows through
 * the adapter. Activities started for a result are built by hand with Robolectric, and their
 * result intent is fed back to MainActivity with receiveResult. tripRequests turns the app's
 * logged request URLs back into the comma-separated requests that were sent.
 */
package com.mx.aldador;

import static com.mx.aldador.TripPlanningJobsTest.openMain;
import static com.mx.aldador.TripPlanningJobsTest.pick;
import static com.mx.aldador.TripPlanningJobsTest.search;
import static com.mx.aldador.TripPlanningJobsTest.waitForCards;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.aldador.utils.FavoritesDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Favourite trips on the destination screen and in AddFavoriteActivity (helpers from TripPlanningJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobsTest {
    @Rule
    public final TestServer server = new TestServer();

    /** A favourite saved earlier: Calle Madero 101 to Plaza Mayor. */
    private static void saved(String name) {
        // Bypasses the app's save path with a bound-argument insert; column names, calle_desitno
        // included, are the table's as they stand, and both streets carry a comma that a later
        // test depends on.
        new FavoritesDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "INSERT INTO favoritos(name, latitud_origen, longitud_origen, latitud_destino, longitud_destino, calle_origen, calle_desitno) VALUES(?,?,?,?,?,?,?)",
                new Object[]{name, 21.1255, -101.6867, 21.1520, -101.7110, "Calle Madero 101, Zona Centro", "Plaza Mayor, Blvd. Juan Alonso de Torres"});
    }

    private static ListView favorites(MainActivity main) {
        // Clicks btn_favorites on every call, so tests call this again after a change to read
        // list_favorites as it is then.
        main.findViewById(R.id.btn_favorites).performClick();
        return main.findViewById(R.id.list_favorites);
    }

    private static View row(ListView list, int position) {
        // Passing no recycled view makes the adapter build a fresh row, which works whether or not
        // the ListView has laid out any children.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Counts through the adapter for the same reason, not through the list's child views.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.item_favorite_label)).getText().toString());
        }
        return names;
    }

    private static void saveTripAs(MainActivity main, String name) {
        main.findViewById(R.id.guardar_favorito).performClick();
        // The dialog's custom view is taken to be the name EditText; the idle below runs what the
        // positive button posted to the main looper.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void currentTripIsSavedUnderANameUpToTen() throws Exception {
        // Nine stored favourites leave room for exactly one: the tenth is accepted and listed
        // last, and an eleventh is refused with a toast while the count stays 10.
        for (int i = 1; i <= 9; i++) saved("Viaje " + i);
        MainActivity main = openMain();
        main.findViewById(R.id.destino_autocomplete).performClick();
        pick(main, search("Estadio"));
        waitForCards(main);
        // Saving needs a trip on screen, so the destination is picked and the route cards are
        // awaited first.
        saveTripAs(main, "Estadio");
        ListView list = favorites(main);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Estadio", names(list).get(9));
        saveTripAs(main, "Uno más");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Tu lista de Favoritos esta llena"));
        assertEquals(10, favorites(main).getAdapter().getCount());
    }

    @Test
    public void usingAFavouriteAsksForItsRoute() throws Exception {
        saved("Casa");
        MainActivity main = openMain();
        // Picking the label fills both fields with each stored street up to its first comma, so
        // "Calle Madero 101, Zona Centro" shows as "Calle Madero 101".
        row(favorites(main), 0).findViewById(R.id.item_favorite_label).performClick();
        assertEquals("Calle Madero 101", ((TextView) main.findViewById(R.id.origen_autocomplete)).getText().toString());
        assertEquals("Plaza Mayor", ((TextView) main.findViewById(R.id.destino_autocomplete)).getText().toString());
        waitForCards(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_suggested).getVisibility());
    }

    /** The trip requests ("7, ...", comma-separated) the destination screen has sent, as it logs their URLs. */
    private static List<String> tripRequests() {
        List<String> requests = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("uurrrrrllll")) {
            // Only messages with "parametro=" count; the text starting 10 characters after its
            // index, the length of "parametro=", is Base64 decoded as UTF-8, and only requests
            // beginning "7," are kept.
            if (item.msg.contains("parametro=")) {
                String request = new String(Base64.getDecoder().decode(item.msg.substring(item.msg.indexOf("parametro=") + 10)), StandardCharsets.UTF_8);
                if (request.startsWith("7,")) requests.add(request);
            }
        }
        return requests;
    }

    @Test
    public void favouriteWithCommasInItsStreetsSendsEveryFieldInPlace() throws Exception {
        saved("Casa"); // its streets are "Calle Madero 101, Zona Centro" and "Plaza Mayor, Blvd. ..."
        MainActivity main = openMain();
        row(favorites(main), 0).findViewById(R.id.item_favorite_label).performClick();
        TripPlanningJobsTest.waitFor(() -> tripRequests().size() == 1);
        // deviceId, the two points, the two names, zone, default point, the two aliases, version: 14 fields.
        assertEquals(14, tripRequests().get(0).split(",").length);
        // Clicking the row itself, not its label, sends a second request, which must also keep 14
        // fields.
        shadowOf(favorites(main)).performItemClick(0);
        TripPlanningJobsTest.waitFor(() -> tripRequests().size() == 2);
        assertEquals(14, tripRequests().get(1).split(",").length);
    }

    @Test
    public void editedFavouriteKeepsItsPlaces() throws Exception {
        saved("Casa");
        MainActivity main = openMain();
        row(favorites(main), 0).findViewById(R.id.edit_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // The Favorite travels as the system carries extras: marshalled through a Parcel.
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        AddFavoriteActivity edit = Robolectric.buildActivity(AddFavoriteActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        EditText name = edit.findViewById(R.id.name_recorrido);
        assertEquals("Casa", name.getText().toString());
        name.setText("Casa de mamá");
        edit.findViewById(R.id.anadir_recorrido).performClick();
        assertTrue(edit.isFinishing());
        // Hands the edit screen's result back to MainActivity as the system would for the request
        // it started.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals(List.of("Casa de mamá"), names(favorites(main)));
        FavoritesDatabase.Favorite stored = new FavoritesDatabase(main).getFavorites().get(0);
        // 21.1520 is the destination latitude saved inserted, so renaming left the stored place
        // untouched.
        assertEquals(21.1520, stored.destination.latitude, 1e-9);
    }

    @Test
    public void deletingAFavouriteAsksFirst() throws Exception {
        saved("Casa");
        MainActivity main = openMain();
        ListView list = favorites(main);
        row(list, 0).findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vas a borrar favorito, ¿Deseas continuar?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After confirming and idling the main looper, reopening the list finds no favourite left.
        assertEquals(0, favorites(main).getAdapter().getCount());
    }

    @Test
    public void newFavouriteWithItsOwnPlacesIsListedAndRouted() throws Exception {
        MainActivity main = openMain();
        favorites(main);
        main.findViewById(R.id.add_favorite).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        AddFavoriteActivity add = Robolectric.buildActivity(AddFavoriteActivity.class, started).setup().get();
        add.findViewById(R.id.btn_origen_recorrido).performClick();
        pick(add, write -> write.findViewById(R.id.write_button_ubicacion_Actual).performClick());
        add.findViewById(R.id.btn_destino_recorrido).performClick();
        pick(add, search("Estadio"));
        ((EditText) add.findViewById(R.id.name_recorrido)).setText("Al estadio");
        add.findViewById(R.id.anadir_recorrido).performClick();
        assertTrue(add.isFinishing());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // The returned favourite's destination fills the destination field with the search
        // result's name before its routes are waited for.
        assertEquals("Estadio León", ((TextView) main.findViewById(R.id.destino_autocomplete)).getText().toString());
        waitForCards(main);
        assertEquals(List.of("Al estadio"), names(favorites(main)));
    }
}
