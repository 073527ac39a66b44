/*
 * Lets the user pick an origin or a destination in four ways: typing an address, tapping a saved
 * place, using the stored default location, or choosing on a map. Typing is debounced by a Timer,
 * which then asks the Places SDK on the UI thread for predictions inside a fixed rectangle. A
 * tapped prediction is turned into coordinates with Geocoder and added to a short history kept in
 * SharedPreferences. A successful pick ends in terminar_orden, which writes the point and label
 * into the shared AppState singleton and returns them in the result Intent before finishing.
 */
package com.mx.aldador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.mx.aldador.model.AppState;
import com.mx.aldador.utils.PlacesHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click, text-change and item-click listener, so one onItemClick serves
 * both the saved-places rows and the prediction rows.
 */
public class WriteLocationActivity extends AppCompatActivity
        implements View.OnClickListener
        , TextWatcher, AdapterView.OnItemClickListener {


    private ListView sugerencias_list;
    private PlacesClient placesClient;
    private Timer timer;
    private boolean isOriginFromExtras;
    private boolean isOrigin;
    private AppState appState;
    /**
     * Holds the row texts from the last prediction response, or the single not-found row. It stays
     * null until a response arrives.
     */
    private String[] items;
    /**
     * Keeps the predictions behind the rows so a tapped position can be mapped back to one. It is
     * replaced only when a response has results.
     */
    private List<AutocompletePrediction> predictions;
    private AutoCompleteTextView searchInput;

    /**
     * Saved places as "name;lat;lng" strings, newest first. onCreate fills misLugaresNombres and
     * misLugaresLatLngs from these at the same indexes, so one row position indexes all three
     * lists.
     */
    private List<String> misLugaresTokens = new ArrayList<>();
    private List<String> misLugaresNombres = new ArrayList<>();
    private List<LatLng> misLugaresLatLngs = new ArrayList<>();
    /**
     * Label of the chosen place; terminar_orden treats null or empty as failure.
     */
    private String lugarSeleccionado;
    File misLugaresArchivo;
    private ArrayList<?> items2;
    String misLugaresContenido;
    /**
     * Folder names that onCreate joins to build the two folders it creates.
     */
    private final String rutaCarpetaDatosUbicaciones = "/AldadorUbic/";
    private final String nombreArchivoUbicaciones = "lugares.txt";
    private final String rutaCarpetaLugaresGuardados = "/Openroute/";
    private final String nombreCarpetaDocumentos = "Documents";

    /**
     * Called from the Places success listener with the response passed as a plain Object, then
     * cast back.
     */
    private void showPredictions(Object object) {
        try {
            PlacesHelper.logResponse((FindAutocompletePredictionsResponse) object, true);
            List<AutocompletePrediction> predictions = ((FindAutocompletePredictionsResponse) object).getAutocompletePredictions();
            int size = predictions.size();
            String[] items = new String[size];

            for (int i = 0; i < predictions.size(); i++) {
                // getFullText(null) returns the prediction text without any styling spans.
                items[i] = predictions.get(i).getFullText(null).toString();
            }

            if (size > 0) {
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        R.layout.suggested_item, items);
                final ListView listView = (ListView) this.findViewById(R.id.write_suggestions);

                listView.setOnItemClickListener(this);
                listView.setAdapter(adapter);
                // Stored only on this branch, so an empty response leaves the previous predictions
                // in place.
                this.predictions = predictions;
            } else {
                String search = searchInput.getText().toString().toLowerCase();
                // Example: "Estación Central" is lowercased, "ó" becomes "o", and "estacion"
                // becomes "terminal", leaving "terminal central" as the new query.
                if (search.contains("estacion") || search.contains("estación")) {
                    search = search.replace("ó", "o");
                    searchInput.setText(search);
                    search = search.replace("estacion", "terminal");
                    searchInput.setText(search);
                    // Each setText also fires onTextChanged; this direct call runs the rewritten
                    // query at once instead of waiting for the timer.
                    requestPredictions();
                }
                items = new String[]{"Dirección no encontrada, buscar en mapa"};
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        R.layout.no_address_found, items);
                final ListView listView = (ListView) this.findViewById(R.id.write_suggestions);
                // The single not-found row opens the map picker instead of resolving a position.
                listView.setOnItemClickListener((parent, view, position, id) -> openMapSelection(isOrigin));
                listView.setAdapter(adapter);
            }
            this.items = items;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Hides the keyboard, remembers the tapped row's text when a prediction list has been shown,
     * then resolves the position in obtenerSeleccion.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        try {
            InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (items != null && items.length > pos) {
                this.lugarSeleccionado = items[pos];
            }

            obtenerSeleccion(pos);
        } catch (Exception ex) { /**/ }
    }

    /**
     * Ends the pick when a label exists. In the origin flow it clears the trail, stores the point
     * as lastLocation, turns off useDefault and sets startAlias. Otherwise it stores the point in
     * origin and sets endAlias. Commas are stripped from the alias, e.g. "Calle 5, Centro" becomes
     * "Calle 5 Centro". Without a label it only shows a toast and stays open.
     */
    private void terminar_orden() {
        final AppState appState = AppState.getInstance();

        if (lugarSeleccionado != null && !lugarSeleccionado.isEmpty()) {
            if (isOriginFromExtras) {
                this.appState.trail.clear();
                appState.lastLocation = selectedLatLng;
                appState.useDefault = false;
                this.appState.startAlias = lugarSeleccionado.replace(",", "");

            } else {

                appState.origin = selectedLatLng;
                this.appState.endAlias = lugarSeleccionado.replace(",", "");
            }
            // The caller reads "result", "origen" and "direccion" from these extras.
            Intent returnIntent = new Intent();
            Bundle b = new Bundle();
            b.putBoolean("result", true);
            b.putBoolean("origen", isOrigin);
            b.putString("direccion", this.lugarSeleccionado);
            returnIntent.putExtras(b);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } else {
            try {
                Toast.makeText(this
                        , "No se pudo encontrar ubicación, intentar de nuevo"
                        , Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Coordinates of the current pick, read by terminar_orden. Each pick path sets this field
     * before calling it.
     */
    private LatLng selectedLatLng;

    /**
     * Resolves a tapped row to coordinates. A prediction row is geocoded forward; a saved-place
     * row uses its stored point. A resolved point is written into AppState and the pick ends;
     * otherwise an error dialog is shown.
     */
    public void obtenerSeleccion(int pos) {
        try {
            // Clearing the text fires onTextChanged with a short string, which cancels any pending
            // search and empties the list.
            searchInput.setText("");
            searchInput.clearFocus();
            sugerencias_list.setVisibility(View.INVISIBLE);

            try {
                InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            LatLng latlongLocal = null;
            // Rows from a prediction response take this branch, as long as a stored prediction
            // exists at the tapped position.
            if (predictions != null && predictions.size() > pos) {
                AutocompletePrediction data = predictions.get(pos);

                if (items != null && items.length < pos) {
                    this.lugarSeleccionado = items[pos];
                } else {
                    this.lugarSeleccionado = data.getFullText(null).toString();
                }

                // Example: "Centro" geocoded to 21.1, -101.6 becomes the history token
                // "Centro;21.1;-101.6". It is saved only when that exact token is not already in
                // the list loaded at startup.
                latlongLocal = getLatLongFromAddress(this, lugarSeleccionado);
                String lugarLocal = latlongLocal == null ? "" : lugarSeleccionado + ";" + latlongLocal.latitude + ";" + latlongLocal.longitude;

                if (latlongLocal != null && !misLugaresTokens.contains(lugarLocal)) {
                    guardarBusquedaLugar(lugarLocal);
                }
            } else {

                // The saved-places branch: the token is split, and its first field becomes the
                // label shown to the caller.
                if (misLugaresTokens != null && misLugaresTokens.size() > pos) {
                    this.lugarSeleccionado = misLugaresTokens.get(pos);
                    if (!lugarSeleccionado.isEmpty()) {
                        String[] etiquetas = lugarSeleccionado.split(";");
                        this.lugarSeleccionado = etiquetas[0];
                    }
                    latlongLocal = misLugaresLatLngs.get(pos);
                }
            }
            if (latlongLocal != null) {
                selectedLatLng = latlongLocal;
                if (isOrigin) {
                    if (appState == null) {
                        appState = AppState.getInstance();
                    }
                    appState.lastLocation = selectedLatLng;
                    appState.useDefault = false;
                } else {
                    appState.origin = latlongLocal;
                }
                terminar_orden();
            } else {
                showErrorDialog("Error. al obtener dirección, intentalo lo más tarde");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            lugarSeleccionado = "";
            terminar_orden();
        }
    }

    /**
     * onActivityResult handles the result and reads the picked point from AppState.
     */
    public void openMapSelection(boolean isOrigen2) {
        Intent locationIntent = new Intent(WriteLocationActivity.this, SelectLocationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("origen", isOrigen2);
        locationIntent.putExtras(bundle);
        startActivityForResult(locationIntent, 100);
    }

    /**
     * Debounces searches. Any pending timer is cancelled first, so only the most recent
     * keystroke's search fires.
     */
    public void scheduleSearch(int segundos) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        // The task runs on the Timer's own thread, so the request is posted to the UI thread,
        // where the text field is read.
        TimerTask task = new TimerTask() {
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestPredictions();
                    }
                });
            }
        };
        timer = new Timer();
        // Seconds are converted to milliseconds, e.g. 3 becomes 3000.
        timer.schedule(task, segundos * 1000);
    }


    /**
     * Uses the stored default location and looks up an address for it. On success, reverseGeocode
     * ends the pick.
     */
    public void useCurrentLocation() {
        //Tomar la última ubicación almacenada
        selectedLatLng = appState.defaultLocation;

        reverseGeocode(selectedLatLng);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.write_button_mapa) {
            openMapSelection(isOrigin);
        } else if (view.getId() == R.id.write_button_ubicacion_Actual) {
            useCurrentLocation();
        }
    }

    public void showErrorDialog(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(message);
            builder.setPositiveButton("Aceptar", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception ex) {

        }
    }

    /**
     * Adds a large spinner into the root container, 400 pixels tall and shifted 400 pixels down,
     * while the map pick is geocoded.
     */
    public void showLoadingIndicator() {

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 400);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        ConstraintLayout contenedor = (ConstraintLayout) findViewById(R.id.parent_constraint);
        progressBar.setY(400);
        contenedor.addView(progressBar, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            getSupportActionBar().hide();
        } catch (Exception ex) {
        }
        //Inicializar carpeta de SD para ubicaciones
        File carpetaPublica = new File(getExternalFilesDir(null) + "/" + this.nombreCarpetaDocumentos, this.rutaCarpetaDatosUbicaciones);
        if (!carpetaPublica.exists()) {
            try {
                carpetaPublica.mkdirs();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        carpetaPublica = new File(getExternalFilesDir(null) + "/" + this.nombreCarpetaDocumentos, this.rutaCarpetaDatosUbicaciones + this.rutaCarpetaLugaresGuardados);
        if (!carpetaPublica.exists()) {
            try {
                carpetaPublica.mkdirs();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Saved places are read only when the "lugares" preferences file already exists on disk.
        misLugaresArchivo = new File(getApplicationInfo().dataDir + "/shared_prefs//lugares.xml");
        if (misLugaresArchivo.exists()) {
            misLugaresContenido = loadSavedPlaces();
            // Each token must split into at least three fields with numeric coordinates. This
            // parse is outside any try block.
            if (misLugaresTokens != null && misLugaresTokens.size() > 0) {
                for (String lugar : misLugaresTokens) {
                    String[] etiquetas = lugar.split(";");
                    this.misLugaresNombres.add(etiquetas[0]);
                    LatLng latlongLocal = new LatLng(new Double(etiquetas[1])
                            , new Double(etiquetas[2]));
                    this.misLugaresLatLngs.add(latlongLocal);
                }
            }
        }
        // The layout must be set before any findViewById below.
        this.setContentView(R.layout.activity_write_location);


        findViewById(R.id.button).setOnClickListener(this::cerrar);

        appState = AppState.getInstance();

        searchInput = (AutoCompleteTextView) this.findViewById(R.id.write_autocomplete);
        searchInput.addTextChangedListener(this);
        searchInput.setOnItemClickListener(this);

        this.findViewById(R.id.write_button_mapa).setOnClickListener(this);
        this.findViewById(R.id.write_button_ubicacion_Actual).setOnClickListener(this);

        try {
            if (getIntent() != null) {
                if (getIntent().getExtras() != null) {
                    // Defaults to true only when extras exist; with no extras, isOrigin stays
                    // false.
                    this.isOrigin = getIntent().getExtras().getBoolean("origen", true);
                }
            }
            if (isOrigin) {
                searchInput.setHint("Tu origen");
            } else {
                searchInput.setHint("Destino");
            }

            String apiKey = getString(R.string.places_api_key);

            // Places is initialized once per process. If this block throws, placesClient stays
            // null and requestPredictions returns early.
            if (apiKey != null) {
                if (!Places.isInitialized()) {
                    Places.initialize(this, apiKey);
                }
                placesClient = Places.createClient(this);
            }
        } catch (Exception ex) {

        }


        sugerencias_list = (ListView) this.findViewById(R.id.write_suggestions);
        sugerencias_list.setOnItemClickListener(this);

        // Before any search, the list shows the saved place names, in the same order as
        // misLugaresLatLngs.
        final ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                R.layout.suggested_item, misLugaresNombres);

        sugerencias_list.setAdapter(adapter2);
        items2 = new ArrayList<>();
        try {
            if (getIntent() != null) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // Reads the same "origen" key and default as isOrigin; terminar_orden uses
                    // this copy.
                    this.isOriginFromExtras = extras.getBoolean("origen", true);
                }
            }
        } catch (Exception ignored) {
        }
        try {
            // Asks the app's main activity through AppState whether a network is available; errors
            // here are only logged.
            if (!appState.activity.isNetworkAvailable()) {
                showNoInternetDialog();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showNoInternetDialog() {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Internet");
            builder.setMessage("Sin conexión a internet");
            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            builder.create().show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancelling the timer stops a pending search from posting to a finished screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (searchInput != null) {
                hideKeyboard();

            }
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception ex) {

        }
    }

    private void cerrar(View view) {

        this.finish();
    }

    /**
     * Splits the stored string on "&&", and an empty string yields no tokens. Results are appended
     * to misLugaresTokens rather than replacing it. The raw string is returned.
     */
    public String loadSavedPlaces() {
        String PLACE_SEPARATOR = "&&";
        SharedPreferences prefs = getSharedPreferences("lugares", MODE_PRIVATE);
        String contenido = prefs.getString("contenido", "");
        if (!contenido.isEmpty()) {
            String[] lugares = contenido.split(PLACE_SEPARATOR);
            for (String item : lugares) {
                this.misLugaresTokens.add(item);
            }
        }
        return contenido;

    }

    /**
     * Stores the new token ahead of the loaded history, joined by "&&". The in-memory list is not
     * updated, so duplicate checks only see tokens loaded at startup.
     */
    public void guardarBusquedaLugar(String value) {
        try {
            // With exactly seven loaded entries the last is dropped, so the stored string holds
            // the new token plus six older ones.
            if (misLugaresTokens.size() == 7) {
                misLugaresTokens.remove(6);
            }
            String contenidoLocal = value;
            for (String item : misLugaresTokens) {
                // Example: "A;1;2" with history ["B;3;4"] produces "A;1;2&&B;3;4".
                contenidoLocal += "&&" + item;
            }
            SharedPreferences sharedPrefs = this.getSharedPreferences("lugares", MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            prefsEditor.putString("contenido", contenidoLocal);
            prefsEditor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queries Places autocomplete for the current text, limited to Mexico and the rectangle below.
     * Results go to showPredictions.
     */
    private void requestPredictions() {

        if (placesClient == null || searchInput == null) return;
        try {
            // Results are limited to the rectangle between these two corner coordinates.
            LatLngBounds bounds = new LatLngBounds(new LatLng(20.985229, -101.810192), new LatLng(21.220506, -101.52696));
            // The word "calle" in three casings is removed from the query before sending.
            String textLocal = searchInput.getText().toString().replace("calle", "");
            textLocal = textLocal.replace("CALLE", "");
            textLocal = textLocal.replace("Calle", "");
            FindAutocompletePredictionsRequest.Builder request = FindAutocompletePredictionsRequest.builder()
                    .setQuery(textLocal)
                    .setCountry("mx")
                    .setLocationRestriction(RectangularBounds.newInstance(bounds))
                    .setTypeFilter(null);
            Task<FindAutocompletePredictionsResponse> task = placesClient.findAutocompletePredictions(request.build());

            final WriteLocationActivity activity = this;
            task.addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
                @Override
                public void onSuccess(FindAutocompletePredictionsResponse response) {

                    activity.showPredictions(response);
                }
            });
            // A failed request changes nothing on screen.
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Text from the previous onTextChanged call, used to skip searches when only surrounding
     * spaces changed.
     */
    private String lastSearchText = "";

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        String searchString = s.toString();
        // Under three characters, any pending search is cancelled and the list is emptied.
        if (s.length()<3){
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            sugerencias_list.setAdapter(null);
        }else if (!searchString.trim().equals(lastSearchText.trim())) {

            // A just-typed space ends a word, so a search is scheduled after 2 seconds.
            if(count > 0 && s.charAt(start + count - 1)==' ') {
                scheduleSearch(2);
            }else {
                // Otherwise the last word decides. Example: in "av 5" the word "5" is all digits,
                // so a search runs after 3 seconds. In "av lo" the word "lo" is too short, so any
                // pending search is cancelled.
                String[] tokens = searchString.split(" ");
                String token = tokens[tokens.length - 1];
                if (token.length() < 3 && !token.matches("\\d+")) {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                } else {
                    scheduleSearch(3);
                }
            }
        }
        // Updated on every call, short input included, so each comparison is against the
        // immediately previous text.
        lastSearchText = searchString;
    }

    /**
     * Turns a point into a label from the first address line, then ends the pick. A null point, no
     * address or any exception shows a toast and keeps the screen open.
     */
    public void reverseGeocode(LatLng latLng) {
        try {
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(this, Locale.getDefault());
            if (latLng != null)
                try {
                    // Only one address is requested.
                    addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

                    if (addresses != null && addresses.size() > 0) {
                        this.lugarSeleccionado = addresses.get(0).getAddressLine(0);
                    } else {
                        Toast.makeText(this
                                , "No se pudo encontrar ubicación, intentar de nuevo"
                                , Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(this
                            , "No se pudo encontrar ubicación, intentar de nuevo"
                            , Toast.LENGTH_SHORT).show();
                    return;
                }
            else {
                Toast.makeText(this
                        , "No se pudo encontrar ubicación, intentar de nuevo"
                        , Toast.LENGTH_SHORT).show();
                return;
            }
            terminar_orden();
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this
                    , "No se pudo encontrar ubicación, intentar de nuevo"
                    , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The request code is not checked. Backing out of the map screen normally returns no data, so
     * nothing happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (data.getBooleanExtra("result", false)) {
                showLoadingIndicator();
                if (isOrigin) {
                    // The map screen leaves its point in AppState: lastLocation for an origin,
                    // origin for a destination.
                    selectedLatLng = appState.lastLocation;
                } else {
                    selectedLatLng = appState.origin;
                }
                reverseGeocode(isOrigin ? appState.lastLocation : appState.origin);
                LatLng latorig = isOrigin ? appState.lastLocation : appState.origin;
                if (isOrigin) {
                    // A new origin clears the stored trail.
                    appState.trail.clear();
                }
            }
        }
    }

    private void hideKeyboard() {
        try {
            InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forward geocoding: up to five matches are requested and only the first is used. No match or
     * an IOException yields null.
     */
    public LatLng getLatLongFromAddress(Context context, String strAddress) {

        Geocoder coder = new Geocoder(context);

        List<Address> address;

        LatLng latLng = null;


        try {

            address = coder.getFromLocationName(strAddress, 5);

            if (address == null || address.isEmpty()) {

                return null;

            }
            Address location = address.get(0);

            latLng = new LatLng(location.getLatitude(), location.getLongitude());

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return latLng;
    }
}
