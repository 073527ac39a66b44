/*
 * Lets the user choose one point, for the origin or the destination, in three ways. The user can
 * type an address, which after a pause queries Places autocomplete inside a fixed rectangle in
 * Mexico. The user can tap a recent place stored in SharedPreferences as a name;lat;lng entry. Or
 * the user can pan the map, whose centre is reverse geocoded on a background thread each time it
 * comes to rest. Each path sets selectedAddress and selectedLatLng, which the confirm button
 * writes into the AppState singleton and returns in the result intent. onPredictionsResult fills
 * predictions and suggestionTexts, which selectSuggestion then reads by the tapped row index.
 */
package com.mx.aldador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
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

public class SelectLocationActivityTest extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback, TextWatcher, AdapterView.OnItemClickListener {
    private final String appFolder = "/AldadorUbic/";
    private final String placesFileName = "lugares.txt";
    private final String routeFolder = "/Openroute/";
    private final String documentsFolder = "Documents";
    /**
     * Raw preference string as loaded in onCreate, with entries joined by &&; it is not updated
     * when places are saved later.
     */
    String contenido;

    //address list
    private List<String> recentAddress = new ArrayList<>();
    /**
     * These two lists run in parallel with recentAddress as loaded: index i holds the name and the
     * coordinates parsed from stored entry i ("name;lat;lng"). Places saved later go to
     * recentAddress alone.
     */
    private List<String> recentAddressNames = new ArrayList<>();
    private List<LatLng> recentAddressLatLng = new ArrayList<>();
    private GoogleMap map;
    /**
     * Point that confirm returns; it is set by a chosen suggestion, a recent place, the
     * current-location button, and every time the map camera comes to rest.
     */
    private LatLng selectedLatLng;

    /**
     * Debounce timer for autocomplete: each scheduleSearch cancels it and makes a new one, so only
     * the last pending query runs.
     */
    private Timer searchTimer;
    /**
     * Text seen by the previous onTextChanged call; it is compared trimmed, so a change in outer
     * spaces alone starts no search.
     */
    private String lastQuery="";
    /**
     * Read from the origen extra: true when that extra is absent but other extras exist, false
     * when there are no extras at all. It picks the hint, the map's start point and the origen
     * value returned.
     */
    private boolean isOrigin;
    private AppState tripState;
    private Button confirmButton;

    private String selectedAddress;
    private PlacesClient placesClient;
    private ListView suggestionList;

    /**
     * Read from the same origen extra as isOrigin, with the same default; it decides which
     * AppState fields returnResult writes.
     */
    private boolean isOriginSetting;

    /**
     * Last non-empty prediction list: an empty response keeps the previous list, and once set it
     * never returns to null.
     */
    private List<AutocompletePrediction> predictions;
    /**
     * Texts shown in the list after the latest response: either one per prediction, aligned by
     * index with predictions, or the single not-found row.
     */
    private String[] suggestionTexts;
    private AutoCompleteTextView addressInput;
    private ArrayList<?> pendingList;

    private void onCancelClick(View v){
        finish();
    }

    private void updateButtonText(){
        confirmButton.setText(selectedAddress);
    }

