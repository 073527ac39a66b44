/*
 * Shows suggested routes as cards, or one "No se encontraron sugerencias" row when there are none.
 * Each card holds a horizontal RecyclerView of steps drawn by TransbordoAdapter, a time range, a
 * total, a distance and a walking description. Tapping a card clears session.walkingLegs and shows
 * a blocking dialog. A background thread then fetches or reads cached walking polylines for a
 * walking first or last step, and starts TravelActivity with the route index, origin and
 * destination. Shared state lives in the AppState singleton, and getCount must run before getView
 * because it sets routeCount.
 */
package com.mx.aldador.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mx.aldador.R;
import com.mx.aldador.ServerConfig;
import com.mx.aldador.TravelActivity;
import com.mx.aldador.model.AppState;
import com.mx.aldador.model.Route;
import com.mx.aldador.utils.AppHelper;
import com.mx.aldador.utils.PolylineCodec;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteListAdapter extends BaseAdapter {

    private final String storageFolder = "/AldadorUbic/";
    private final String routeFolder = "Openroute/";
    private final String documentsFolder = "Documents";


    /**
     * Built in the constructor under the app's external files directory as
     * Documents/AldadorUbic/Openroute/.
     */
    private File routeDir;

    private Context context;
    private List<Route> routes;
    /**
     * Written by getCount and read by getView to tell the no-results case from a real single
     * route.
     */
    private int routeCount;
    private String origin;
    private String destination;

    private ArrayList<String> polylines = new ArrayList<String>();

    private AppState session;

    public RouteListAdapter(Context context, List<Route> routes, String origin, String destination) {
        this.context = context;
        this.routes = routes;
        this.origin = origin;
        this.destination = destination;
        this.session = AppState.getInstance();
        this.routeDir = new File(context.getExternalFilesDir(null) + "/" + documentsFolder, storageFolder + routeFolder);
    }

    /**
     * Returns "now - now plus duration" as HH:mm. A title of more than three tokens is read as
     * hours in token 0 and minutes in token 2: "1 h 20 min" at 14:50 gives "14:50 - 16:10".
     * Otherwise token 0 is minutes: "35 min" at 14:50 gives "14:50 - 15:25". A null or unparseable
     * title gives "".
     */
    private String formatTimeRange(String time) throws ParseException {
        if(time != null){
            try {
                Calendar c = Calendar.getInstance();

                String result = "";

                result += String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", c.get(Calendar.MINUTE));

                String[] token = time.split(" ");

                if(token.length > 3){
                    c.add(Calendar.HOUR_OF_DAY, Integer.parseInt(token[0]));
                    c.add(Calendar.MINUTE, Integer.parseInt(token[2]));
                    result += " - " + String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", c.get(Calendar.MINUTE));
                }else{
                    c.add(Calendar.MINUTE, Integer.parseInt(token[0]));
                    result += " - " + String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", c.get(Calendar.MINUTE));
                }

                return result;
            }catch(Exception e){}
        }
        return "";
    }

    /**
     * Adds the encoded walking polyline between the two points to session.walkingLegs. A cached copy
     * is used if present; otherwise it is fetched from openrouteservice and stored in
     * SharedPreferences named by the request hash.
     */
    private void fetchWalkingRoute(LatLng origin, LatLng destination, int position) {

        // The key joins both encoded points. The checked path is the SharedPreferences XML file
        // with that name, so the file exists only if the pair was stored before.
        String hashRequest = AppHelper.encodeCoordinates(origin) + "_" + AppHelper.encodeCoordinates(destination) + ".txt";
        File file = new File(context.getApplicationInfo().dataDir + "/shared_prefs/" + "/" + hashRequest + ".xml");
        boolean exists = true;

        if (!file.exists()) {
            // The reversed pair is also accepted, so a walk stored for A to B is reused for B to
            // A, and that stored name is kept for reading.
            String reverseRequest = AppHelper.encodeCoordinates(destination) + "_" + AppHelper.encodeCoordinates(origin) + ".txt";
            file = new File(context.getApplicationInfo().dataDir + "/shared_prefs/" + "/" + reverseRequest + ".xml");
            if(!file.exists()){
                exists = false;
            } else {
                hashRequest = reverseRequest;
            }
        }

        if (!exists) {
            // Used only to collect points for encoding. Width, colour and geodesic play no part
            // here.
            PolylineOptions pl = new PolylineOptions().width(5).color(Color.BLUE).geodesic(true);
            StringBuilder response = new StringBuilder();
            // Coordinates are sent as longitude,latitude, the order this directions API expects.
            String url = ServerConfig.walkingUrl + "/v2/directions/foot-walking?api_key="+session.walkingApiKey+"&start=" + origin.longitude + "," + origin.latitude + "&end=" + destination.longitude + "," + destination.latitude;
            try {
                URL Url = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) Url.openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-type", "application/json");
                // Any other status leaves the response empty, so nothing is added to walkingLegs
                // and nothing is stored.
                if (urlConnection.getResponseCode() == 200) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader r = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = r.readLine()) != null) {
                        response.append(line);
                    }
                }
                urlConnection.disconnect();

                if (!response.toString().isEmpty()) {

                    JSONObject body = new JSONObject(response.toString());
                    JSONArray segments;
                    JSONObject geometry = null;

                    segments = body.getJSONArray("features");
                    // Only the first feature is used. Its coordinates are [lon, lat] pairs, which
                    // are swapped into LatLng(lat, lon).
                    geometry = ((JSONObject) segments.get(0)).getJSONObject("geometry");

                    JSONArray coordinates = geometry.getJSONArray("coordinates");

                    for (int i = 0; i < coordinates.length(); i++) {
                        JSONArray points = (JSONArray) coordinates.get(i);
                        pl.add(new LatLng(Double.parseDouble(points.get(1).toString()), Double.parseDouble(points.get(0).toString())));
                    }

                    List<LatLng> poly = pl.getPoints();

                    // One encoded polyline string is added to session.walkingLegs per walking leg.
                    String encode = PolylineCodec.encodePolyline(poly);
                    session.walkingLegs.add(encode);

                    // Stored under key "contenido" in preferences named by the request key. A
                    // later call finds this file through the existence check above.
                    SharedPreferences prefs = this.context.getSharedPreferences(hashRequest, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("contenido", encode);
                    editor.apply();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            List<String> read = readLines(file);

            SharedPreferences prefs = this.context.getSharedPreferences(hashRequest, Context.MODE_PRIVATE);
            String contenido = prefs.getString("contenido", "");

            // The stored value is split on "contenido", and each piece is added as a leg. A single
            // stored polyline gives one entry, the same as a fresh fetch. An empty value adds
            // nothing.
            if(!contenido.isEmpty()){
                for(String line : contenido.split("contenido")){
                    session.walkingLegs.add(line);
                }
            }
        }
    }

    /**
     * Runs only when session.activity reports ready; otherwise it only asks that activity to show
     * its not-ready message.
     */
    private void onRouteClick(int position, View v){
        // ir a travel activity

        if((session.activity.isReady())){

            // Cleared first so that walkingLegs holds only this route's legs: the first leg, then
            // the last.
            session.walkingLegs.clear();

            ProgressDialog progressDialog = ProgressDialog.show(this.context, "Cargando",
                    "Por favor, espere.", true);
            progressDialog.setCancelable(false);

            // The network calls run off the main thread. Dismissing the dialog and starting
            // TravelActivity also happen on this thread.
            Thread thread = new Thread(new Runnable() {
                public void run() {

                    Route route = routes.get(position);

                    // route.steps must be non-empty, since both its first and last entries are
                    // read.
                    Route.RouteStep first = route.steps[0];

                    if(first.kind == Route.StepType.WALKING){

                        try {
                            // The first walk runs from the user's last known location to the start
                            // of the first step.
                            fetchWalkingRoute(session.lastLocation, first.start, position);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    Route.RouteStep last = route.steps[route.steps.length - 1];

                    if(last.kind == Route.StepType.WALKING){
                        try {
                            // The last walk runs from the end of the last step to session.origin.
                            fetchWalkingRoute(last.end, session.origin, position);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    try {
                        // A failure to dismiss is only logged, and TravelActivity still starts.
                        progressDialog.dismiss();
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(context, TravelActivity.class);
                    Bundle bundle = new Bundle();
                    // The route is passed by index under "suggested", with the origin and
                    // destination text.
                    bundle.putInt("suggested", position);
                    bundle.putString("origen",origin);
                    bundle.putString("destino",destination);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });

            thread.start();

        }else{

            session.activity.showNotReady();
        }
    }

    @Override
    public int getCount() {
        // With no routes the count is 1, leaving room for a single "No se encontraron sugerencias"
        // row. routeCount is cached here for getView, 1 for that row too.
        if (routes != null && routes.size() > 0) {
            routeCount = routes.size();
            return routeCount;
        } else {
            routeCount = 1;
            return 1;
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (context != null) {
            // With no routes, getCount set routeCount to 1 while the list size is 0, which selects
            // the placeholder. With one real route, size and routeCount are both 1 and a card is
            // drawn.
            if (routes != null && !(routeCount == 1 && routes.size() != routeCount)) {

                // A position past the list gets back the recycled view unchanged.
                if (position < routes.size()) {

                    Route suggestion = routes.get(position);

                    View view = LayoutInflater.from(this.context).inflate(R.layout.suggested_route_item_complete, parent, false);

                    LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                    RecyclerView myList = view.findViewById(R.id.transbordos);
                    myList.clearFocus();
                    myList.setLayoutManager(horizontalLayoutManager);

                    TransbordoAdapter adapter = new TransbordoAdapter(this.context, suggestion.steps);
                    myList.setAdapter(adapter);

                    TextView t_recorrido = view.findViewById(R.id.t_recorrido);
                    TextView t_total_recorrido = view.findViewById(R.id.t_total_recorrido);
                    TextView dist_recorrido = view.findViewById(R.id.dist_recorrido);
                    TextView desc_recorrido = view.findViewById(R.id.desc_recorrido);

                    // Complete routes get white text on the green card background; others keep
                    // azulLeon text.
                    if(suggestion.complete && context != null){
                        t_recorrido.setTextColor(Color.WHITE);
                        t_total_recorrido.setTextColor(Color.WHITE);
                        dist_recorrido.setTextColor(Color.WHITE);
                        desc_recorrido.setTextColor(Color.WHITE);

                        final View card = view.findViewById(R.id.card_suggested);
                        // setBackground exists only from Jelly Bean onward, so older versions use
                        // setBackgroundDrawable.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            card.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.button_style_green3));
                        } else {
                            card.setBackground(ContextCompat.getDrawable(context, R.drawable.button_style_green3));
                        }
                    }else{
                        t_recorrido.setTextColor(ContextCompat.getColor(context, R.color.azulLeon));
                        t_total_recorrido.setTextColor(ContextCompat.getColor(context, R.color.azulLeon));
                        dist_recorrido.setTextColor(ContextCompat.getColor(context, R.color.azulLeon));
                        desc_recorrido.setTextColor(ContextCompat.getColor(context, R.color.azulLeon));
                    }

                    final int fPosition = position;

                    view.setOnClickListener((View v) -> {
                        onRouteClick(fPosition, v);
                    });

                    if(suggestion.steps != null && suggestion.steps.length > 0 && suggestion.steps[0] != null){
                        Route.RouteStep firstStep = suggestion.steps[0];
                        // When the route has stops, the description names the routeAlias (on page
                        // 1 for cached routes) or else the first stop. Without stops, the first
                        // step's departure is shown if it is set.
                        if(suggestion.stops != null && suggestion.stops.size() > 0 && suggestion.stops.get(0) != null) {
                            String description = "";
                            if(AppState.getInstance().pageIndex == 1 && suggestion.cached){
                                description = "Camina hasta la Parada " + AppState.getInstance().routeAlias;
                            }else {
                                description = "Camina hasta la Parada " + suggestion.stops.get(0).name;
                            }
                            desc_recorrido.setText(description);
                        }else{
                            if(firstStep.departure != null){
                                desc_recorrido.setText(firstStep.departure);
                            }
                        }
                    }
                    try {
                        // The title is both turned into a clock range here and shown as it is in
                        // the total field.
                        t_recorrido.setText(formatTimeRange(suggestion.title));
                    }catch(ParseException e){
                        e.printStackTrace();
                        t_recorrido.setText("");
                    }
                    //"xx min."
                    t_total_recorrido.setText(suggestion.title);
                    //Distancia
                    dist_recorrido.setText(suggestion.subtitle);

                    return view;

                }else{
                    return convertView;
                }
            } else {
                TextView view = new TextView(this.context);
                view.setText("No se encontraron sugerencias");
                return view;
            }
        }
        return convertView;
    }

    /**
     * Returns every line of the file in order. On a read error, the lines read so far are
     * returned.
     */
    public List<String> readLines(File file){
        // This will reference one line at a time
        String line = null;
        List<String> result = new ArrayList<String>();

        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            inputStream = null;
            e.printStackTrace();
        }
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        try {
            while((line = bufferedReader.readLine()) != null) {
                result.add(line);
            }
            bufferedReader.close();
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }

        return result;
    }
}
