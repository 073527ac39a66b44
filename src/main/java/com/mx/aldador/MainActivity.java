/*
 * Hosts the main screen of a bus-tracking app. On creation it checks the location permission and
 * registers network location updates. It binds to and starts UpdateService, handing over a reply
 * Messenger, then loads and sorts the routes and picks a default route and the nearest stop.
 * Screens are fragments swapped into main_activity_content_frame, and currentScreen records which
 * one is showing; the options menu, help dialog, item clicks and replies from the service all
 * branch on it. Location, permission flags, routes, stops and the chosen stop live in the shared
 * AppState singleton, which fragments also read.
 */
package com.mx.aldador;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;

import app.businfo.BusInfoFragment;
import app.businfo.DestinationFragment;
import app.businfo.MainFragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.mx.aldador.model.AppState;
import com.mx.aldador.utils.AppHelper;
import com.mx.aldador.utils.BusStop;
import com.mx.aldador.utils.EconomicRecord;
import com.mx.aldador.utils.LocationTracker2;
import com.mx.aldador.utils.MessageHeader;
import com.mx.aldador.utils.Prefs;
import com.mx.aldador.utils.Route;
import com.mx.aldador.utils.RouteLoader;
import com.mx.aldador.utils.StatusCallback;
import com.mx.aldador.utils.StopQuery;
import com.mx.aldador.utils.UpdateService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as the item-click listener for stop lists: onItemClick treats the clicked position as
 * an index into appState.stops and branches on currentScreen.
 */
public class MainActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, StatusCallback {

    /**
     * Stays null until requestLocation or the code-2 permission result creates it; that null check
     * keeps onResume from registering a second listener.
     */
    private LocationManager locationManager = null;
    /**
     * Built only in the denied branch of the location permission result; requestLocation dismisses
     * it once the permission is later found granted.
     */
    private AlertDialog permissionDialog = null;
    public LocationListener locationListener = null;
    private boolean permissionRequested = false;
    /**
     * A non-null builder means the denial dialog was already built, so onRequestPermissionsResult
     * will not build another; openAppSettings sets it back to null.
     */
    AlertDialog.Builder permissionDialogBuilder = null;
    /**
     * Created lazily by showLocationProgress and dismissed in stopLocationLoading; it stays null
     * until showLocationProgress runs.
     */
    private ProgressDialog gpsProgressDialog;
    private TextView versionText;
    /**
     * Passed to UpdateService in the "MESSENGER" intent extra so the service can post messages
     * that ServiceHandler handles.
     */
    private final Messenger replyMessenger = new Messenger(new ServiceHandler());
    /**
     * Created in onCreate; locationListener, not this object, is the listener registered with the
     * LocationManager.
     */
    public LocationTracker2 gpsListener;
    private View loadingView;

