/*
 * Shows a map the user pans to choose a point, then hands it back through the shared AppState
 * rather than in the result intent. onCreate reads the origen flag, and onMapReady centers the
 * camera on the best known location. Pressing accept takes the camera center. For an origin pick
 * it becomes AppState.lastLocation and useDefault is turned off; otherwise it becomes
 * AppState.origin.
 */
package com.mx.aldador;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mx.aldador.model.AppState;

public class SelectLocationActivity
        extends AppCompatActivity
        implements View.OnClickListener, OnMapReadyCallback {

    private GoogleMap map;
    /**
     * Stays false when no extras arrive, while extras without the origen key give true.
     */
    private boolean fromOrigin;

    private void close(View view){
        finish();
    }

    @Override
    public void onClick(View view) {


        Intent data;
        data = new Intent();
        data.putExtra("result", true);
        data.putExtra("origen ", fromOrigin);

        setResult(RESULT_OK, data);
        // Before onMapReady runs, map is null, so accepting early sets the result but stores no
        // point.
        if (map != null && map.getCameraPosition() != null) {
            LatLng target = map.getCameraPosition().target;
            AppState state = AppState.getInstance();
            if (fromOrigin) {
                state.lastLocation = target;
                state.useDefault = false;
            }else{
                state.origin = target;
            }
        }
        finish();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();
        } catch (Exception e) {

        }

        // setStatusBarColor exists only from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(Color.WHITE);
        }
        setContentView(R.layout.activity_select_location);
        findViewById(R.id.button_select_aceptar).setOnClickListener(this);
        // Closes without setResult, so the caller gets RESULT_CANCELED.
        findViewById(R.id.button).setOnClickListener(v -> close(v));
        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.activity_select_mapa));

        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        try {
            if (getIntent() != null) {
                Bundle b = getIntent().getExtras();
                if (b != null) {

                    fromOrigin = b.getBoolean("origen", true);
                }
            }
        } catch (Exception ie) {

        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            AppState state = AppState.getInstance();
            map = googleMap;

            if (map != null) {
                // Prefer the last selected location, then the origin, then the default one
                LatLng target = new LatLng(21.12497, -101.686105);
                // Example: with no lastLocation but an origin set, the camera opens on origin even
                // when defaultLocation exists, because the later checks overwrite target.
                if (state.defaultLocation != null) {
                    target = state.defaultLocation;
                }

                if (state.lastLocation != null) {
                    target = state.lastLocation;
                } else if (state.origin != null) {
                    target = state.origin;
                }


                // Zoom 15 is used whichever target was chosen.
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(target, 15);

                map.moveCamera(update);
            }
        } catch (Exception e) {
        }
    }
}
