/*
 * Settings screen where three checkboxes update flags in Prefs and the shared AppState, and a
 * reset row asks for confirmation before wiping data. The confirm dialog reports back to this
 * activity's onClick(DialogInterface, int). That method reads dialogAction to pick the wipe, so
 * dialogAction must be set before the dialog is shown. After a wipe, the route chosen by
 * getRouteId is reloaded through AppState.restoreRoute.
 */
package com.mx.aldador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mx.aldador.model.AppState;
import com.mx.aldador.utils.FavoritesDatabase;
import com.mx.aldador.utils.Prefs;
import com.mx.aldador.utils.Route;

import java.util.ArrayList;

public class ConfigActivity extends AppCompatActivity
        implements DialogInterface.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private static final int [] radiusOptions = {25, 50, 100,150, 200, 300,  500, 800};
    private static final int [] intervalOptions = { 15, 20, 30, 40, 50, 60, 70};
    /**
     * Selects the wipe run on confirmation: 0 clears saved routes, 1 resets settings and
     * favorites. The reset row sets it to 1 before opening its dialog.
     */
    public int dialogAction;
    private AppState appState;

    /**
     * Uses the first route's id. If the MainActivity instance has no routes, it falls back to
     * appState.paths, and with no paths loaded either, to the current appState.routeId.
     */
    public int getRouteId() {
        MainActivity active = new MainActivity();
        ArrayList<Route> routes = active.routes;
        if (routes == null || routes.size() <= 0) {
                routes = appState.paths;
        }
        return routes.size() > 0 ? routes.get(0).routeId : appState.routeId;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }



    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {

            // Stored only in Prefs; AppState is not touched.
            case R.id.config_mapa_datos: {
                Prefs.setUserDataMap(this,isChecked);
                break;
            }
            // Updates both the in-memory AppState flag and Prefs.
            case R.id.config_dark_mode: {
                appState.lowDataUsage = isChecked;
                Prefs.setLowDataUsage(this,isChecked);
                break;
            }
            // Only the in-memory showDetails flag changes; this screen writes nothing to Prefs for
            // it.
            case R.id.config_paint_route: {
                appState.showDetails  = isChecked;
                break;
            }
        }

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button, such as Cancelar, just lets the dialog close with no change.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            switch (dialogAction) {
                case 0: {
                    new MainActivity();
                    // Clears stored routes, then reloads the route picked by getRouteId.
                    Prefs.clearRoutes(this);
                    AppState state = AppState.getInstance();
                    state.restoreRoute(this, getRouteId());
                    Toast.makeText(this, "Se ha borrado los Favoritos", Toast.LENGTH_SHORT).show();

                    break;
                }
                case 1: {
                    // Order: settings reset, route reloaded, toast shown, then
                    // FavoritesDatabase.clearFavorites runs.
                    Prefs.resetSettings(this);
                    AppState state = AppState.getInstance();
                    state.restoreRoute(this, getRouteId());

                    Toast.makeText(this, "Se ha borrado la configuracion", Toast.LENGTH_SHORT).show();
                    FavoritesDatabase db = new FavoritesDatabase(this);
                    db.clearFavorites();
                    break;
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_config);
        appState = AppState.getInstance();

        LinearLayout borrarConfiguracion =  (LinearLayout) findViewById(R.id.config_borrar_configuracion);
        borrarConfiguracion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAction = 1;
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setMessage("\u00bfSeguro que quieres borrar toda la configuraci\u00f3n?");
                // Both buttons use the view's context as the listener, which relies on that
                // context being this activity; its onClick then receives which button was pressed.
                builder.setPositiveButton("Si", (DialogInterface.OnClickListener) v.getContext());
                builder.setNegativeButton("Cancelar",  (DialogInterface.OnClickListener) v.getContext());
                builder.create().show();
            }
        });

        CheckBox mapaDatos = (CheckBox) findViewById(R.id.config_mapa_datos);
        // Set before the listener is attached, so loading the stored value does not write it back.
        mapaDatos.setChecked(Prefs.isUserDataMap(this));
        mapaDatos.setOnCheckedChangeListener(this);

        CheckBox lowDataMode = (CheckBox) findViewById(R.id.config_dark_mode);
        // This initial value is replaced at the end of onCreate by appState.lowDataUsage.
        lowDataMode.setChecked(Prefs.isRouteTime(this));
        lowDataMode.setOnCheckedChangeListener(this);

        CheckBox paintRoute = ((CheckBox) findViewById(R.id.config_paint_route));
        // Here the listener is attached first, so if showDetails differs from the layout's initial
        // state, onCheckedChanged runs and writes the same value back to AppState.
        paintRoute.setOnCheckedChangeListener(this);
        paintRoute.setChecked(appState.showDetails);
        // The listener is already attached, so a change here runs onCheckedChanged. That writes
        // lowDataUsage back and calls Prefs.setLowDataUsage.
        lowDataMode.setChecked(appState.lowDataUsage);

    }
}