    /**
     * Set in onServiceConnected; until that callback arrives sendToService has no target and
     * returns false.
     */
    private Messenger serviceMessenger; // To send messages to the Service
    boolean serviceBound = false;
    private ServiceConnection serviceConnection; // For establishing/managing connection to Service
    /**
     * True from construction until onDestroy runs.
     */
    public boolean isActive = true;
    /**
     * When true, the next code-4 message from the service skips the approach dialog and resets the
     * flag to false; the dialog's OK button also resets it.
     */
    public  boolean suppressBusAlert = false;
    public ArrayList<Route> routes;
    /**
     * The process-wide AppState instance, fetched in onCreate and shared with the fragments.
     */
    private AppState appState;
    /**
     * idleHandler and idleRunnable are both non-null only while a rating prompt is pending, which
     * scheduleRatingPrompt checks before scheduling another.
     */
    private Handler idleHandler;
    //Runnable para calificacion
    private Runnable idleRunnable;
    /**
     * Holds a menu item id (action_destino, action_info, action_mapa or action_conf) naming the
     * screen in the content frame; it starts at 0, which matches no case in the switches that read
     * it.
     */
    private int currentScreen;
    private int retryCount = 0;
    private boolean firstRun = true;
    /**
     * Maps a permission request code to the string resource of its rationale;
     * requestPermissionsWithRationale fills it.
     */
    private SparseIntArray permissionCodes = new SparseIntArray();
/**
 * The rating bar of the most recently built rating dialog; that dialog's OK listener reads the
 * rating from it.
 */
private RatingBar ratingBar;
    /**
     * Assigned only by loadInitialScreen when the "nuevo" extra is 0; showDestinationScreen builds
     * its own local fragment instead.
     */
    DestinationFragment destinationFragment;
 private  boolean isVisible = true;
/**
 * Saved by onCreateOptionsMenu; onOptionsItemSelected dereferences it, which works because items
 * can only be selected after the menu is inflated.
 */
private Menu menu;
    /**
     * Acts only on true, storing the user-data-map preference as true; false leaves the stored
     * value as it was, and any exception from Prefs is swallowed.
     */
    private void updateLocationPref(boolean locationEnabled) {
        if (locationEnabled) {
            try {
                Prefs.setUserDataMap(MainActivity.this, true);
            } catch (Exception e) {

            }
        }
    }

//verificar estado del servicio
    private boolean isServiceRunning(Class<?> serviceClass) {
        // Compares each running service's class name with the fully qualified name of
        // serviceClass; returns false when no entry matches.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Has the dialog click-listener signature so the GPS dialog's lambda can forward to it; both
     * arguments are ignored.
     */
    private void openLocationSettings(DialogInterface dialog, int id) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Positive button of the mobile-data warning shown before the map: the user accepted data use,
     * so the map screen opens.
     */
    private void confirmMobileData(DialogInterface dialog, int id) {
        openMapScreen();
    }

    /**
     * Clearing the builder lets a later denial build and show a new dialog; the intent opens this
     * package's app-details page, where the location permission can be granted by hand.
     */
    private void openAppSettings(DialogInterface dialog, int id) {
        permissionDialogBuilder = null;
        startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:com.mx.aldador")));
    }

    /**
     * The bar is hidden right away, so the title and transparent background only take effect if it
     * is shown again; Context.getColor exists from M on, so older releases go through
     * Resources.getColor.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.hide();
            actionBar.setDisplayShowTitleEnabled(false);
            // You customize your Action bar here.
            actionBar.setBackgroundDrawable((Build.VERSION.SDK_INT>= Build.VERSION_CODES.M)? new ColorDrawable(this.getColor(R.color.transparent)):new ColorDrawable(this.getResources().getColor(R.color.transparent)));
        }
    }

    /**
     * Runs from onCreate and on each onResume. Without fine location it requests it with code 2,
     * which onRequestPermissionsResult handles; with it granted, it sets the flags and registers
     * network-provider updates.
     */
    private void requestLocation() {
        int result = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (result != PackageManager.PERMISSION_GRANTED) {
            appState.permissionGranted = false;
            ActivityCompat.requestPermissions(this, new String[]
                            {Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
        } else {
            // Sets the same two flags as the granted branch for request code 2 in
            // onRequestPermissionsResult.
            appState.isPaused = true;
            appState.permissionGranted = true;

            // locationEnabled still false means no fix has been recorded yet, so the progress
            // dialog gets built.
            if (!appState.locationEnabled) {
                showLocationProgress();
            }

            // permissionDialog is only assigned after a denied permission result.
            try {
                if (permissionDialog != null && permissionDialog.isShowing()) {permissionDialog.dismiss(); }
            }catch(Exception e) {
                e.printStackTrace();
            }

            try {
                // Registration happens once per activity instance; stopLocationLoading unregisters
                // the listener but leaves locationManager non-null, so later resumes do not
                // register again.
                if (locationManager == null) {
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    locationListener = new LocationTracker2(MainActivity.this);
                    // Network provider, at most one update every 2000 ms, with a minimum distance
                    // of 0 m so that any movement qualifies.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0.0f, locationListener);
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns whether location services are on, and the caller hands the result to
     * updateLocationPref. When they are off it shows a non-cancelable dialog that links to the
     * settings, then tries to seed appState.defaultLocation from cached fixes.
     */
    public boolean checkLocationAvailable() {
        if (!AppHelper.isLocationEnabled(this)) {
            try {
                AlertDialog.Builder locationDialog = new AlertDialog.Builder(MainActivity.this);
                locationDialog.setMessage("Es necesario que actives el GPS");
                locationDialog.setCancelable(false);
                locationDialog.setPositiveButton("Ir a Configuraci\u00f3n",(dialog, id) -> openLocationSettings(dialog, id)
                );

                AlertDialog gpsDialog = locationDialog.create();
                gpsDialog.show();
            }catch(Exception e) {}
            try {
                LocationManager mLocationManager = (LocationManager)getApplicationContext()
                        .getSystemService(Context.LOCATION_SERVICE);
                // Passing true limits the list to providers that are currently enabled.
                List<String> providers = mLocationManager.getProviders(true);
                Location lastLocation = null;
                // Before M, permissions are granted at install time, so the runtime checks apply
                // only from M on, and both fine and coarse must be granted.
                if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
                        || (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    for (String provider : providers) {
                        Location location = mLocationManager.getLastKnownLocation(provider);
                        if (location == null) {

                            continue;
                        }
                        // getAccuracy is a radius in metres, so smaller means more precise; a 20 m
                        // fix replaces a 150 m one, and the first non-null fix is always taken.
                        if (lastLocation == null || location.getAccuracy() < lastLocation.getAccuracy()) {
                            lastLocation = location;
                        }
                    }

                    if (lastLocation != null) {
                        appState.defaultLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    } else {
                        // Used when no provider has a cached fix; if AppHelper also returns null,
                        // defaultLocation keeps its previous value.
                        LatLng lastKnown = AppHelper.getLastLocation(this);
                        if (lastKnown != null) {
                            appState.defaultLocation = lastKnown;
                        }
                    }
                }
            } catch(Exception e) {
            }
            return false;
        }
        return true;
    }

    /**
     * Hides the loading view once locationEnabled is true, then reverse-geocodes
     * appState.defaultLocation into routeName. The Geocoder call is synchronous, so it blocks the
     * calling thread until it returns.
     */
    public void updateAddress() {
        if (null != loadingView && loadingView.getVisibility() == View.VISIBLE) {
            if (appState.locationEnabled) {
                loadingView.setVisibility(View.INVISIBLE);
            }
        }

        Geocoder geo = new Geocoder(this, Locale.getDefault());

        try {
            // Asks for at most one result; an empty list makes get(0) throw, and so does a null
            // defaultLocation, and both fall into the catch, which stores "Sin Ubicación".
            List<Address> addresses = geo.getFromLocation(appState.defaultLocation.latitude, appState.defaultLocation.longitude, 1);
            Address bestGuess = addresses.get(0);
            appState.routeName = bestGuess.getAddressLine(0);
        }
        catch (Exception e) {
            e.printStackTrace();
            appState.routeName = "Sin Ubicaci\u00f3n";
        }
    }

    /**
     * Informational only: the dialog's single button has no listener and just closes it.
     */
    public void checkUnitsAvailable() {
        // The dialog appears only when isServiceTime returns false.
        if (!AppHelper.isServiceTime()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage("Por el momento no hay unidades  disponibles");
            alertBuilder.setPositiveButton("Aceptar", null);
            AlertDialog dialog = alertBuilder.create();
            dialog.show();
        }
    }

    /**
     * Dismisses the progress dialog, hides the loading view, waits 250 ms, unregisters
     * locationListener and refreshes the address, all in one try block. An exception at any step,
     * such as gpsProgressDialog still being null, skips every later step, including removeUpdates
     * and updateAddress.
     */
    public void stopLocationLoading() {
        try {
            Log.wtf("ooooooo","limpia");
            gpsProgressDialog.dismiss();
            findViewById(R.id.loading_gps).setVisibility(View.INVISIBLE);
            try {
                // Blocks whatever thread called this for 250 ms before updates are removed.
                Thread.sleep(250);
            } catch(InterruptedException ie) {ie.printStackTrace();}
            locationManager.removeUpdates(locationListener);
            // Now update the address display fields with the gps location
            updateAddress();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the dialog once and reuses it on later calls; this method does not call show.
     */
    public void showLocationProgress() {
        if (null == gpsProgressDialog) {
            gpsProgressDialog = new ProgressDialog(MainActivity.this);
            gpsProgressDialog.setIndeterminate(true);
            gpsProgressDialog.setMessage("Obteniendo ubicaci\u00f3n");
            gpsProgressDialog.setCancelable(false);
        }
    }

    // Load the initial screen, then show the destination screen
    public void loadInitialScreen() {

        // A zero-delay TimerTask runs on the Timer's own thread, so it posts the real work to the
        // main looper, where fragment transactions and view changes have to happen.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent myIntent = getIntent();
                        // The "nuevo" extra picks the first screen: missing or 0 creates only
                        // destinationFragment, 1 opens BusInfoFragment, and any other value opens
                        // bus info on low-data mode with network type 0 and the map otherwise.
                        int intentCall = myIntent.getIntExtra("nuevo", 0);
                        if (intentCall == 0) {
                            destinationFragment = new DestinationFragment();
                            currentScreen = R.id.action_destino;

                        } else {
                            // Verifica si esta activada la opcion de poco uso de datos
                            appState.lowDataUsage = Prefs.isLowDataUsage(MainActivity.this);
                            // Network type 0 is the same value that makes the map menu item ask
                            // for confirmation before using data.
                            if (intentCall == 1 || (true == appState.lowDataUsage && AppHelper.getNetworkType(MainActivity.this) == 0)) {
                                currentScreen = R.id.action_info;
                                BusInfoFragment busInfoFragment = new BusInfoFragment();
                                FragmentManager fmgr = getSupportFragmentManager();
                                if (null != fmgr) {
                                    fmgr.beginTransaction()
                                            .replace(R.id.main_activity_content_frame, busInfoFragment)
                                            .addToBackStack(null)
                                            .commit();
                                }
                            } else {
                                openMapScreen();
                            }
                        }

                        try {
                            // Sleeps 500 ms on the main thread; afterwards showDestinationScreen
                            // replaces whatever the branch above put in the frame, leaving that
                            // fragment beneath it on the back stack.
                            Thread.sleep(500);
                            loadingView = findViewById(R.id.loading_gps);
                            loadingView.setVisibility(View.VISIBLE);
                            showDestinationScreen();

                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                mainHandler.post(myRunnable);
            }
        };

        Timer timer = new Timer();
        long delay = 0;
        timer.schedule(timerTask, delay);
    }

    // Se establece un tiempo (un minuto) para desplegar el dialogo de calificacion de la aplicacion
    public void scheduleRatingPrompt() {
        // Repeated calls while a prompt is pending are ignored; once the runnable fires it clears
        // both fields, so the next call schedules again.
        if (null == idleHandler || null == idleRunnable) {
            // The no-argument Handler uses the looper of the calling thread, so the prompt runs on
            // that thread.
            idleHandler = new Handler();
            idleRunnable = new Runnable() {
                public void run() {
                    showRatingDialog();
                    // Destroy the idleHandler and idle runnable after 1 minute
                    idleHandler.removeCallbacks(idleRunnable);
                    idleHandler = null;
                    idleRunnable = null;
                }
            };
            idleHandler.postDelayed(idleRunnable, 60000);
        }
    }

    /**
     * The button only dismisses the dialog; any exception from dismiss is printed and ignored.
     */
    public void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Internet");
        builder.setMessage("Sin conexi\u00f3n a internet");
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog noInternetDialog = builder.create();
        noInternetDialog.show();
    }

    // A trip can open once the location permission is granted and a first fix has arrived.
    public boolean isReady() {
        // Both flags live in AppState, so fragments and other classes that write them change this
        // result too.
        return appState.permissionGranted && appState.locationEnabled;
    }

    /**
     * Shown when isReady is false; the button has no listener and only closes the dialog.
     */
    public void showNotReady() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ubicaci\u00f3n");
        builder.setMessage("A\u00fan no se obtiene tu ubicaci\u00f3n, intenta de nuevo en unos momentos");
        builder.setPositiveButton("Aceptar", null);
        AlertDialog notReadyDialog = builder.create();
        notReadyDialog.show();
    }

    /**
     * Colours keywords in the help texts, shows the help section that matches currentScreen, and
     * shows the dialog. Touching outside only cancels it, while the close button also stores that
     * help should no longer be displayed.
     */
    public void showHelpDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x30366D));
        }
        dialog.setContentView(R.layout.help_dialog_info);
        dialog.setCanceledOnTouchOutside(true);

        TextView txtColorVerdeGris = (TextView) dialog.findViewById(R.id.txtColorVerdeGris);
        TextView txtColorNaranja = (TextView) dialog.findViewById(R.id.txtColorNaranja);
        TextView txtLineaVerde = (TextView) dialog.findViewById(R.id.txtLineaVerde);
        TextView txtLineaRojaAzul = (TextView) dialog.findViewById(R.id.txtLineaRojaAzul);
        TextView txtPunteado = (TextView) dialog.findViewById(R.id.txtPunteado);

        // Each replace matches a literal, case-sensitive phrase; when the layout text lacks it,
        // the text goes through Html.fromHtml unchanged apart from HTML parsing.
        String msg = txtColorVerdeGris.getText().toString();
        msg = msg.replace("color verde", "<font color=#008000>color verde</font>");
        msg = msg.replace("color gris", "<font color=#808080>color gris</font>");
        txtColorVerdeGris.setText(Html.fromHtml(msg));
        msg = txtColorNaranja.getText().toString();
        msg = msg.replace("color naranja", "<font color=#ff8000>color naranja</font>");
        txtColorNaranja.setText(Html.fromHtml(msg));
        msg = txtLineaVerde.getText().toString();

        msg = msg.replace("L\u00ednea verde", "<font color=#008000>L\u00ednea verde</font>");
        txtLineaVerde.setText(Html.fromHtml(msg));
        msg = txtLineaRojaAzul.getText().toString();
        msg = msg.replace("rojo", "<font color=#ff0000>rojo</font>");
        msg = msg.replace("azul", "<font color=#0000FF>azul</font>");
        txtLineaRojaAzul.setText(Html.fromHtml(msg));
        msg = txtPunteado.getText().toString();
        msg = msg.replace("Negro/Punteado", "<strong>Negro/Punteado</strong>");
        txtPunteado.setText(Html.fromHtml(msg));

        View v;
        // The configuration screen shares the destination section; a currentScreen value matching
        // none of these cases, such as 0, leaves every section hidden.
        switch (currentScreen) {
            case R.id.action_conf:
            case R.id.action_destino:
                v = dialog.findViewById(R.id.layout_help_destino);
                v.setVisibility(View.VISIBLE);
                break;
            case R.id.action_info:
                v = dialog.findViewById(R.id.layout_help_info);
                v.setVisibility(View.VISIBLE);
                break;
            case R.id.action_mapa:
                v = dialog.findViewById(R.id.layout_help_mapa);
                v.setVisibility(View.VISIBLE);
                break;
        }



        ImageButton btnOK = (ImageButton) dialog.findViewById(R.id.btn_close_help);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch runs only for btn_close_help; this is the only place in the class
                // that turns the help flag off.
                int id = v.getId();
                switch (id) {
                    case R.id.btn_close_help:
                        Prefs.setDisplayHelp(getBaseContext(), false);
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.show();
    }

    public void onLocationUpdated(final LatLng newLocation) {
    }

    @Override
    public void onBackPressed() {
        // Each screen change adds a back-stack entry; with more than one entry the top is popped,
        // otherwise the activity finishes rather than leaving an empty frame.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Searches appState.paths for routeId and formats the first match. %.20s cuts shortName to 20
     * characters, direction 1 appends Poniente-Oriente and 2 appends Oriente-Poniente; for example
     * "L1" with direction 2 gives "L1 Oriente-Poniente". When no route matches it returns "".
     */
    public String getRouteName(int routeId, int direction) {
        String strName = "";
        for (Route path: appState.paths) {
            if (path.routeId == routeId) {
                if (direction == 1) {
                    strName = String.format("%.20s Poniente-Oriente", path.shortName);
                } else if(direction == 2) {
                    strName = String.format("%.20s Oriente-Poniente", path.shortName);
                } else {
                    strName = String.format("%.20s", path.shortName);
                }
                break;
            }
        }
        return strName;
    }

    /**
     * Returns the longName of the first route whose routeId matches, or "" when none does.
     */
    public String getRouteDescription(int routeId) {
        String strName = "";
        for (Route path: appState.paths) {
            if (path.routeId == routeId) {
                strName = path.longName;
                break;
            }
        }
        return strName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status bar colouring needs LOLLIPOP; older releases keep the theme default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(Color.rgb(108,214,206));
        }

        setContentView(R.layout.activity_main);

        // Setup order: location permission and updates, then the initial screen, the service
        // binding, the route and stop defaults, and finally the availability and location checks.
        appState = AppState.getInstance();
        // Preset to true, then overwritten by requestLocation on the next line with the real check
        // result, false when fine location is missing.
        appState.permissionGranted = true;
        // Stores this activity in the shared state so that code holding AppState can reach it.
        appState.activity = this;
        gpsListener = new LocationTracker2(MainActivity.this);

        requestLocation();
        loadInitialScreen();

        versionText = (TextView) findViewById(R.id.versionNametxt);
        try {
            String versionName = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText("V " + versionName);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        setupActionBar();

        // setting up Service
        serviceConnection = new ServiceConnection() {

            @Override public void onServiceConnected(ComponentName className, IBinder service) {
                serviceBound = true;
                serviceMessenger = new Messenger(service);
            }

            @Override public void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };

        Intent serviceIntent = new Intent(MainActivity.this, UpdateService.class);
        serviceIntent.putExtra("MESSENGER", replyMessenger);
        // BIND_AUTO_CREATE creates the service if needed, and the startService call after it keeps
        // the service started on its own, so unbinding alone does not stop it.
        MainActivity.this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        MainActivity.this.startService(serviceIntent);

        // ANDROID_ID serves as the device identifier, which is later passed to the feedback form.
        AppState.getInstance().deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        appState.direction = 1;
        // Direction was set to 1 on the line above, and routes are loaded with the same 1.
        appState.paths = RouteLoader.loadRoutes(this, 1);
        appState.lowDataUsage = Prefs.isLowDataUsage(this);
        if (null != appState.paths && appState.paths.size() > 0) {
            // Sorts one-character names first and alphabetically, then names starting with "L",
            // then the rest, breaking ties with String.compareTo. For example ["L3","B","10","L1"]
            // becomes ["B","L1","L3","10"]. A null shortName compares equal to everything.
            Collections.sort(appState.paths, new Comparator<Route>() {
                @Override
                public int compare(Route r1, Route r2) {
                    if (null == r1.shortName || null == r2.shortName) {
                        return 0;
                    } else {
                        if (r1.shortName.length() <= 1) {
                            return r2.shortName.length() <= 1 ? r1.shortName.compareTo(r2.shortName) : -1;
                        } else if (r2.shortName.length() <= 1) {
                            return 1;
                        } else {
                            boolean r1StartsWithL = r1.shortName.startsWith("L");
                            boolean r2StartsWithL = r2.shortName.startsWith("L");
                            if (r1StartsWithL) {
                                if (!r2StartsWithL) {
                                    return -1;
                                }
                            } else {
                                if (r2StartsWithL) {
                                    return 1;
                                }
                            }
                            return r1.shortName.compareTo(r2.shortName);
                        }
                    }
                }
            });
        }
        // After sorting, the first route becomes the default route and supplies the direction
        // codes.
        appState.routeId = appState.paths.get(0).routeId;
        // Both codes are stored so that later direction changes can pick the return code instead.
        appState.forwardCode = appState.paths.get(0).forwardCode;
        appState.returnCode = appState.paths.get(0).returnCode;
        // direction was set to 1 above, so forwardCode is used here unless the route has useRouteId set,
        // in which case routeId is used.
        int defaultRouteId = (appState.paths.get(0).useRouteId == true?appState.routeId:((appState.direction == 1)?appState.forwardCode:appState.returnCode));
        // Loads the stops for the chosen route id in direction 1 into the shared state that
        // onItemClick indexes.
        appState.stops = StopQuery.getStopsByRoute(this, defaultRouteId, appState.direction);
        try {
            // If stops is empty or no index is found, the IndexOutOfBoundsException leaves stopId
            // and originStop unchanged.
            int nearestStopIndex = StopQuery.findNearestStopIndex(appState.stops,appState.getLocation());
            // The nearest stop becomes both the selected stopId and the originStop.
            BusStop st = appState.stops.get(nearestStopIndex);
            appState.stopId = st.id;
            appState.originStop = st;
        } catch(IndexOutOfBoundsException ie) {
            ie.printStackTrace();
        }
        // Runs after the screen setup, so the no-units dialog can appear over the loading screen.
        checkUnitsAvailable();
        // Shows the GPS dialog when location services are off and otherwise records the
        // user-data-map preference as true.
        updateLocationPref(checkLocationAvailable());
        try {
           // Forces automatic user-data-map off and clears lowDataUsage, overriding the value read
           // from Prefs a few lines above.
           Prefs.setAutoUserDataMap(this, false);
            appState.lowDataUsage=false;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nuevo, menu);
        // Kept so onOptionsItemSelected can find items and swap their icons by position.
        this.menu = menu;
        return true;
    }

    @Override
    public void onDestroy() {
        // The service is stopped and unbound only when isServiceRunning finds it, and
        // serviceMessenger is cleared in that same branch.
        super.onDestroy();
        // Stop and unbind the service if it is running
        if (serviceConnection != null) {
            if (isServiceRunning(UpdateService.class)) {
                Intent serviceIntent = new Intent(this, UpdateService.class);
                stopService(serviceIntent);
                unbindService(serviceConnection);
                serviceMessenger = null;
            }
        }
        isActive = false;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        FragmentManager fmgr = getSupportFragmentManager();
        switch(currentScreen) {
            case R.id.action_mapa:
                try {
                    BusStop stop = appState.stops.get(position);
                    // stationLabel is static on MainFragment, so it is reached here without
                    // looking up the fragment instance.
                    MainFragment.stationLabel.setText(stop.name);
                    appState.stopId = stop.id;
                    appState.label = stop.name;
                    appState.originStop = stop;
                    MainFragment mainFragment = (MainFragment)fmgr.findFragmentById(R.id.main_activity_content_frame);
                    if (null != mainFragment) {
                        mainFragment.reloadRoutes(stop, AppState.getInstance().direction);
                    }
                    // stopSpinner is also static, and the null check skips it when no bus-info
                    // spinner exists.
                    if(BusInfoFragment.stopSpinner!=null){
                    BusInfoFragment.stopSpinner.setSelection(position);}
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;

            case R.id.action_info:
                try {
                    BusStop stop = appState.stops.get(position);
                    appState.stopId = stop.id;
                    appState.label = stop.name;
                    appState.originStop = stop;
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is matched by object identity against the saved menu, and it opens
        // ConfigActivity whatever the current screen is.
        MenuItem menuSettings = menu.findItem(R.id.action_conf);
        FragmentManager fmgr = this.getSupportFragmentManager();

            if (menuSettings == item) {
            Intent intentConfig = new Intent(MainActivity.this, ConfigActivity.class);
            startActivity(intentConfig);
            Log.d("Listener", "click action_conf");
        } else {
            // Choosing the item for the screen already showing does nothing.
            if (currentScreen != item.getItemId()) {

                switch (item.getItemId()) {
                    case R.id.action_destino:
                        // getItem indexes 0 to 2 are positions in menu_nuevo, so reordering that
                        // menu changes which icons these calls swap.
                        menu.getItem(1).setIcon(R.drawable.ic_action_mapa);
                        menu.getItem(0).setIcon(R.drawable.ic_action_home);
                        menu.getItem(2).setIcon(R.drawable.ic_action_info_selected);


                        showDestinationScreen();
                        break;
                    case R.id.action_more_info:
                        showVersionDialog();
                        break;
                    case R.id.action_mapa:
                        // Network type 0 makes the map ask for confirmation first, and only "Si"
                        // opens it through confirmMobileData; any other type opens the map
                        // directly.
                        if (AppHelper.getNetworkType(this) == 0) {
                            try {
                                AlertDialog.Builder mapDialog = new AlertDialog.Builder(this);
                                mapDialog.setTitle("Advertencia");
                                mapDialog.setMessage("Estas a punto de usar el mapa con uso de datos. \u00bfDeseas continuar?");
                                mapDialog.setPositiveButton("Si", (dialog, id) -> confirmMobileData(dialog, id));
                                mapDialog.setNegativeButton("No", null);
                                AlertDialog mapDialogCreate = mapDialog.create();
                                mapDialogCreate.show();
                            } catch (Exception e) {}
                            break;
                        } else {
                            openMapScreen();
                        }
                        break;
                    case R.id.action_conf:
                        currentScreen = R.id.action_conf;
                        Intent intentConfig = new Intent(MainActivity.this, ConfigActivity.class);
                        startActivity(intentConfig);
                        break;

                    case R.id.action_calif:
                        // Opens a feedback web form in the browser, passing appState.deviceId as
                        // the device query parameter.
                        String url = "http://feedback.example/feedbackForm/index.php?device="+appState.deviceId;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivityForResult(i, 0);
                        break;
                    case R.id.action_info:
                        // Set before the transaction so that service updates arriving next are
                        // routed to the bus-info handling.
                        currentScreen = R.id.action_info;

                        BusInfoFragment busInfoFragment = new BusInfoFragment();
                        FragmentManager fmgr2 = getSupportFragmentManager();
                        if (null != fmgr2) {
                            fmgr2.beginTransaction()
                                    .replace(R.id.main_activity_content_frame, busInfoFragment)
                                    .addToBackStack(null)
                                    .commit();
                        }

                        item.setIcon(R.drawable.ic_action_home_selected);
                        menu.getItem(1).setIcon(R.drawable.ic_action_mapa);
                        menu.getItem(2).setIcon(R.drawable.ic_action_info);
                        break;
                    case R.id.action_help:
                        showHelpDialog();
                        break;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with markForeground in onResume, so the application object can tell whether this
        // screen is in the foreground.
        MyAplication.markBackground();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 1 sets isRouting, code 2 handles fine location, and code 10 from openMapScreen
        // matches no case here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        System.out.print("requestCode: ");
        System.out.println(requestCode);

        switch (requestCode) {
            case 1:
                if (1 == requestCode) {
                    // An empty grantResults array means the request was cancelled, which counts as
                    // denied.
                    if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        appState.isRouting = true;
                    } else {
                        appState.isRouting = false;
                    }
                }
                break;

            //location permission result
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    appState.isPaused = true;
                    appState.permissionGranted = true;
                    // Same one-time registration as in requestLocation, using the same provider,
                    // interval and distance.
                    if (locationManager == null) {
                        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        locationListener = new LocationTracker2(MainActivity.this);
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0.0f, locationListener);
                    }
                    // On M and later this toasts and sends message code 7 to the service.
                    onPermissionGranted(requestCode);
                } else {
                    // A denial leaves permissionGranted unchanged; it is the flag that
                    // requestLocation set to false before making the request.
                    appState.isPaused = false;
                    // The dialog appears only when no builder exists yet, so repeated denials do
                    // not stack dialogs until openAppSettings clears it.
                    if (permissionDialogBuilder == null) {
                        permissionDialogBuilder = new AlertDialog.Builder(this);
                        permissionDialogBuilder.setMessage("Es necesario activar el permiso de ubicaci\u00f3n para usar la aplicaci\u00f3n");
                        permissionDialogBuilder.setCancelable(false);
                        permissionDialogBuilder.setPositiveButton("Ir a Configuraci\u00f3n", (dialog, id) -> openAppSettings(dialog, id));

                        permissionDialog = permissionDialogBuilder.create();
                        permissionDialog.show();
                    }
                }
                break;
        }
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Re-checks the permission on every resume, for example after returning from the app
        // settings page.
        requestLocation();
        super.onResume();
        MyAplication.markForeground();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Sends code 6 to the service on start and code 5 on stop; the send result is not used,
        // and it is false whenever no connection exists yet.
        Bundle data = new Bundle();
        int handlerCode = 6;
        boolean status = sendToService(handlerCode, data);
        // Repeats the location-services check each time the activity becomes visible.
        updateLocationPref(checkLocationAvailable());
    }

    @Override
    public void onStop() {
        super.onStop();

        Bundle data = new Bundle();
        int handlerCode = 5;
        boolean status = sendToService(handlerCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void openMapScreen() {
        // When either coarse or fine location is missing, requests both with code 10 through the
        // rationale helper. It still replaces the frame with a new MainFragment right away,
        // without waiting for the answer.
        String[] PERMISSION = { android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION};

        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionsWithRationale(PERMISSION, R.string.msg, 10);
        }

        int networkType = AppHelper.getNetworkType(this);
        MainFragment mainFragment = new MainFragment();
        FragmentManager fmgr = this.getSupportFragmentManager();
        if (null != fmgr) {
            fmgr.beginTransaction()
                    .replace(R.id.main_activity_content_frame, mainFragment)
                    .addToBackStack(null)
                    .commit();
        }
        // Set after the commit is queued; the transaction itself runs later on the main thread.
        currentScreen = R.id.action_mapa;
    }

    /**
     * Replaces the frame with a new DestinationFragment, marks it as current, and refreshes
     * routeName through updateAddress; any exception is printed and swallowed.
     */
    public void showDestinationScreen() {
        try {
            DestinationFragment destinationFragment = new DestinationFragment();
            currentScreen = R.id.action_destino;

            FragmentManager fmgr = getSupportFragmentManager();
            if (null != fmgr) {
                fmgr.beginTransaction()
                        .replace(R.id.main_activity_content_frame, destinationFragment)
                        .addToBackStack(null)
                        .commit();
            }
            updateAddress();
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a fixed version text; it does not read the versionName that onCreate displays.
     */
    public void showVersionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Versi\u00f3n de Aldador ");
        builder.setMessage("Versi\u00f3n: 1.27");
        builder.setPositiveButton("Aceptar", null);
        AlertDialog versionDialog = builder.create();
        versionDialog.show();
    }

    /**
     * Picks the message from economico: 0 gives the generic message that your bus is approaching,
     * a positive number names that bus, and a negative value such as -1 keeps the message that the
     * bus has left the route.
     */
    public void showBusApproaching(int economico) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = "El camion ha salido de la ruta";
        if (0 == economico) {
            message = "Se aproxima tu camion";
        } else if (economico >= 0) {
            message = "Se aproxima el camion: " + economico;
        }

        builder.setMessage(message);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Confirming clears the suppression flag and schedules the rating prompt.
                suppressBusAlert = false;
                scheduleRatingPrompt();
            }
        });

        AlertDialog approachDialog = builder.create();
        approachDialog.show();
    }

    /**
     * Works like openMapScreen but without the permission check, and it passes routeId to the new
     * fragment as the tracked bus. The call on that fragment runs before the queued transaction
     * attaches it.
     */
    public void showMapFragment(int routeId) {
        int networkType = AppHelper.getNetworkType(this);
        MainFragment mainFragment = new MainFragment();
        FragmentManager fmgr = this.getSupportFragmentManager();
        if (null != fmgr) {
            fmgr.beginTransaction()
                    .replace(R.id.main_activity_content_frame, mainFragment)
                    .addToBackStack(null)
                    .commit();
            mainFragment.setTrackedBusId(routeId);
            // retries is reset only when a fragment manager was available.
            appState.retries = 1;
        }
        currentScreen = R.id.action_mapa;
    }

    /**
     * Ratings are stored as a short in tenths: a saved 35 shows 3.5 stars, and on OK a rating of
     * 4.5 is saved as 45. The initial 2.5 is only a placeholder until the saved value is applied.
     */
    public void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setNegativeButton("Cancelar", null);
        View customLayout = getLayoutInflater().inflate(R.layout.modal_retro, null);
        ratingBar = (RatingBar)customLayout.findViewById(R.id.ratingBar);
        ratingBar.setRating(2.5f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From M on, the progress drawable's three layers (empty, half, filled) are tinted
            // separately; older releases tint the whole drawable with one colour.
            LayerDrawable stars = (LayerDrawable)ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(Color.rgb(255,191, 0), PorterDuff.Mode.SRC_ATOP); // for filled stars
            stars.getDrawable(1).setColorFilter(Color.rgb(255,191, 0), PorterDuff.Mode.SRC_ATOP); // for half filled stars
            stars.getDrawable(0).setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP); // for empty stars
        } else {
            Drawable stars = ratingBar.getProgressDrawable();
            DrawableCompat.setTint(stars, Color.rgb(255,191, 0));
        }
        ratingBar.setRating((float) (AppHelper.getSavedRating(this)/10.0));
        builder.setTitle("Eval\u00faa nuestro Servicio");

        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Toast.makeText(MainActivity.this, "Gracias por tu calificacion",
                        Toast.LENGTH_SHORT).show();
                AppHelper.saveRating(MainActivity.this, (short)(int)(ratingBar.getRating()*10.0));
            }
        });

        builder.setView(customLayout);
        builder.create().show();
    }