    /**
     * Runs on the main thread from the Places success listener. A non-empty response replaces the
     * list rows with one row per prediction. An empty one shows a single not-found row and may
     * retry with a rewritten query.
     */
    private void onPredictionsResult(Object result) {
        try {

            //Obtain response and validate
            PlacesHelper.logResponse((FindAutocompletePredictionsResponse)result,true);
            FindAutocompletePredictionsResponse autocompleteResponse = (FindAutocompletePredictionsResponse)result;
            List<AutocompletePrediction> list= autocompleteResponse.getAutocompletePredictions();
            String suggestions[]=new String[list.size()];
            int i = 0;
            while (i<list.size()) {
                // A null style argument asks for the full text without match highlighting.
                suggestions[i]= list.get(i).getFullText(null).toString();
                i++;
            }

            //Write suggestions
            ListView suggestionsView;
            if (list.size()>0) {
                ArrayAdapter<String> directionsAdapter = new ArrayAdapter<String>(this, R.layout.suggested_item, suggestions);

                // This is the same view as suggestionList, so a row tap goes to onItemClick and
                // then selectSuggestion.
                suggestionsView = (ListView) findViewById(R.id.write_suggestions);
                suggestionsView.setOnItemClickListener(this);

                suggestionsView.setAdapter(directionsAdapter);
                predictions = list;
            }else{
                //Check if word is "Estacion" or "Estación"
                String current=addressInput.getText().toString().toLowerCase();
                // Example: "Estación Norte" is lowercased, the accent is dropped to give "estacion
                // norte", and the text is rewritten to "terminal norte" before a new request. Each
                // setText also passes through onTextChanged. The not-found row is still set below
                // until that request answers.
                if(current.contains("estacion")||current.contains("estación")) {
                    //Do autocomplete with terminal
                    current=current.replace("ó","o");
                    addressInput.setText(current);
                    current=current.replace("estacion","terminal");
                    addressInput.setText(current);
                    requestPredictions();
                }
                suggestions = new String[]{ "Dirección no encontrada, buscar en mapa" };
                ArrayAdapter<String> directionsAdapter = new ArrayAdapter<String>(this, R.layout.no_address_found, suggestions);
                suggestionsView = (ListView) findViewById(R.id.write_suggestions);
                // Tapping this row selects nothing: it hides the list so the map can be panned.
                suggestionsView.setOnItemClickListener((parent, view, position, id) -> suggestionList.setVisibility(View.INVISIBLE));
                suggestionsView.setAdapter(directionsAdapter);
            }
            suggestionList.setVisibility(View.VISIBLE);
            suggestionTexts=suggestions;
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    private void returnResult(){
        //Return location result
        AppState trip=AppState.getInstance();
        // Without a selected address the activity just finishes, so the caller gets the default
        // canceled result and AppState is left unchanged.
        if(selectedAddress==null){
            try{
                finish();
            }catch(Exception e){
                e.printStackTrace();
            }
        }else {
            if (isOriginSetting) {//Is first trip point
                tripState.trail.clear();
                trip.lastLocation=selectedLatLng;
                trip.useDefault = false;
                // The alias keeps the address with its commas removed, so "Madero 5, Centro"
                // becomes "Madero 5 Centro".
                tripState.startAlias=selectedAddress.replace(",","");
            }else {
                // For a destination the point goes into AppState.origin, and onMapReady opens the
                // next non-origin pick at that same field.
                trip.origin=selectedLatLng;
                tripState.endAlias=selectedAddress.replace(",","");
            }

            Intent returnIntent = new Intent();
            Bundle b = new Bundle();
            // The caller reads result, origen (taken from isOrigin, not isOriginSetting) and
            // direccion, which is the full address with its commas.
            b.putBoolean("result",true);
            b.putBoolean("origen",isOrigin);
            b.putString("direccion",selectedAddress);
            returnIntent.putExtras(b);
            setResult(RESULT_OK,returnIntent);
            finish();
        }
    }

    private void requestPredictions(){
        // Does nothing until onCreate has set up the Places client and the input view; the client
        // stays null if Places setup threw.
        if(placesClient!=null&&addressInput!=null){
            try {
                //Get locations
                LatLng southwest=new LatLng(20.985229,-101.810192);
                LatLng northeast=new LatLng(21.220506,-101.526960);
                LatLngBounds bounds=new LatLngBounds(southwest,northeast);
                //Request suggestions
                String query=new String(addressInput.getText().toString()).replace("calle","").replace("CALLE","").replace("Calle","");
                FindAutocompletePredictionsRequest.Builder _builder = FindAutocompletePredictionsRequest.builder().setQuery(query).setCountry("mx");
                _builder = _builder.setLocationRestriction(RectangularBounds.newInstance(bounds));
                _builder = _builder.setTypeFilter(null);
                FindAutocompletePredictionsRequest request = _builder.build();
                Task<FindAutocompletePredictionsResponse> result=placesClient.findAutocompletePredictions(request);
                // Play Services calls this listener on the main thread, so onPredictionsResult can
                // update views.
                result.addOnSuccessListener((OnSuccessListener<FindAutocompletePredictionsResponse>) r -> onPredictionsResult(r));
                result.addOnFailureListener(e->{

                });
            }catch(Exception e){
            }
        }
    }

    private void hideKeyboard(){
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void onBackButtonClick(View v){
        finish();
    }

    private final String PREFERENCES_CONTENT = "lugares";

    /*
     * devuelve el contenido de preferences
     */
    public String loadSavedPlaces () {
        //load shared preferences
        SharedPreferences pref = getSharedPreferences(PREFERENCES_CONTENT, Context.MODE_PRIVATE);
        // A missing key gives the empty string, which adds nothing. Otherwise the entries are
        // split on &&, so "A;21.1;-101.6&&B;21.0;-101.7" adds two entries in stored order, newest
        // first.
        String content = pref.getString("contenido", "");

        if (!content.isEmpty()) {
            String[] places = content.split("&&");
            for (String s : places) {
                recentAddress.add(s);
            }
        }
        return content;
    }

    /**
     * Takes a row index from either list. Until any predictions have arrived, the index refers to
     * the recent places. Once some have arrived, any index below predictions.size() is read as a
     * prediction.
     */
    public void selectSuggestion(int index){
        try {

            //Clean
            addressInput.setText("");
            addressInput.clearFocus();
            suggestionList.setVisibility(View.INVISIBLE);
            hideKeyboard();

            LatLng target = null;
            //Correct null exception
            if (predictions != null && predictions.size() > index) {
                AutocompletePrediction item = predictions.get(index);
                //Set address text
                selectedAddress = (suggestionTexts != null && suggestionTexts.length < index) ? suggestionTexts[index] :
                        item.getFullText(null).toString();
                //Geocode target location
                target = geocodeAddress(this, selectedAddress);
                // The stored form is name;lat;lng: "Madero 5" geocoded to 21.1, -101.6 gives
                // "Madero 5;21.1;-101.6". The contains check keeps an identical entry from being
                // stored twice, and a failed geocode saves nothing.
                String customAddress = target == null ? "" : selectedAddress + ";" + target.latitude + ";" + target.longitude + "";
                if (target != null && !recentAddress.contains(customAddress)) {
                    //Save it
                    saveRecentPlace(customAddress);
                }
            } else {
                // For a recent place, the stored entry is cut at the first ; to leave the name,
                // and the point comes from the list parsed in onCreate at the same index.
                if (recentAddress != null && recentAddress.size() > index) {
                    selectedAddress = recentAddress.get(index);
                    if (!selectedAddress.isEmpty()) {
                        String[] params = selectedAddress.split(";");
                        selectedAddress = params[0];
                    }
                    //Set target location
                    target = recentAddressLatLng.get(index);
                }
            }
            // When target is null, selectedLatLng keeps its previous value and an error dialog is
            // shown, although selectedAddress may already hold the prediction text.
            if (target != null) {
                //Move maps camera to selected point, zoom in for closer view
                //Set root point
                selectedLatLng = target;
                //Move camera
                CameraUpdate cameraPosition = CameraUpdateFactory.newLatLngZoom(target, 15f);
                // The move ends in onCameraIdle, which makes the camera centre the selected point
                // and starts a reverse geocode that can replace selectedAddress and the button
                // text.
                map.moveCamera(cameraPosition);
                //Update button text
                confirmButton.setText(selectedAddress);
            } else {
                //Handle not found
                showErrorDialog("Error. al obtener dirección, intentalo lo más tarde");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Geocoder.getFromLocation blocks, so onMapReady calls this from a background thread. The
     * button text is posted back to the UI thread. On IOException, or when the point is no longer
     * the selected one (a later pan), the previous selectedAddress stays.
     */
    public void reverseGeocode(LatLng ltn){
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            if (ltn != null) {
                List<Address> addresses = geocoder.getFromLocation(ltn.latitude, ltn.longitude, 1);
                if (addresses != null && addresses.size() > 0 && ltn.equals(selectedLatLng)) {
                    Address address = addresses.get(0);
                    selectedAddress = address.getAddressLine(0);
                    runOnUiThread(()->updateButtonText());
                }
            }
        }catch(IOException e){
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The delay is in seconds, so scheduleSearch(3) fires after 3000 ms. Each call discards the
     * previous timer, so steady typing keeps pushing the search back until a pause.
     */
    public void scheduleSearch(int delaySeconds){
        if(searchTimer!=null){
            searchTimer.cancel();
            searchTimer.purge();
        }
        TimerTask task=new TimerTask(){
            @Override
            public void run(){
                // A TimerTask runs on the timer's own thread, so the request is posted to the UI
                // thread, where the input text is read.
                runOnUiThread(new Runnable() {
                    public void run() {
                        requestPredictions();
                    }
                });
            }
        };
        searchTimer = new Timer();
        searchTimer.schedule(task,delaySeconds*1000);
    }

    /**
     * If AppState has no default location, confirmLocation does nothing and the activity stays
     * open; otherwise the point is reverse geocoded and returned.
     */
    public void useCurrentLocation(){
        //Return the stored default location as the selected point
        confirmLocation(selectedLatLng=tripState.defaultLocation);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * The Aceptar button has no listener, so it only dismisses the dialog; a failure to show the
     * dialog is ignored.
     */
    public void showErrorDialog(String message){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(message);
            builder.setPositiveButton("Aceptar", null);
            AlertDialog dialog=builder.create();
            dialog.show();
        }catch(Exception e){
        }
    }

    @Override
    public void onClick(View view) {
        // Three ids share this listener: the current-location button, the confirm button and the
        // input view.
        if(view.getId()==R.id.write_button_ubicacion_Actual){
            useCurrentLocation();
        }else if(view.getId()==R.id.button_select_aceptar){
            returnResult();

        }else if(view.getId()==R.id.write_autocomplete){
            suggestionList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }catch(Exception e){
        }
        // setStatusBarColor needs API 21 or later, and it only takes effect once the system-bar
        // background flag is set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#ffffff"));
        }
        setContentView(R.layout.activity_select_location_test);
        //Check if previous file exists
        File file = new File(getApplicationInfo().dataDir, "shared_prefs/lugares.xml");
        if (file.exists()) {
            contenido = loadSavedPlaces();
            if (recentAddress != null) {
                if (recentAddress.size() > 0) {
                    //Save the names and latlgs
                    for (String place : recentAddress) {
                        // Each entry must have the form name;lat;lng, which saveRecentPlace
                        // writes; an entry without two numeric fields after the name would throw
                        // here.
                        String[] current = place.split(";");
                        recentAddressNames.add(current[0]);
                        LatLng ltn = new LatLng( new Double(current[1]), new Double(current[2]));
                        recentAddressLatLng.add(ltn);
                    }
                }
            }
        }


        View button = findViewById(R.id.button);
        // This view gets a second listener further down, which replaces this one; both only call
        // finish().
        button.setOnClickListener(v->{onBackButtonClick(v);});

        //Text writing layout
        tripState = AppState.getInstance();
        addressInput = (AutoCompleteTextView) findViewById(R.id.write_autocomplete);
        addressInput.addTextChangedListener(this);
        // Registered on both the input and the suggestion list, so a tap in either reaches
        // onItemClick.
        addressInput.setOnItemClickListener(this);
        // Focusing the input shows the list again after a map pan or a selection has hidden it.
        addressInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    suggestionList.setVisibility(View.VISIBLE);
                }
            }
        });

        View button_ubicacion_Actual = findViewById(R.id.write_button_ubicacion_Actual);
        button_ubicacion_Actual.setOnClickListener(this);

        try {
            if(getIntent()!=null){
                if (getIntent().getExtras() != null) {
                    isOrigin = getIntent().getExtras().getBoolean("origen", true);
                }
            }
            if(isOrigin) {
                addressInput.setHint("Tu origen");
            }else{
                addressInput.setHint("Destino");
            }

            String API_KEY = getString(R.string.places_api_key);

            // Initialize the SDK
            if (API_KEY != null) {
                if (!Places.isInitialized()) {
                    // Initialization is skipped when Places is already set up, and each activity
                    // still makes its own client.
                    Places.initialize(this, API_KEY);
                }
                // Create a new PlacesClient instance
                placesClient = Places.createClient(this);
            }
        }catch (Exception ex){ }

        //Init list
        suggestionList=(ListView)findViewById(R.id.write_suggestions);
        suggestionList.setOnItemClickListener(this);
        // Before any search the list shows the recent place names, in the same order as
        // recentAddress and recentAddressLatLng, so a row index maps to both.
        ArrayAdapter<String> directionsAdapter = new ArrayAdapter<String>(this,R.layout.suggested_item,recentAddressNames);
        suggestionList.setAdapter(directionsAdapter);
        pendingList=new ArrayList<>();


        confirmButton=(Button) findViewById(R.id.button_select_aceptar);
        confirmButton.setOnClickListener(this);

        View cancelv=findViewById(R.id.button);
        cancelv.setOnClickListener(v->onCancelClick(v));

        //Call Fragment
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.activity_select_mapa);
        // onMapReady arrives later; until it does, map stays null.
        if(mapFragment!= null)
            mapFragment.getMapAsync(this);

        try {
            if(getIntent()!=null){
                Bundle extras=getIntent().getExtras();
                if(extras!=null){
                    isOriginSetting=extras.getBoolean("origen",true);
                }
            }
        }catch(Exception e){
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancelling the timer keeps a pending search from being posted to the destroyed activity;
        // hideKeyboard needs the input view's window token.
        try {
            if(addressInput!=null){
                hideKeyboard();
            }
            if(searchTimer!=null){
                searchTimer.cancel();
            }
        }catch(Exception e){}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            hideKeyboard();
            // suggestionTexts is null until the first response, so a tap on the first recent list
            // skips this step. selectSuggestion sets selectedAddress again whenever the index fits
            // the predictions or the recent places.
            if(suggestionTexts != null && suggestionTexts.length>position) {
                selectedAddress = suggestionTexts[position];
            }
            selectSuggestion(position);
        }catch(Exception e){
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String newText = s.toString();
        // Fewer than 3 characters clears the list and cancels any pending search. With 3 or more,
        // a search is considered only when the trimmed text differs from the last text.
        if(s.length()>=3){
            String current=newText.trim();
            if(!current.equals(lastQuery.trim())){
                //Check if last word written is a incomplete word
                if(count>0&&s.charAt(start+count-1)==' '){
                    //Capture finished word, send query
                    scheduleSearch(2);
                }else{
                    // Otherwise the last space-separated word decides. "Av. Ju" ends in "Ju",
                    // which is too short, so the timer is cancelled. "Av. Jua", or "Calle 5" whose
                    // last word is all digits, schedules a search after 3 s.
                    String words[]=newText.split(" ");
                    String wordToCheck=words[words.length-1];
                    if(wordToCheck.length()>=3||wordToCheck.matches("\\d+")){
                        //Is complete, or at least has 3 letters or more, make query
                        scheduleSearch(3);
                    }else {
                        //Reset timer
                        if(searchTimer!=null){
                            searchTimer.cancel();
                            searchTimer.purge();
                        }
                    }
                }
            }
        }else{
            //Clean
            if(searchTimer!=null){
                searchTimer.cancel();
                searchTimer.purge();
            }
            suggestionList.setAdapter(null);
        }
        // Stored untrimmed on every call, including for short text.
        lastQuery=newText;
    }
    /**
     * Keeps at most seven entries, newest first. Example: with A to G stored, G is dropped, the
     * preference becomes "new&&A&&B&&C&&D&&E&&F", and new is inserted at index 0. apply() writes
     * the preference in the background.
     */
    public void saveRecentPlace (String data) {
        try {
        //remove last place
        if (recentAddress.size() == 7) recentAddress.remove(6);
        //save shared preferences
        String content = "";
        //concate search history
        for (String s : recentAddress) {
            content += "&&" + s;
        }
        //adds new place as List.get(0)
        content = data + content;
        SharedPreferences pref = getSharedPreferences(PREFERENCES_CONTENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("contenido", content);
        edit.apply();
        recentAddress.add(0, data);
    }catch (Exception ex){ ex.printStackTrace(); }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        try {
            AppState state = AppState.getInstance();
            this.map = map;
            if (map != null) {
                //Show defaults
                LatLng target = new LatLng(21.124970, -101.686105);
                if (state.defaultLocation != null) target = state.defaultLocation;
                if (isOrigin && state.lastLocation != null) {
                    target = state.lastLocation;
                } else {
                    if (state.origin != null) target = state.origin;
                }
                //Set maps properties
                this.map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener(){
                    @Override
                    public void onCameraMove(){
                        // Hiding the list while the map pans keeps the map in view.
                        suggestionList.setVisibility(View.INVISIBLE);
                    }
                });
                this.map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener(){
                    @Override
                    public void onCameraIdle(){
                        // Each time the camera rests, a new geocoding thread starts;
                        // reverseGeocode drops answers for points that are no longer the selected
                        // one.
                        LatLng center=SelectLocationActivityTest.this.map.getCameraPosition().target;
                        //Set root location
                        selectedLatLng=center;
                        Thread t=new Thread(new Runnable(){
                            @Override
                            public void run(){
                                reverseGeocode(center);
                            }
                        });
                        t.start();
                    }
                });
                CameraUpdate cameraPosition = CameraUpdateFactory.newLatLngZoom(target, 15f);
                // This first move also ends in onCameraIdle, so the start point is reverse
                // geocoded and shown on the button without any user action.
                this.map.moveCamera(cameraPosition);
            }
        }catch(Exception e){
        }
    }


    /**
     * Geocodes on the calling thread, which is the UI thread when reached from the
     * current-location button. If nothing is found, the earlier selectedAddress is returned, and
     * with none returnResult only finishes. An IOException returns nothing and leaves the activity
     * open.
     */
    public void confirmLocation(LatLng target){
        try{
            Geocoder geocoder=new Geocoder(this,Locale.getDefault());
            if(target!=null){
                List<Address> addresses=geocoder.getFromLocation(target.latitude,target.longitude,1);
                if(addresses!=null&&addresses.size()>0){
                    Address address=addresses.get(0);
                    selectedAddress=address.getAddressLine(0);
                }
                returnResult();
            }
        }catch(IOException e){
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * This asks for up to 5 matches and uses the first. It returns null on IOException or a null
     * or empty list; other exceptions reach the caller.
     */
    public LatLng geocodeAddress(Context context, String direccion) {
        Geocoder geocoder = new Geocoder(context);
        LatLng result;
        try {
            List<Address> addresses = geocoder.getFromLocationName(direccion, 5);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address location = addresses.get(0);
            result = new LatLng(location.getLatitude(), location.getLongitude());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }
}
