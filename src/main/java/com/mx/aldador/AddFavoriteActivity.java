/*
 * Lets the user name a trip and pick its origin and destination addresses, then stores it as a new
 * favorite or updates the one passed in. onCreate wires the four buttons. When a "favorito" extra
 * arrives, it prefills the form and switches to edit mode. Each address button launches
 * WriteLocationActivity, and onActivityResult copies the returned address into the matching button
 * and field. Saving checks the name and both addresses, sets a result for the caller, writes to
 * FavoritesDatabase with coordinates from the shared AppState, and closes the screen.
 */
package com.mx.aldador;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.mx.aldador.model.AppState;
import com.mx.aldador.utils.FavoritesDatabase;

public class AddFavoriteActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText nameInput;
    private Button originButton;
    private Button destinationButton;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Chosen address text for each end, filled from an edited favorite or a WriteLocationActivity
     * result; both must be non-empty before saving.
     */
    String origin;
    String destination;
    /**
     * True only when a favorite was passed in; it picks update over insert and is returned to the
     * caller as "guardar".
     */
    private boolean editing;
    private AppState appState;
    /**
     * Null when adding a new trip.
     */
    private FavoritesDatabase.Favorite favorite;


    private void saveFavorite(String text, String origin, String destination) {

        FavoritesDatabase db = new FavoritesDatabase(this);
        AppState appState = AppState.getInstance();

        // Origin coordinates come from AppState.getLocation() and destination coordinates from
        // AppState.origin, the field SelectLocationActivity sets when a destination is picked on
        // the map.
        db.addFavorite(text, appState.getLocation(), appState.origin, origin, destination);

    }

    private void showError(String title, String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton("Aceptar", null);
        alertDialog.create().show();
    }

    private void updateFavorite(int id,
                                String text,
                                String origin,
                                String destination) {
        FavoritesDatabase db = new FavoritesDatabase(this);
        AppState appState = AppState.getInstance();

        LatLng location = appState.getLocation();
        LatLng dest = appState.origin;

        // Keep the stored coordinates when the street text was not changed
        if (favorite != null) {
            // Example: if only the destination text was edited, location keeps favorite.origin
            // while dest takes the current AppState.origin.
            if (favorite.originStreet.equals(origin))
                location = favorite.origin;
            if (favorite.destinationStreet.equals(destination))
                dest = favorite.destination;
        }

        db.updateFavorite(id,
                text, location, dest, origin, destination);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both requests use code 100, so the result's own extras decide which field to fill, not
        // requestCode; a result with no extras changes nothing.
        if (data == null || data.getExtras() == null)
            return;


        final Bundle extras = data.getExtras();
        // A missing origen flag means origin. A missing address becomes empty, which the save
        // check later rejects.
        boolean origen = extras.getBoolean("origen", true);
        String direccion = extras.getString("direccion", "");

        if (origen) {
            originButton.setText(direccion);
            origin = direccion;
        } else {
            destinationButton.setText(direccion);
            destination = direccion;

        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_origen_recorrido: {
                Intent intent = null;
                // Clears the shared trail before a new address is picked.
                appState.trail.clear();

                intent = new Intent(this, WriteLocationActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("origen", true);
                intent.putExtras(b);
                startActivityForResult(intent, 100);


                break;
            }
            case R.id.btn_destino_recorrido: {
                Intent intent = null;
                appState.trail.clear();

                intent = new Intent(this, WriteLocationActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("origen", false);
                intent.putExtras(b);
                startActivityForResult(intent, 100);

                break;
            }
            case R.id.anadir_recorrido:

                String text = nameInput.getText().toString();

                if (text.length() == 0){
                    showError("Error", "Es escribir un nombre del recorrido");
                    return;
                }
                // A name alone is not enough; both addresses must be non-null and non-empty.
                if (origin != null && destination != null && origin.length() > 0 && destination.length() > 0) {
                    Intent edicion = new Intent();
                    Bundle b = new Bundle();
                    b.putBoolean("guardar", editing);
                    b.putBoolean("result", true);
                    b.putString("direccionO", origin);
                    b.putString("direccionD", destination);
                    b.putBoolean("addfavorite", true);
                    edicion.putExtras(b);
                    // The result is set before the database write, so it is already in place when
                    // finish() runs below.
                    setResult(RESULT_OK, edicion);

                    // Updating needs the loaded favorite's id; otherwise a new row is inserted.
                    if (editing && favorite != null) {
                        updateFavorite(favorite.id, text, origin, destination);
                    } else
                        saveFavorite(text, origin, destination);

                } else {
                    showError("Error", "Es necesario seleccionar origen y destino");
                    return;
                }

            // A successful save has no break, so control falls into this case and finish() returns
            // the result set above.
            case R.id.salir_add_recorrido:
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_favorite);
        try {
            // Failures while hiding the action bar are ignored so the screen still opens.
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();
        } catch (Exception e) {

        }


        appState = AppState.getInstance();

        nameInput = findViewById(R.id.name_recorrido);
        originButton = findViewById(R.id.btn_origen_recorrido);
        destinationButton = findViewById(R.id.btn_destino_recorrido);
        saveButton = findViewById(R.id.anadir_recorrido);
        cancelButton = findViewById(R.id.salir_add_recorrido);

        originButton.setOnClickListener(this);
        destinationButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);


        if (getIntent().getExtras() != null) {
            // Without this Serializable extra the form stays empty for a new trip.
            favorite = (FavoritesDatabase.Favorite) getIntent().getExtras().getSerializable("favorito");
            if (favorite != null) {
                nameInput.setText(favorite.name);
                originButton.setText(favorite.originStreet);
                destinationButton.setText(favorite.destinationStreet);
                origin = favorite.originStreet;
                destination = favorite.destinationStreet;
                saveButton.setText("Guardar");
                editing = true;
            }
        }

    }

}