    /**
     * Writes getRouteName(heading, subType) into each record's routeCode, using heading as the
     * route id and subType as the direction. count runs alongside the loop, so get(count) is the
     * same element as eco.
     */
    public void fillRouteNames(ArrayList<EconomicRecord> economicosList) {
        int count = 0;
        for (EconomicRecord eco: economicosList) {
            economicosList.get(count).routeCode = getRouteName(eco.heading, eco.subType);
            count++;
        }
    }

    public void fillRouteDescriptions(ArrayList<EconomicRecord> economicosList) {
        int count = 0;
        for (EconomicRecord eco: economicosList) {
            // Stores the description in the same routeCode field that fillRouteNames uses, so
            // whichever runs last wins.
            economicosList.get(count).routeCode = getRouteDescription(eco.heading);
            count++;
        }
    }

    //if either network switch is ON then return success
    public boolean isNetworkAvailable() {
        // The checks are in a try block, so any exception along the way ends in the final return
        // false.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi   = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            NetworkInfo mMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (mWifi.getState() == NetworkInfo.State.CONNECTED) {
                // connected to wifi
                return true;
            } else if (mMobile.getState() == NetworkInfo.State.CONNECTED) {
                // connected to the mobile provider's data plan
                return true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * From M on it toasts and sends message code 7 to the service; below M it does nothing, and
     * requestCode is not read.
     */
    public void onPermissionGranted(int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Toast.makeText(this, "Permiso habilitado", Toast.LENGTH_LONG).show();
            Bundle data = new Bundle();
            try {
                boolean status2 = sendToService(7, data);
            }catch (Exception e){
                e.printStackTrace();
            }


        }
    }

