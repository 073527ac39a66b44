/*
 * Tracks device location through LocationManager providers and a one-shot fused request,
 * forwarding each fix to the Context. That Context must implement the nested LocationCallback, or
 * each report throws ClassCastException. The constructor calls initLocation, which seeds
 * lastLocation from cached fixes and registers all available providers; the first
 * onLocationChanged then swaps those for one low-power provider via requestBestProvider. Incoming
 * fixes are filtered by isBetterLocation and stamped in lastUpdateTime, which isLocationStale
 * compares against staleThresholdMs.
 */
package com.mx.aldador.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Rastrea la ubicacion GPS del dispositivo.
 */

public class LocationTracker implements LocationListener, GpsStatus.Listener
{

    private Context context;
    private Location lastLocation;
    private LocationManager locationManager;
    /**
     * Milliseconds without an update before isLocationStale reports stale; lowered from 47000 to
     * 20000 once handleSignalLost falls back to the network provider.
     */
    private int staleThresholdMs = 47000;
    /**
     * Elapsed-realtime stamp of the last callback or signal-loss handling; it starts at 0, so
     * before the first update isLocationStale is true once the device has been up longer than the
     * threshold.
     */
    private long lastUpdateTime;
    private FusedLocationProviderClient locationClient;
    private com.google.android.gms.location.LocationCallback locationCallback;
    /**
     * Set after initLocation so that the first onLocationChanged triggers requestBestProvider
     * exactly once.
     */
    private boolean needsInitialRefresh;
    private boolean gpsRetryPending = false;

    public LocationTracker(Context context) {
        this.lastLocation = null;
        this.context = context;
        initLocation();
        needsInitialRefresh= true;
    }

    /**
     * Null-safe equality: two nulls match, and null against non-null does not.
     */
    private boolean stringEquals(String s1, String s2) {
        if (s1 == null) return s2 == null;
        return s1.equals(s2);
    }


    private void deliverPreviousLocation(Location previousLocation) {
        if (previousLocation != null) {
            ((LocationCallback) context).onLocationMessage(0, "Ubicación anterior", previousLocation);
        }
    }

