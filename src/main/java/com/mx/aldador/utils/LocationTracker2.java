/*
 * Stores each location fix in the shared AppState singleton as its default location. The first fix
 * after locationEnabled is false also stops a MainActivity's loading state. If reading a fix
 * fails, the error is shown as a toast and a fixed coordinate pair is stored instead.
 */
package com.mx.aldador.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.mx.aldador.MainActivity;
import com.mx.aldador.SelectUserActivity;
import com.mx.aldador.model.AppState;

public class LocationTracker2 extends SelectUserActivity implements LocationListener {

    public AppState state;
    public Context context = null;

    public LocationTracker2(MainActivity activity) {
        // The activity is kept as context for toasts and, when it is a MainActivity, for the
        // stopLocationLoading call.
        context = activity;
        state = AppState.getInstance();
    }

    public LocationTracker2(SelectUserActivity activity) {
        context = activity;
        state = AppState.getInstance();
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            state.defaultLocation = new LatLng(location.getLatitude(), location.getLongitude());
            state.defaultLocation.toString();
            // locationEnabled is false only until a fix succeeds, so the stop call happens once
            // per false-to-true change and never for a SelectUserActivity.
            if (!state.locationEnabled && context instanceof MainActivity)
                ((MainActivity)context).stopLocationLoading();
            state.locationEnabled = true;

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            // Storing a coordinate here means defaultLocation is still set after a failed fix,
            // though locationEnabled stays unchanged.
            state.defaultLocation = new LatLng(21.1254976, -101.6867065); // ultimo recurso ;)
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

}