    /**
     * checkSelfPermission returns 0 when granted and -1 when denied, so the sum is 0 only when
     * every permission is granted; two permissions with one denied sum to -1. If any permission
     * wants a rationale, an indefinite Snackbar asks first and requests on tap. Otherwise it
     * requests at once, and when all are granted it calls onPermissionGranted.
     */
    public void requestPermissionsWithRationale(String[] permissions, int resId,
                                                int reqCode)
    {
        // Records which rationale string goes with this request code.
        if (this.permissionCodes != null) {
            this.permissionCodes.put(reqCode, resId); // The permission ressouceID will be send as reques code(REQ_CODE)
            int permissionCheck = 0;
            boolean shouldShowRationale = false;
            for (String permission: permissions) {
                permissionCheck += androidx.core.content.ContextCompat.checkSelfPermission(this, permission); //verifica cada uno de los permiso delsarrollador
                shouldShowRationale = shouldShowRationale ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permission); //verifica si fue la primera vez o se nego el permiso
            }
            if (permissionCheck != 0) {
                if (shouldShowRationale) {
                    Snackbar.make(findViewById(android.R.id.content), resId, Snackbar.LENGTH_INDEFINITE)
                            .setAction("HABILITAR ", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityCompat.requestPermissions(MainActivity.this, permissions, reqCode);
                                }
                            }).show();
                } else {
                    ActivityCompat.requestPermissions(this, permissions, reqCode); //first time request or user denied permission for first time and never ask again clicked
                }
            } else {
                onPermissionGranted(reqCode);
            }
        }
    }

    /**
     * Message.obtain sets what to handle, and the bundle travels as the message data. It returns
     * true only when serviceMessenger exists and send does not throw; a null payload returns false
     * before anything is sent.
     */
    public boolean sendToService(int handle, Bundle payload) {
        boolean status = false;

        if (null == payload) {
            return false;
        }

        // send data to service
        Message message = Message.obtain(null, handle);
        // Replies to this message go to a new ServiceHandler, which handles them in the same way
        // as the one behind replyMessenger.
        Messenger msgr = new Messenger(new ServiceHandler());
        message.replyTo = msgr;
        message.setData(payload);
        try {
            if (null != serviceMessenger) {
                serviceMessenger.send(message);
                status = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }  catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    @Override
    public void onStatusUpdate(int errorCode, String result, int resultCode) {
        MessageHeader rcvd = new MessageHeader(result);
        int resultType = rcvd.getType();
    }

    /**
     * Created on the main thread both at field initialisation and in sendToService, so its
     * messages are handled on the main looper where fragments can be touched. It branches on
     * msg.what, and codes other than 2 and 4 go to the default Handler.
     */
    class ServiceHandler extends Handler {
        @Override public void handleMessage(final Message msg_from_service) {
            int code = msg_from_service.what;
            switch (code) {
                // Refresh the visible screen when the service reports updated bus data
                case 2:
                    Bundle data = msg_from_service.getData();
                    if (null != data) {
                        // The current defaultLocation is saved to Prefs before any screen refresh.
                        Prefs.saveUserLocation(MainActivity.this, AppState.getInstance().defaultLocation);
                        FragmentManager fmgr = getSupportFragmentManager();
                        if (null != fmgr) {
                            switch (currentScreen) {
                                case R.id.action_info:
                                    try {
                                        // getBoolean returns false for a missing key, so without
                                        // the "updtCamiones" entry nothing is refreshed.
                                        boolean busesUpdated = data.getBoolean("updtCamiones");
                                        if (busesUpdated) {
                                            // The cast assumes the frame holds a BusInfoFragment
                                            // while currentScreen says info; a ClassCastException
                                            // lands in the catch.
                                            BusInfoFragment busInfoFragment = (BusInfoFragment) fmgr.findFragmentById(R.id.main_activity_content_frame);
                                            if (null != busInfoFragment) {
                                                busInfoFragment.updateBusList(0, false);
                                            }
                                        }
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                case R.id.action_mapa:
                                    try {
                                        boolean busesUpdated = data.getBoolean("updtCamiones");
                                        if (busesUpdated) {
                                            MainFragment mainFragment = (MainFragment) fmgr.findFragmentById(R.id.main_activity_content_frame);
                                            if (null != mainFragment) {
                                                // Route descriptions are written into vehicles'
                                                // routeCode before the markers are redrawn, so the
                                                // labels match the current paths.
                                                fillRouteDescriptions(AppState.getInstance().vehicles);
                                                mainFragment.redrawOverlays();
                                            }
                                        }
                                    }catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                    break;
                // Bus approach alert
                case 4:
                    Prefs.saveUserLocation(MainActivity.this, AppState.getInstance().defaultLocation);
                    FragmentManager alertFmgr = getSupportFragmentManager();
                    // The bus list refreshes only on the info screen, but the approach alert below
                    // can appear on any screen.
                    if (null != alertFmgr && currentScreen == R.id.action_info) {
                        try {
                            BusInfoFragment busInfoFragment = (BusInfoFragment) alertFmgr.findFragmentById(R.id.main_activity_content_frame);
                            if (null != busInfoFragment) {
                                busInfoFragment.refresh(null);
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Suppression swallows exactly one alert and then re-arms the dialog for the
                    // next code-4 message.
                    if (!suppressBusAlert) {
                        Bundle econBundle = msg_from_service.getData();
                        // A missing bundle or missing "economico" key gives 0, which shows the
                        // generic approaching message.
                        int alertEcon = (null != econBundle) ? econBundle.getInt("economico") : 0;
                        showBusApproaching(alertEcon);
                    } else {
                        suppressBusAlert = false;
                    }
                    break;

                default:
                    super.handleMessage(msg_from_service);
            }
        }
    }
}