    /**
     * Stamps lastUpdateTime so staleness restarts. When a retry is pending it re-registers on the
     * network provider every 10 s; otherwise it only reports the loss with the last fix.
     */
    public void handleSignalLost() {
        boolean wasRetry = gpsRetryPending;
        lastUpdateTime = SystemClock.elapsedRealtime();

        if (wasRetry) {
            try {
                // Reanuda el tracking en red
                locationManager.removeUpdates(LocationTracker.this);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, LocationTracker.this);
            } catch (SecurityException e)
            {
                Toast.makeText(context, "GPS - No hay permiso de App para acceder a tu ubicacion", Toast.LENGTH_SHORT).show();
                ((LocationCallback) context).onLocationMessage(0, "GPS - No hay permiso de App para acceder a tu ubicacion\n", lastLocation);
            }
            finally{
                // Cleared in finally so the flag resets even when permission is denied.
                gpsRetryPending = false;
            }
            staleThresholdMs = 20000;
        }
        else {
            ((LocationCallback) context).onLocationMessage(0,  "** GPS - Has perdido la señal GPS\n", lastLocation);
        }
    }


    /**
     *  Para dejar de escuchar posiciones del GPS
     */
    public void stopLocationUpdates() {
        // Only LocationManager registrations are removed; the fused callback is not touched here,
        // and a SecurityException is swallowed.
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(LocationTracker.this);
            }
        } catch ( SecurityException e) {

        }
    }


    /**
     * Accepts the new fix when it is at least as accurate as the active one, or at most 200 m less
     * accurate from the same provider; the accuracy gap is truncated to int. E.g. with active 10 m
     * gps, new 150 m gps is accepted, 250 m gps or 150 m network is rejected, and 10.7 m gives gap
     * 0 and is accepted.
     */
    protected boolean isBetterLocation(Location newLocation, Location activeLocation) {

        if(activeLocation == null ) //  No existe ubicacion determinada  (es la primera)
            return true;

        final int DELTA = 200;

        int betterPrecision = (int)( newLocation.getAccuracy() - activeLocation.getAccuracy() );
        final boolean lessAccurate = betterPrecision > 0 ; //false cuando mejor precision es <= 0
        final boolean borderlinePrecision = betterPrecision > 0 && betterPrecision <= DELTA ;
        final boolean sameProvider = stringEquals(newLocation.getProvider(), activeLocation.getProvider());
        final boolean moreAccurate =  betterPrecision < 0;

        if(moreAccurate || !lessAccurate || (borderlinePrecision && sameProvider) )
            return true;


        return false;
    }


    public boolean isLocationStale() {
        long nowElapsed = SystemClock.elapsedRealtime();
        return ((nowElapsed - lastUpdateTime) > staleThresholdMs);
    }

    /**
     *  Vuelve a registrar el listener con el mejor proveedor de bajo consumo disponible
     */
    public void requestBestProvider(){

        try {
            if (locationManager == null && context != null){
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }

            if(locationManager != null) {
                // Removes every current registration first so that the listener ends up on one
                // provider only; if no enabled provider matches, nothing stays registered.
                locationManager.removeUpdates(LocationTracker.this);
                Criteria criteria = new Criteria();
                int powerFlag = Criteria.POWER_LOW;
                criteria.setPowerRequirement(powerFlag);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                // true limits the choice to enabled providers; updates then come at most every 30
                // s and 1000 m.
                String bestProviderNow = locationManager.getBestProvider(criteria, true);
                if (bestProviderNow != null) {
                    locationManager.requestLocationUpdates(bestProviderNow, 30000, 1000, LocationTracker.this);
                }
            }
        } catch (Exception ignore){ }
    }



    /**
     * Needs a non-null Context. A SecurityException from any call skips the rest of setup,
     * including the fused request, and is only printed.
     */
    public void initLocation(){

        locationManager = (LocationManager) context.getSystemService(  Context.LOCATION_SERVICE );
        locationClient =  LocationServices.getFusedLocationProviderClient(context);

        try {
            // Cached fixes are compared in GPS, network, passive order, each against the best so
            // far, so the first non-null one is taken and later ones replace it only if
            // isBetterLocation accepts.
            LocationProvider gpsProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
            LocationProvider networkProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
            LocationProvider passiveProvider = locationManager.getProvider(LocationManager.PASSIVE_PROVIDER);

            //Tratamos de utilizar ultimas obtenidas con GPS
            if (gpsProvider != null) {
                Location gpsLocation = locationManager.getLastKnownLocation(gpsProvider.getName());
                if (gpsLocation != null && isBetterLocation(gpsLocation, lastLocation)){
                    lastLocation = gpsLocation;
                }
            }

            //Trataremos usar las mas recientes obtenidas con red tambien
            if (networkProvider != null) {
                Location networkLocation = locationManager.getLastKnownLocation(networkProvider.getName());
                if (networkLocation != null && isBetterLocation(networkLocation, lastLocation)){
                    lastLocation = networkLocation;
                }
            }

            if (passiveProvider != null) {
                Location passiveLocation = locationManager.getLastKnownLocation(passiveProvider.getName());
                if (passiveLocation != null && isBetterLocation(passiveLocation, lastLocation)){
                    lastLocation = passiveLocation;
                }
            }

            // Activaremos tracking con todos
            if(gpsProvider != null )
                locationManager.requestLocationUpdates(gpsProvider.getName(), 10000, 0, this);
            // Each available provider delivers to this listener every 10 s with no distance
            // threshold, until requestBestProvider replaces them.
            if(networkProvider != null)
                locationManager.requestLocationUpdates(networkProvider.getName(), 10000, 0, this);
            if(passiveProvider != null)
                locationManager.requestLocationUpdates(passiveProvider.getName(), 10000, 0, this);

            // Reports the best cached fix right away; only when none exists does it ask the fused
            // client, whose callback reports nothing if that result is null too.
            if(lastLocation != null){
                ((LocationCallback) context).onLocationMessage(0, "Ubicación anterior", lastLocation);
            }else{
                locationClient.getLastLocation().addOnSuccessListener(location -> {
                    deliverPreviousLocation(location);
                });
            }

            // Solicitud de actualizacion
            LocationRequest mLocationRequest = LocationRequest.create();
            // Asks for a single high-accuracy fix; numUpdates 1 limits it to one result.
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(20000);
            mLocationRequest.setNumUpdates(1);

            locationCallback =
                    new com.google.android.gms.location.LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            if (locationResult == null) {
                                return;
                            }
                            // Removes itself on the first result. These fixes go straight to the
                            // Context with reason "google" and never pass isBetterLocation or
                            // update lastLocation or lastUpdateTime.
                            locationClient.removeLocationUpdates(locationCallback);
                            for (Location location : locationResult.getLocations()) {
                                if (location != null) {
                                    ((LocationCallback) context).onLocationMessage(0, "google", location);
                                }
                            }
                        }
                    };
            // Callbacks run on the main looper.
            locationClient.requestLocationUpdates(mLocationRequest, locationCallback, android.os.Looper.getMainLooper());

        } catch (SecurityException e)
        {
            e.printStackTrace();
        }
    }


    /* GPS status callback */

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                boolean gpsStale = (lastLocation == null) || ((SystemClock.elapsedRealtime() - lastUpdateTime) < 3000);
                if ( !gpsStale ) {
                }
                break;
        }
    }

    /* Location callback */
    @Override
    public void onLocationChanged(Location newLocation) {
        // Stamped for every fix, even a rejected one, so a steady stream of worse fixes still
        // keeps isLocationStale false.
        lastUpdateTime = SystemClock.elapsedRealtime();
        // Accepted fixes are reported with "+"; rejected ones re-report the kept fix with "#".
        if (isBetterLocation(newLocation, lastLocation)) {
            lastLocation = newLocation;
            ((LocationCallback) context).onLocationMessage(0,  "+", newLocation);
        }
        else
        {
            ((LocationCallback) context).onLocationMessage(0, "#", lastLocation);
        }
        // Tras la primera ubicacion se cambia una sola vez al mejor proveedor
        if(needsInitialRefresh){
            needsInitialRefresh = false;
            requestBestProvider();
        }

    }


    /**
     * Reports the disable for any provider, passing lastLocation, which may be null.
     */
    @Override
    public void onProviderDisabled(String provider) {
        ((LocationCallback) context).onLocationMessage(0, "GPS - se ha desactivado el GPS\n", lastLocation);
    }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    //region ****************************************************    Recibir la ubicacion
    public interface LocationCallback
    {
        /**
         * Implemented by the Context. what is always 0 from this class, and location may be null
         * on some status messages.
         */
        void onLocationMessage(int what, String reason, Location location);
    }
    //endregion ****************************************************************************
}
