/*
 * Start screen. onCreate asks for location permission, registers locationListener for
 * network-provider location updates, and wires four buttons that open MainActivity with a nuevo
 * extra of 0 or 1, or open ConsultaRecorridoActivity. After a denial, onRequestPermissionsResult
 * and startLocationUpdates ask again, bounded by permissionRequested. The back key asks for
 * confirmation while AppState reports an alert enabled, and onDestroy unregisters the listener.
 */
package com.mx.aldador;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.mx.aldador.model.AppState;
import com.mx.aldador.utils.LocationTracker2;

public class SelectUserActivity extends AppCompatActivity implements View.OnClickListener{
    public LocationTracker2 locationListener;
    private AppState tripState;
    private boolean permissionRequested;

    /**
     * Runs only on Android 6 and later, and only when neither coarse nor fine location is granted,
     * so having either one skips the request.
     */
    private void requestLocationPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                requestPermissions(PERMISSIONS, 1);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is used by both permission requests. After a denial, startLocationUpdates
        // is retried once; permissionRequested stops a request loop. An empty result is a request
        // cancelled while another was pending (as onCreate's second one is), not a denial.
        switch (requestCode) {
            case 1:{
                // Only the first result is read, which is coarse location for both requests, since
                // coarse is listed first in each.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                } else if (grantResults.length > 0) {
                    if (!permissionRequested) {
                        permissionRequested = true;
                        startLocationUpdates();
                    } else {
                        return;
                    }
                }
            }
            return;
        }
    }
    private void startLocationUpdates() {
        try {
            // Only coarse location is checked. Without it, this asks again with the same code 1
            // and returns, and onRequestPermissionsResult calls back here once permission is
            // granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            } else {
                try {
                    LocationTracker2 listener = locationListener;
                    LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    // This allows a 2000 ms minimum interval and 0 m minimum distance. The
                    // listener is the locationListener field, so repeated calls keep one
                    // registration, and onDestroy removes it.
                    service.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Si finishes the activity; No has no listener, so it only closes the dialog.
     */
    public void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Tienes una alerta configurada");
        builder.setMessage("Al cerrar la aplicación se perdera la alerta. ¿Deseas continuar?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton("No", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Unregisters the same listener instance that startLocationUpdates passed in.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    @Override
    public void onBackPressed() {
        AppState state = AppState.getInstance();
        // Without an alert, the normal back behaviour closes the activity.
        if(state.alertEnabled) {
            confirmExit();
        }else{
            super.onBackPressed();
        }
    }
    @Override
    public void onClick(View view){
        Intent i = new Intent(this, MainActivity.class);
        // boton_examina and boton_frecuente both start ConsultaRecorridoActivity with a fresh
        // intent that carries no extras; only the first two buttons send nuevo.
        switch ( view.getId()) {
            case R.id.boton_nuevo:
                i.putExtra("nuevo", 0);
                startActivity(i);
                break;
            case R.id.boton_calcula:
                i.putExtra("nuevo", 1);
                startActivity(i);
                break;
            case R.id.boton_examina:
                i.putExtra("nuevo", 2);
                i=new Intent(this,ConsultaRecorridoActivity.class);
                startActivity(i);
                break;
            case R.id.boton_frecuente:
                i=new Intent(this,ConsultaRecorridoActivity.class);
                startActivity(i);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user);
        tripState = AppState.getInstance();
        try {
            requestLocationPermissions();
        }catch(Exception e){
            e.printStackTrace();
        }
        // The listener must exist before startLocationUpdates runs, because that method passes
        // this field to the LocationManager.
        locationListener=new LocationTracker2(this);

        // Runs before the user answers the first request, so without coarse permission it issues a
        // second request at once.
        startLocationUpdates();

        View view = findViewById(R.id.boton_nuevo);
        view.setOnClickListener(this);

        view = findViewById(R.id.boton_calcula);
        view.setOnClickListener(this);

        view = findViewById(R.id.boton_examina);
        view.setOnClickListener(this);

        view = findViewById(R.id.boton_frecuente);
        view.setOnClickListener(this);
    }
}
