/*
 * A bound Android service that keeps the device awake and polls every 10 seconds. The poll runs up
 * to two checks selected by bits in alertFlags: a GPS staleness check through LocationTracker, and
 * a bus-arrival alert through RemoteFetchTask. A client must start the service with its Messenger
 * under MESSENGER before any replies can go out. Control messages arrive through the bound
 * Messenger at IncomingHandler, where message 3 switches the alert on or off. Replies are message
 * 2 with status texts and message 4 with a unit number. Location fixes are also written into
 * AppState.defaultLocation.
 */
package com.mx.aldador.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.mx.aldador.model.AppState;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateService extends Service implements LocationTracker.LocationCallback, RemoteFetchTask.ResultCallback {
    private TimerTask pollTask;

    private Timer timer;

    /**
     * Pending status texts; sendUpdate sends each one once and then sets it back to null.
     */
    private String response = null;
    private String netResponse;
    private String gpsResponse;

    private boolean busy;

    private int alertFlags;

    private int alertMinutes = 0;

    /**
     * True only until the first sendUpdate after onCreate, which sends it as updtCamiones.
     */
    private boolean firstUpdate;

    int startMode;       // indica el modo cómo arranca el servicio.
    boolean rebindAllowed;    // indica si el cliente rebinding está allowed.
    private int vehicleId = 0;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;

    private LocationTracker locationTracker;

    private long startTime; // Tiempo en el que inicia el servicio.

    /**
     * Static, so the counts carry over between service instances in one process and onCreate does
     * not reset them.
     */
    public static int gpsTimeouts;
    public static int networkErrors;
    public static int pendingRetries;

    /**
     * Returned by onBind; messages clients send through it are handled by IncomingHandler.
     */
    private Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * Created with the service on the main thread, so runnables posted here run there rather than
     * on the Timer's thread.
     */
    private final Handler handler = new Handler();
    private Messenger replyTo; // Sends messages to the activity.
    private AppState state;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        state = AppState.getInstance();

        // Mantiene despierto el servicio mientras esté activo.
        try {
            // If the lock cannot be obtained or acquired, the error is swallowed and the service
            // starts without it.
            powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
            this.wakeLock.acquire();
        } catch (Exception e) {

        }

        timer = new Timer();

        response = null;
        netResponse = null;
        gpsResponse = null;

        vehicleId = 0;
        alertMinutes = 0;       // Minutes for the alert.
        alertFlags = 1;         // Bit 0 indica si sigue el GPS.
        // Bit 1 indica si revisa la red para la alerta.
        locationTracker = new LocationTracker(this);
        // startTimer cancels the timer made above and schedules the poll on a fresh one, first run
        // immediately.
        startTimer();
        startTime = System.currentTimeMillis();
        firstUpdate = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent leaves replyTo as it was, and no replies are sent until a Messenger
        // arrives.
        if (intent != null) {
            replyTo = (Messenger) intent.getExtras().get("MESSENGER");
        }
        return startMode;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return rebindAllowed;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    /**
     * Unlike message 5, which only stops updates, this also calls initLocation on the tracker.
     */
    private void stopTracking() {
        if (locationTracker != null) {
            locationTracker.stopLocationUpdates();
            locationTracker.initLocation();
        }
    }

    @Override
    public void onLocationMessage(int code, String message, Location location) {
        // A null location still forwards the message text. A fix replaces state.defaultLocation
        // and is also saved through AppHelper.
        if (location != null) {
            state.defaultLocation = new LatLng(location.getLatitude(), location.getLongitude());
            AppHelper.saveLastLocation(this, state.defaultLocation);
        }
        gpsResponse = message;
        sendUpdate();
    }

    public void onNetworkRetry() {
        // The bus list's request for the stop and direction the alert was set on.
        int routeId = state.direction == 1 ? state.forwardCode : state.returnCode;
        // Requires state.originStop to be set. The reply comes back through onResult.
        String request = RouteCodec.encodeRouteRequest(state.deviceId, state.stopId, state.direction, new int[]{routeId}, this, (short) 1, state.originStop.location);
        // Runs on the thread pool, so fetches can run in parallel instead of queuing on
        // AsyncTask's serial executor.
        new RemoteFetchTask(this, request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResult(int code, String result) {
        // Read as the bus list reads it: only a reply of type 1 or 2 carries units.
        MessageHeader header = new MessageHeader(code == 0 ? result : null);
        // Re-checking bit 1 drops replies that arrive after the alert was switched off while the
        // request was in flight.
        if ((header.getType() != 1 && header.getType() != 2) || (alertFlags & 2) == 0) {
            return;
        }
        for (EconomicRecord record : header.toRouteInfo().getVehicles()) {
            // The alert fires once, when its unit is within the chosen minutes.
            if (record.unitNumber == vehicleId && record.etaMinutes <= alertMinutes) {
                // Clearing bit 1 stops further network polls before the client is told the unit.
                // For example, with 5 minutes set, a record for the unit showing 3 minutes fires
                // the alert.
                alertFlags &= ~2;
                state.alertEnabled = false;
                sendEconomico(vehicleId);
                break;
            }
        }
    }


    public void createPollTask() {
        pollTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (busy == true) {
                            return;
                        }
                        busy = true;

                        // A stale fix adds a timeout, tells the tracker the signal is lost and
                        // pushes the timeout text to the client.
                        if ((alertFlags & 1) != 0) {
                            if (locationTracker.isLocationStale()) {
                                gpsTimeouts++;
                                gpsResponse = "** GPS - Timeout \n";

                                locationTracker.handleSignalLost();
                                sendUpdate();
                            }
                        }
                        if (((alertFlags) & 2) != 0) {
                            boolean internet = AppHelper.isNetworkConnected(UpdateService.this);
                            // Without connectivity the error text is sent and the shared vehicle
                            // list is emptied in place, so every holder of that list sees it
                            // empty.
                            if (!internet) {
                                netResponse = "** Netw - Sin conexion posible a Internet\n";

                                networkErrors += 1;
                                sendUpdate();
                                state.vehicles.clear();

                            } else {
                                // While the alert is on and the network is up, every poll fires a
                                // new request.
                                onNetworkRetry();
                            }
                        }
                        busy = false;

                    }
                });


            }
        };
    }

    /**
     * Does nothing without a client Messenger or a location. In that case pending texts stay
     * queued for the next call and firstUpdate is not consumed.
     */
    public void sendUpdate() {
        if (replyTo != null && state.defaultLocation != null) {

            Message message = Message.obtain(null, 2, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putBoolean("updtCamiones", firstUpdate);
            firstUpdate = false;
            bundle.putBoolean("stop", false);
            if (response != null) {
                bundle.putString("response", response);
                response = null;
            }
            if (gpsResponse != null) {
                bundle.putString("gpsresponse", gpsResponse);
                gpsResponse = null;
            }
            if (netResponse != null) {
                bundle.putString("netresponse", netResponse);
                netResponse = null;
            }

            message.setData(bundle);
            try {
                replyTo.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so each call builds a new Timer and a new task. The
     * poll then runs immediately and every 10 seconds after.
     */
    public void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        createPollTask();
        timer.schedule(pollTask, 0, 10000);
    }

    @Override
    public void onDestroy() {
        // Releases what onCreate took: location updates, the poll timer and the wake lock, whose
        // release errors are ignored.
        super.onDestroy();
        if (locationTracker != null) {
            locationTracker.stopLocationUpdates();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
        } catch (Exception e) {

        }


    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
                case 3: // Configura la alerta.
                    try {
                        Bundle data = message.getData();
                        boolean alerta = data.getBoolean("alertaConfigurada");
                        state.alertEnabled = alerta;
                        if (alerta) {
                            // Enabling stores the unit and minute threshold, so the next poll
                            // starts network requests. Disabling resets both and tells the client
                            // with unit 0.
                            vehicleId = data.getInt("economico");
                            alertMinutes = data.getInt("minutes");
                            alertFlags |= 2;    // Bit 1 revisa la red.
                        } else {
                            vehicleId = 0;
                            alertMinutes = 0;
                            alertFlags &= ~2;   // Bit 1 no revisa más.
                            sendEconomico(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 5: // Detiene las actualizaciones de ubicación.
                    if (locationTracker != null) {
                        locationTracker.stopLocationUpdates();
                    }
                    break;

                case 6: // Solicita el mejor proveedor de ubicación.

                    if (locationTracker != null) {
                        locationTracker.requestBestProvider();
                    }
                    break;

                case 7: // Detiene el seguimiento.
                    stopTracking();
                    break;

                case 1:
                    try {
                        message.getData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sent as message 4 with the unit number; 0 means the alert was turned off. Like sendUpdate,
     * it needs a client Messenger and a location.
     */
    public void sendEconomico(int economico) {
        if (replyTo != null && state.defaultLocation != null) {
            Message message = Message.obtain(null, 4, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putInt("economico", economico);
            message.setData(bundle);
            try {
                replyTo.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
