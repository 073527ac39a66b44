/*
 * Lets the user pick a start and a destination, asks a remote server for suggested transit routes,
 * and lists them beside saved favorites. Place picks, favorite taps and selectFavorite lead to
 * requestRoute, which sends a Base64-encoded, comma-separated request on a worker thread.
 * onStatusUpdate parses the JSON reply into the shared AppState singleton and starts a thread for
 * walking paths. It then hands the route text to parseSuggestions on the UI thread, which builds
 * Route objects and matches bus legs to their nearest stops. A startup request stores a server
 * message that onResume shows at most once a day.
 */
package app.businfo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.mx.aldador.AddFavoriteActivity;
import com.mx.aldador.MainActivity;
import com.mx.aldador.R;
import com.mx.aldador.ServerConfig;
import com.mx.aldador.WriteLocationActivity;
import com.mx.aldador.adapter.FavoriteAdapter;
import com.mx.aldador.adapter.RouteListAdapter;
import com.mx.aldador.model.AppState;
import com.mx.aldador.model.Route;
import com.mx.aldador.utils.AppHelper;
import com.mx.aldador.utils.BusStop;
import com.mx.aldador.utils.FavoritesDatabase;
import com.mx.aldador.utils.GeoUtils;
import com.mx.aldador.utils.PolylineCodec;
import com.mx.aldador.utils.RemoteFetchTask;
import com.mx.aldador.utils.RouteLoader;
import com.mx.aldador.utils.StatusCallback;
import com.mx.aldador.utils.StopQuery;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as click listener for the add-favorite and save-favorite buttons and as item listener for
 * the favorites list. It also implements both StatusCallback and RemoteFetchTask.ResultCallback,
 * and both of those entry points end in onStatusUpdate.
 */
public class DestinationFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, StatusCallback, RemoteFetchTask.ResultCallback {
    /**
     * Stops of the last route id loaded by the three nearest-stop helpers, which share this list;
     * cachedRouteId records which route id the list belongs to.
     */
    List<BusStop> routeCache;
    private int cachedRouteId;
    /**
     * Fallback values for the getSaved* readers. With nothing stored, the message reads as empty,
     * the date as lastDate and the status as statusNone, so onResume shows no dialog until a
     * startup reply has stored a status.
     */
    public String messageText = "";
    public String lastDate = "2000-01-01";
    /**
     * The stored status value that onResume requires before it shows the saved message.
     */
    public int successStatus = 100;
    private int limit = 100;
    /**
     * Whether the sort dropdown (spinnerLayout) is showing; btnOrdenar toggles it, and a tap on
     * the root view or on either sort button clears it.
     */
    private Boolean dropdownOpen = false;
    public int errorStatus = 101;
    public int statusNone = -1;
    /**
     * Folder pieces that onCreate joins under the app's external files directory as
     * Documents/AldadorUbic/ plus its Sugerencias/ and Openroute/ subfolders.
     */
    private final String baseFolder = "/AldadorUbic/";
    private final String suggestionsFolder = "Sugerencias/";
    private final String logsFolder = "Logs/";
    private final String originDestinoFileName = "origenDestino.txt";
    private final String openrouteFolder = "Openroute/";
    private final String documentsFolder = "Documents";
    /**
     * Set in onCreate from the folder constants; origenDestinoFile is only a File path inside the
     * base folder, and nothing here creates the file itself.
     */
    File suggestionsDir;
    File origenDestinoFile;
    private File openrouteDir;
    private List<String> pendingMessages = new ArrayList<>();
    private Button btnOrigen;
    private ListView favoritesList;
    private ListView suggestedList;
    private Button btnFavorites;
    /**
     * Filled by onStatusUpdate from the "openroute" part of a "vars_clase" entry. Each flag is set
     * only when both points of that leg have a positive latitude, and the worker thread then
     * passes index 0 and 1 of each array to loadRouteCoords as start and end. All four are reset
     * at the start of every reply.
     */
    public boolean hasOriginRoute, hasDestRoute;
    public LatLng[] originRoute = new LatLng[2];
    public LatLng[] destRoute = new LatLng[2];
    private Button btnSuggested;
    private Button btnDestino;
    private Button btnGuardar;
    private Button btnOrdenar;
    private Button btnCaminata;
    private Button btnRecorrido;
    /**
     * Dropdown that holds the two sort buttons; it is shown and hidden by changing its alpha.
     */
    private ConstraintLayout spinnerLayout;
    private LatLng destinationPoint;
    /**
     * Start and end of the current request, set by requestRoute and possibly replaced by
     * "vars_clase" in a reply; parseSuggestions measures each transport step's start against
     * destination for its 500 m test.
     */
    private LatLng origin;
    private LatLng destination;
    private AppState state;
    private int counter = 0;
    /**
     * Becomes true once the user picks a place or starts a route, after which updateCurrentAddress
     * stops rewriting the start text.
     */
    private boolean userPicked;
    /**
     * Location captured when the view is created and again by resetDestinationInput;
     * updateCurrentAddress geocodes only while the current location differs from it.
     */
    private LatLng lastLocation;
    private Button btnAddFavorite;
    private List<FavoritesDatabase.Favorite> favoriteItems;
    private Timer locationTimer;
    /**
     * Zone code 0 to 3, chosen in onCreateView from the geocoded address and a distance. When it
     * is 1, 2 or 3, onActivityResult swaps the start for a fixed point, and requestRoute sends the
     * code as a request field. Picking an origin or a favorite sets it back to 0.
     */
    private int zoneId = 0;
    private String placesApiKey;
    private ProgressBar progressBar;
    /**
     * Set to 1 in onCreate and to 0 in onPause.
     */
    int isActive;

    /**
     * Opens the place-entry screen with request code 200, the same code the add-favorite screen
     * uses. Whether the start or the destination is being chosen travels as the "origen" extra.
     * onActivityResult does not check the request code; it tells the cases apart by the "origen"
     * and "addfavorite" extras of the result.
     */
    private void openWriteLocation(boolean isOrigen) {
        Intent i = new Intent(getContext(), WriteLocationActivity.class);
        Bundle b = new Bundle();
        b.putBoolean("origen", isOrigen);
        i.putExtras(b);
        startActivityForResult(i, 200);
    }

    /**
     * Switches the view to the suggestions tab as tapping btnSuggested does, but also forces both
     * tab texts to white; it is used after a favorite starts a route. btnOrdenar is null-checked
     * here, while the other views are taken to exist.
     */
    private void showSuggestedTab() {
        if (btnOrdenar != null) {
            btnOrdenar.setVisibility(View.VISIBLE);
            btnOrdenar.setEnabled(true);
        }

        btnFavorites.setBackgroundResource(R.drawable.button_style_gray);
        btnSuggested.setBackgroundResource(R.drawable.button_style_red);
        btnFavorites.setTextColor(Color.WHITE);
        btnSuggested.setTextColor(Color.WHITE);
        btnAddFavorite.setVisibility(View.INVISIBLE);

        View view = getView();
        if (view != null) {
            View lista = view.findViewById(R.id.list_suggested);
            lista.setVisibility(View.VISIBLE);
            View lista2 = view.findViewById(R.id.list_favorites);
            lista2.setVisibility(View.INVISIBLE);
        }
    }

    // Nearest stop of the route; the stop list is reloaded when the route changes
    private BusStop nearestStop(LatLng pto, int idRuta, int dir) {
        // The cache is keyed by route id alone. A call with the same id and another dir reuses the
        // stops loaded for the earlier dir, and a route with no stops is queried again on every
        // call.
        if (routeCache == null || routeCache.size() == 0 || cachedRouteId != idRuta) {

            routeCache = StopQuery.getStopsByRoute(getContext(), idRuta, dir);
            cachedRouteId = idRuta;
        }

        // Linear scan for the smallest distance, where the strict comparison keeps the earliest
        // stop on ties: stops at 300 m, 120 m and 120 m give the second one. Returns null when pto
        // is null or the route has no stops.
        if (pto != null && routeCache.size() > 0) {
            BusStop selected= routeCache.get(0);
            double min = GeoUtils.distanceMeters(pto, selected.location);

            for (int i = 0; i < routeCache.size(); i++) {
                BusStop actual = routeCache.get(i);
                double otherDist = GeoUtils.distanceMeters(pto, actual.location);

                if (min > otherDist) {
                    selected = actual;
                    min = otherDist;
                }
            }

            return selected;
        }

        return null;
    }

    /**
     * Same search as nearestStop but ignoring the first cached stop. Because it reads index 1, the
     * route needs at least two stops. parseSuggestions uses it for the "to" stop of the X-14 C1
     * and C2 lines.
     */
    private BusStop nearestStopFromSecond(LatLng pto, int idRuta, int dir) {
        if (routeCache == null || routeCache.size() == 0 || cachedRouteId != idRuta) {

            routeCache = StopQuery.getStopsByRoute(getContext(), idRuta, dir);
            cachedRouteId = idRuta;
        }

        if (pto != null && routeCache.size() > 0) {
            BusStop selected= routeCache.get(1);
            double min = GeoUtils.distanceMeters(pto, selected.location);

            for (int i = 1; i < routeCache.size(); i++) {
                BusStop actual = routeCache.get(i);
                double otherDist = GeoUtils.distanceMeters(pto, actual.location);

                if (min > otherDist) {
                    selected = actual;
                    min = otherDist;
                }
            }

            return selected;
        }

        return null;
    }

    /**
     * Same search as nearestStop but leaving out the last cached stop. With a single stop the loop
     * does not run, and that stop, which seeds the search, is returned.
     */
    private BusStop nearestStopExceptLast(LatLng pto, int idRuta, int dir) {
        if (routeCache == null || routeCache.size() == 0 || cachedRouteId != idRuta) {

            routeCache = StopQuery.getStopsByRoute(getContext(), idRuta, dir);
            cachedRouteId = idRuta;
        }

        if (pto != null && routeCache.size() > 0) {
            BusStop selected= routeCache.get(0);
            double min = GeoUtils.distanceMeters(pto, selected.location);

            for (int i = 0; i < routeCache.size()-1; i++) {
                BusStop actual = routeCache.get(i);
                double otherDist = GeoUtils.distanceMeters(pto, actual.location);

                if (min > otherDist) {
                    selected = actual;
                    min = otherDist;
                }
            }

            return selected;
        }

        return null;
    }

    /**
     * Hides the soft keyboard using the destination button's window token; any failure is only
     * printed.
     */
    private void hideKeyboard() {
        try {
            if (getContext() != null && btnDestino != null) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(btnDestino.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Walking paths are cached in shared preferences named after both endpoints
    private void loadRouteCoords(LatLng inicio, LatLng final_) {
        // Runs on the worker thread started by onStatusUpdate, so the blocking HTTP call below
        // stays off the UI thread. Preference files live in dataDir/shared_prefs as their name
        // plus ".xml", so this checks whether getSharedPreferences has already written one for
        // this pair of endpoints.
        String nombrearchivo = AppHelper.encodeCoordinates(inicio) + "_" + AppHelper.encodeCoordinates(final_) + ".txt";
        File file = new File(getContext().getApplicationInfo().dataDir + "/shared_prefs//" + nombrearchivo + ".xml");
        boolean existe = true;
        // The reversed name is tried too, so a path cached for A to B also serves B to A;
        // nombrearchivo then names whichever file exists.
        if (!file.exists()) {
            String nombreInverso = AppHelper.encodeCoordinates(final_) + "_" + AppHelper.encodeCoordinates(inicio) + ".txt";
            file = new File(getContext().getApplicationInfo().dataDir + "/shared_prefs//" + nombreInverso + ".xml");
            existe = file.exists();
            if (existe) {
                nombrearchivo = nombreInverso;
            }
        }

        if (!existe) {
            // The polyline only gathers points here for encoding; its width and colour play no
            // further part in this method.
            com.google.android.gms.maps.model.PolylineOptions polyline = new com.google.android.gms.maps.model.PolylineOptions().width(5).color(Color.BLUE).geodesic(true);

            String inputLine;
            StringBuilder sb = new StringBuilder();
            // openrouteservice takes points as longitude,latitude. The key is state.walkingApiKey,
            // which comes from key_openroute.
            String requestUrl = ServerConfig.walkingUrl + "/v2/directions/foot-walking?api_key=" + state.walkingApiKey + "&start=" + inicio.longitude + "," + inicio.latitude + "&end=" + final_.longitude + "," + final_.latitude;
            try {
                URL url = new URL(requestUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // 15-second connect and read timeouts; a timeout throws into the catch below.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-type", "application/json");
                int status = conn.getResponseCode();
                // Any status other than 200 leaves the buffer empty, so nothing is parsed or
                // cached and no leg is added.
                if (status == 200) {
                    BufferedInputStream responseStream = new BufferedInputStream(conn.getInputStream());
                    BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
                    while ((inputLine = responseStreamReader.readLine()) != null) {
                        sb.append(inputLine);
                    }
                }
                conn.disconnect();

                if (!sb.toString().isEmpty()) {
                    JSONObject resultJsonObj = new JSONObject(sb.toString());


                    // The reply is GeoJSON: the first feature's geometry holds the path as
                    // [longitude, latitude] pairs, which is why index 1 becomes the latitude
                    // below.
                    JSONArray features = resultJsonObj.getJSONArray("features");
                    JSONObject feature = (JSONObject) features.get(0);
                    JSONObject geometry = feature.getJSONObject("geometry");
                    JSONArray coords = geometry.getJSONArray("coordinates");

                    for (int i = 0; i < coords.length(); i++) {
                        JSONArray currentPoint = (JSONArray) coords.get(i);
                        // Example: the pair [10.0, 20.0] becomes LatLng(20.0, 10.0).
                        polyline.add(new LatLng(Double.parseDouble(currentPoint.get(1).toString()), Double.parseDouble(currentPoint.get(0).toString())));
                    }

                    // The same encoded polyline goes into state.openrouteWalkingLegs and is cached under key
                    // "contenido" for the next request with these endpoints.
                    String encodedPoints = PolylineCodec.encodePolyline(polyline.getPoints());
                    state.openrouteWalkingLegs.add(encodedPoints);
                    SharedPreferences AppPreferences = getContext().getSharedPreferences(nombrearchivo, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = AppPreferences.edit();
                    editor.putString("contenido", encodedPoints);
                    editor.apply();
                }

            } catch (Exception ex) {
                // Timeouts, bad JSON and an empty features array all end here, and openrouteWalkingLegs is left
                // without this path.
                ex.printStackTrace();
            }
        } else {
            List<String> routeList = readLines(file);
            // The cached value is read back from the same preference name under key "contenido";
            // an empty value adds nothing.
            SharedPreferences AppPreferences = getContext().getSharedPreferences(nombrearchivo, Context.MODE_PRIVATE);
            // Each piece of the cached value is added to openrouteWalkingLegs. A value without the word
            // "contenido" adds exactly one entry.
            String encodedPoints = AppPreferences.getString("contenido", "");
            if (!encodedPoints.isEmpty()) {
                String[] polys = encodedPoints.split("contenido");
                for (String polyStr : polys) {
                    state.openrouteWalkingLegs.add(polyStr);
                }
            }
        }
    }

    /**
     * Called from the confirmation dialog in confirmDeleteFavorite. The dialog arguments are not
     * used, and the list is rebuilt from the database after the delete.
     */
    private void deleteFavorite(FavoritesDatabase.Favorite fav, DialogInterface dialog, int which) {
        FavoritesDatabase db = new FavoritesDatabase(getContext());
        db.deleteFavorite(fav.id);
        loadFavorites();
    }

    /**
     * Shows a one-button dialog. It must run on the UI thread, which is why code on background
     * threads goes through showError instead.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton("Aceptar", null);
        builder.setMessage(message);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The button opens the store listing for the app's package through a market: URI. It is
     * reached through showUpdateRequired when a route reply has header status 100.
     */
    private void showUpdateDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String appPackage = "com.mx.aldador";
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
                startActivity(i);
            }
        });
        builder.setMessage(message);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Saves the current location as the favorite's origin, together with state.origin, which holds
     * the chosen destination throughout this class. It also stores both button texts and the typed
     * alias, then reloads the list.
     */
    private void saveFavorite(EditText input, DialogInterface dialog, int which) {
        String alias = input.getText().toString();
        FavoritesDatabase db = new FavoritesDatabase(getContext());
        db.addFavorite(alias, state.getLocation(), state.origin, btnOrigen.getText().toString(), btnDestino.getText().toString());
        loadFavorites();
    }

    /**
     * Both place buttons are disabled so that a second tap cannot start another picker; onResume
     * enables them again.
     */
    private void pickDestination(View view1) {
        btnOrigen.setEnabled(false);
        btnDestino.setEnabled(false);
        openWriteLocation(false);
    }

    /**
     * Same as pickDestination, but asks the picker for the start.
     */
    private void pickOrigin(View view1) {
        btnOrigen.setEnabled(false);
        btnDestino.setEnabled(false);
        openWriteLocation(true);
    }

    /**
     * Shows the part of state.routeName before the first comma; a null or empty name is set
     * unchanged.
     */
    private void setOriginText() {
        String address = state.routeName;
        if (address != null && address.length() > 0) {
            if (state.routeName.contains(",")) {
                address = state.routeName.split(",")[0];
            }
        }
        btnOrigen.setText(address);
    }

    /**
     * Rebuilds the adapter from the database on each call and passes this fragment to it. Does
     * nothing before favoritesList exists, and errors are only printed.
     */
    private void loadFavorites() {
        try {
            if (favoritesList != null) {
                favoriteItems = new FavoritesDatabase(getContext()).getFavorites();
                FavoriteAdapter adapter = new FavoriteAdapter(getContext(), this, favoriteItems);
                favoritesList.setAdapter(adapter);
                favoritesList.setOnItemClickListener(this);
                favoritesList.requestFocus();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showSortedByDistance() {
        if (state.routes != null && state.routes.size() > 0) {
            // Routes are ordered by the distance in their subtitle ("4.57 km"), compared as numbers.
            Collections.sort(state.routes, (route, routeToCompare) -> Double.compare(Double.parseDouble(route.subtitle.replaceAll("km", "").trim()), Double.parseDouble(routeToCompare.subtitle.replaceAll("km", "").trim())));

            // After sorting, only the first route is marked complete, and transfers receives the
            // distance in metres: "4.57 km" gives 4570. A subtitle that is not a number throws
            // NumberFormatException out of this method.
            if (state.routes.size() > 0) {
                for (int i = 0; i < state.routes.size(); i++) {
                    state.routes.get(i).complete = false;
                    if (i == 0) {
                        state.routes.get(i).complete = true;
                    }

                    com.mx.aldador.model.Route thisRoute = state.routes.get(i);
                    Double distanceKm = Double.valueOf(Double.parseDouble(thisRoute.subtitle.replaceAll("km", "").trim()));

                    thisRoute.transfers = (int) Math.round(distanceKm.doubleValue() * 1000);
                    state.routes.get(i).transfers = thisRoute.transfers;
                }
            }

            // A new adapter is built with the sorted list and the current button texts instead of
            // reusing the old one.
            BaseAdapter adapter = new RouteListAdapter(getContext(), state.routes, btnOrigen.getText().toString(), btnDestino.getText().toString());
            suggestedList.setAdapter(adapter);
            suggestedList.requestFocus();
            adapter.notifyDataSetChanged();
        }

    }

    private void showSortedByTime() {
        if (state.routes != null && state.routes.size() > 0) {
            // While comparing, each title is parsed as hours and minutes, and the total is stored
            // in duration. "1h 25min" splits on "h" into "1" and " 25min", giving 85. "40min" has
            // no "h" and gives 40, so the 40-minute route sorts first.
            Collections.sort(state.routes, new Comparator<com.mx.aldador.model.Route>() {
                @Override
                public int compare(com.mx.aldador.model.Route route1, com.mx.aldador.model.Route route2) {
                    String[] time = route1.title.split("h");
                    if (time.length > 1) {
                        int horas = Integer.parseInt(time[0].trim());
                        int minutos = Integer.parseInt(time[1].replaceAll("min", "").trim());

                        route1.duration = (horas * 60) + minutos;
                    } else {
                        int minutos = Integer.parseInt(time[0].replaceAll("min", "").trim());
                        route1.duration = (minutos);
                    }


                    time = route2.title.split("h");
                    if (time.length > 1) {
                        int horas = Integer.parseInt(time[0].trim());
                        int minutos = Integer.parseInt(time[1].replaceAll("min", "").trim());

                        route2.duration = (horas * 60) + minutos;
                    } else {
                        int minutos = Integer.parseInt(time[0].replaceAll("min", "").trim());

                        route2.duration = (minutos);
                    }


                    // Subtraction is enough because durations are small minute counts.
                    return (route1.duration - route2.duration);
                }
            });

            // Only the fastest route is marked complete.
            if (state.routes.size() > 0) {
                for (int i = 0; i < state.routes.size(); i++) {
                    state.routes.get(i).complete = false;
                    if (i == 0) {
                        state.routes.get(0).complete = true;
                    }
                }
            }

            BaseAdapter adapter = new RouteListAdapter(getContext(), state.routes, btnOrigen.getText().toString(), btnDestino.getText().toString());
            suggestedList.setAdapter(adapter);
            suggestedList.requestFocus();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns the newline-separated route text into state.routes and shows it; onStatusUpdate posts
     * it to the UI thread. Each line is ';'-separated: field 0 is the subtitle (distance), 1 the
     * title (time), and 2 the parenthesised steps joined by "::" with a numeric cache flag as the
     * last piece. Each step is ':'-separated: 0 headsign, 1 label, 2-5 start and end
     * latitude/longitude, 6 line name, 7 WALKING or TRANSPORT. Transport steps add 8 arrival, 9
     * code, 10 stop name and 11 duration.
     */
    private void parseSuggestions(String data) {
        View view = getView();
        List<String> suggestions = new ArrayList<>();
        String[] items = data.split("\\n");

        List<String> lstItems = Arrays.asList(items);
        List<String> itemsToProcess = new ArrayList<>();
        state.routes = new ArrayList<>();

        // First pass: records which lines have more than one TRANSPORT step. Each is recorded by
        // its position among the lines that contain "TRANSPORT", so the second pass can look it up
        // with its own counter.
        ArrayList<Integer> idxMultimodal = new ArrayList<>();
        {
            int i = 0;
            int numTrans = 0;
            for (String suggestion : lstItems) {
                try {
                    // Only lines mentioning TRANSPORT go on to the second pass; walking-only lines
                    // still run through this pass but cannot be recorded as multimodal.
                    if (suggestion.contains("TRANSPORT")) {
                        itemsToProcess.add(suggestion);
                    }

                    String[] fields = suggestion.split(";");
                    fields[2] = fields[2].replace("(", "");
                    fields[2] = fields[2].replace(")", "");

                    String[] stepsAndFlag = fields[2].split("::");
                    // Example: "(a::b::99)" loses its parentheses, and the last "::" piece gives
                    // flag 99. The replace below leaves "a::b::", and split drops the trailing
                    // empty piece, giving steps a and b.
                    int cacheFlag = Integer.valueOf(stepsAndFlag[stepsAndFlag.length - 1]);

                    if (cacheFlag != 99) {
                        // These ids are discarded by the clear after this pass, so selectedIds
                        // ends up holding only the second pass's entries.
                        state.selectedIds.add(cacheFlag);
                    }

                    fields[2] = fields[2].replace("::" + String.valueOf(cacheFlag), "::");
                    String[] steps = fields[2].split("::");
                    for (String step : steps) {
                        String[] stepValues = step.split(":");
                        if (stepValues[7].equals("TRANSPORT")) {
                            numTrans++;
                        }
                    }
                    if (numTrans > 1) {
                        idxMultimodal.add(i);
                    }
                    // i counts only the lines the second pass parses, as that pass's i does.
                    if (suggestion.contains("TRANSPORT")) i++;
                    numTrans = 0;
                } catch (Exception ex) {

                }
            }
        }


        // Cleared so that selectedIds holds, from the pass below, the positions of suggestions
        // whose flag is not 99.
        state.selectedIds.clear();
        {
            int i = 0;
            for (String suggestion : itemsToProcess) {
                Route route;
                String[] steps;
                Boolean busEntry;
                Boolean firstRoute;
                try {
                    firstRoute = true;
                    String[] fields = suggestion.split(";");
                    route = new Route();
                    // Marks the first parsed suggestion as complete, or the second when the first
                    // was parsed but not added; i counts parsed suggestions, not added routes.
                    if (i == 0 || (state.routes.size() == 0 && i == 1)) {
                        route.complete = true;
                    }
                    route.subtitle = fields[0];
                    route.title = fields[1];

                    fields[2] = fields[2].replace("(", "");
                    fields[2] = fields[2].replace(")", "");

                    String[] stepsAndFlag = fields[2].split("::");
                    int cacheFlag = Integer.valueOf(stepsAndFlag[stepsAndFlag.length - 1]);

                    if (cacheFlag != 99) {
                        // i is the count of suggestions parsed so far, so it can differ from the
                        // route's position in state.routes when an earlier suggestion was parsed
                        // but not added.
                        state.selectedIds.add(i);
                        route.cached = true;
                    }

                    fields[2] = fields[2].replace("::" + String.valueOf(cacheFlag), "::");
                    steps = fields[2].split("::");

                    route.steps = new Route.RouteStep[steps.length];
                    busEntry = false;
                } catch (Exception ex) {
                    // A line whose header fields fail to parse is dropped without advancing i.
                    continue;
                }

                // A step that fails to parse discards the whole suggestion
                boolean stepFailed = false;
                for (int j = 0; j < steps.length; j++) {
                    try {

                        String step = steps[j];
                        String[] stepValues = step.split(":");

                        Route.RouteStep routeStep = new Route.RouteStep();
                        routeStep.headsign = stepValues[0];
                        routeStep.label = stepValues[1];
                        // Fields 2 and 3 are the start latitude and longitude, and 4 and 5 the
                        // end.
                        routeStep.start = new LatLng(new Double(stepValues[2]).doubleValue(), new Double(stepValues[3]).doubleValue());
                        routeStep.end = new LatLng(new Double(stepValues[4]).doubleValue(), new Double(stepValues[5]).doubleValue());
                        routeStep.lineName = stepValues[6];

                        // Walking legs at the very start and end of a route lose their line name;
                        // the check compares this step's text with the first and last step.
                        if (stepValues[7].equals("WALKING")) {
                            routeStep.kind = Route.StepType.WALKING;
                            if (steps[0].equals(step)) {
                                routeStep.lineName = "";
                            }

                            if (steps[steps.length - 1].equals(step)) {
                                routeStep.lineName = "";
                            }
                        } else {
                            routeStep.kind = Route.StepType.TRANSPORT;
                            routeStep.arrival = stepValues[8];
                            routeStep.code = stepValues[9];
                            routeStep.stopName = stepValues[10];
                            routeStep.duration = Integer.parseInt(stepValues[11]);
                            // warnings gathers the step codes and notices the stop names. A
                            // suggestion with no transport step leaves notices empty and is not
                            // added below.
                            route.warnings.add(routeStep.code);
                            route.notices.add(routeStep.stopName);
                            // The stop name is the line name looked up in RouteLoader, and only
                            // the first matching rewrite applies. "A-12 R1" becomes "A-12 -ramal",
                            // and "45-O" inside a name becomes "45-Ote".
                            String queryStr = routeStep.stopName;
                            Boolean power = false;
                            int idx2 = queryStr.indexOf("R1");
                            if (idx2 >= 0) {
                                queryStr = routeStep.stopName.replace("R1", "-ramal");
                            } else if(routeStep.stopName.contains("45-O") || routeStep.stopName.equals("A-45-O")) {
                                queryStr = routeStep.stopName.replace("45-O", "45-Ote");
                            } else if(routeStep.stopName.contains("45-P") || routeStep.stopName.equals("A-45-P")) {
                                queryStr = routeStep.stopName.replace("45-P", "45-Pte");
                            } else if(routeStep.stopName.contains("56 N") || routeStep.stopName.equals("A-56 N")) {
                                queryStr = routeStep.stopName.replace("56 N", "56-Nte");
                            }
                            // A name containing "PB" keeps only the part before it, and power then
                            // keeps the code below from choosing the direction.
                            if (queryStr.contains("PB")) {
                                power = true;
                                String[] parts = queryStr.split("PB");
                                queryStr = parts[0].trim();
                            }

                            // Up to three lookups: the name as is with mode 0, then without
                            // hyphens with mode 2, then with "ramal" shortened to "r". "A-12
                            // -ramal" tries "A12 ramal" and then "A12 r". Without a match, the
                            // step gets no path and no stops.
                            com.mx.aldador.utils.Route info = RouteLoader.findRoute(getContext(), queryStr, 0);
                            if (info == null) {
                                queryStr = queryStr.replace("-", "");
                                info = RouteLoader.findRoute(getContext(), queryStr, 2);
                                if (info == null) {
                                    queryStr = queryStr.replace("ramal", "r");
                                    info = RouteLoader.findRoute(getContext(), queryStr, 2);
                                }
                            }
                            if (routeStep.code != null) {
                                if (routeStep.code != null && info != null) {
                                    route.paths.add(info);
                                    int pathId = info.forwardCode;
                                    // The forward code and direction 1 are the default. A
                                    // hyphenated code without "PB" switches to the return code and
                                    // direction 2 when the line's direction is null, empty, or
                                    // starts with a character other than the code's first.
                                    // Example: code "X-3" with a direction starting "Y" picks the
                                    // return code.
                                    int selectedDir = 1;
                                    if (routeStep.code.contains("-")) {
                                        if(!power) {
                                            String[] codeValues = routeStep.code.split("-");
                                            if (info.direction == null || info.direction.equals("") || info.direction.charAt(0) != codeValues[0].charAt(0)) {
                                                pathId = info.returnCode;
                                                selectedDir = 2;
                                            }
                                        }

                                    }
                                    // endPoint is the step's start in every case. The condition
                                    // only toggles busEntry, which nothing reads except this same
                                    // test on a later transport step of the same suggestion.
                                    LatLng endPoint = routeStep.start;
                                    double distToEnd = GeoUtils.distanceMeters(endPoint, destination);

                                    if((idxMultimodal.contains(i) && !busEntry) || distToEnd <= 500) {
                                        endPoint = routeStep.start;
                                        busEntry = !busEntry;
                                    }

                                    // from is the stop nearest the step's end point and to is the
                                    // one nearest its start, both on pathId in selectedDir.
                                    BusStop from = nearestStop(routeStep.end, pathId, selectedDir);

                                    // For the first transport step of a route, when the reply
                                    // carried an auxLocation pair, from is taken near trail[1],
                                    // the modified point. onStatusUpdate adds trail points only in
                                    // pairs, so index 1 exists once the size is positive.
                                    if(state.trail != null && state.trail.size() > 0 && (firstRoute && routeStep.kind == Route.StepType.TRANSPORT)) {
                                        from = nearestStop(state.trail.get(1), pathId, selectedDir);
                                        firstRoute = false;
                                    }
                                    BusStop to = nearestStop(endPoint, pathId, selectedDir);

                                    if(!info.useRouteId) {
                                        // Example: in direction 1, from.id 40 and to.id 12 mean
                                        // the trip runs against the stop order. The direction then
                                        // becomes 2, pathId becomes the return code, and both
                                        // stops are looked up again. Both stops being null
                                        // triggers the same retry.
                                        if (from != null && to != null && from.id > to.id) {
                                            selectedDir = selectedDir == 1 ? 2 : 1;
                                            pathId = info.forwardCode == pathId ? info.returnCode : info.forwardCode;
                                            from = nearestStop(routeStep.end, pathId, selectedDir);
                                            to = nearestStop(endPoint, pathId, selectedDir);
                                        } else if(from == null && to == null) {
                                            selectedDir = selectedDir == 1 ? 2 : 1;
                                            pathId = info.forwardCode == pathId ? info.returnCode : info.forwardCode;
                                            from = nearestStop(routeStep.end, pathId, selectedDir);
                                            to = nearestStop(endPoint, pathId, selectedDir);
                                        }
                                    }
                                    // Single-direction lines are searched by routeId rather than
                                    // pathId. After a flip, only from is recomputed.
                                    if(info.useRouteId) {
                                        from = nearestStop(routeStep.end, info.routeId, selectedDir);
                                        to = nearestStop(endPoint, info.routeId, selectedDir);
                                        if (from != null && to != null && from.id > to.id) {
                                            selectedDir = selectedDir == 1 ? 2 : 1;
                                            pathId = info.forwardCode == pathId ? info.returnCode : info.forwardCode;
                                            from = nearestStop(routeStep.end, info.routeId, selectedDir);
                                        }

                                        // These two line names ignore the chosen direction: pathId
                                        // is the forward code, from comes from direction 1 without
                                        // its last stop, and to comes from direction 2 without its
                                        // first stop. The direction is reported as 1.
                                        if(queryStr.equals("X-14 C1")) {
                                            pathId = info.forwardCode;
                                            from = nearestStopExceptLast(routeStep.end, info.routeId, 1);
                                            to = nearestStopFromSecond(endPoint, info.routeId, 2);
                                            selectedDir = 1;
                                        } else if(queryStr.equals("X-14 C2")) {
                                            pathId = info.forwardCode;
                                            from = nearestStopExceptLast(routeStep.end, info.routeId, 1);
                                            to = nearestStopFromSecond(endPoint, info.routeId, 2);
                                            selectedDir = 1;
                                        }
                                    }

                                    // endIndex holds the path code, and startIndex holds the
                                    // direction number, 1 or 2.
                                    routeStep.from = from;
                                    routeStep.to = to;
                                    // Stop ids rise along the direction of travel (see above).
                                    if (from != null && to != null) routeStep.stopCount = to.id - from.id;
                                    routeStep.path = info;
                                    routeStep.endIndex = pathId;
                                    routeStep.startIndex = selectedDir;

                                    // route.stops collects only the boarding stop of each matched
                                    // transport step.
                                    if (from != null) {
                                        route.stops.add(from);
                                    }
                                }
                            }

                        }
                        // Walking steps, and transport steps without a matching path, are stored
                        // too, with from and to left null.
                        route.steps[j] = routeStep;
                    } catch(Exception ex) {
                        stepFailed = true;
                        break;
                    }
                }

                // One bad step drops the whole suggestion, and i is not advanced for it.
                if (stepFailed) {
                    continue;
                }

                try {
                    // A route is kept only if at least one transport step set a stop name; i
                    // advances either way.
                    if (route.steps.length >= 1 && route.notices != null && route.notices.size() > 0) {
                        state.routes.add(route);
                    }
                    i++;
                } catch (Exception ex) {

                }
            }
        }


        // suggestedList is first assigned here, which is why other methods null-check it. An empty
        // result leaves the list without an adapter.
        if (view != null) {
            if(state.routes != null) {
                suggestedList = (ListView) view.findViewById(R.id.list_suggested);
                suggestedList.setItemsCanFocus(false);

                if (state.routes != null && state.routes.size() > 0) {
                    BaseAdapter adapter = new RouteListAdapter(getContext(), state.routes, btnOrigen.getText().toString(), btnDestino.getText().toString());
                    suggestedList.setAdapter(adapter);
                    suggestedList.requestFocus();
                } else {
                    if (suggestedList != null) {
                        suggestedList.setAdapter(null);
                    }
                }
            }
        }
        if (view != null) {
            View lista = view.findViewById(R.id.list_suggested);
            lista.setVisibility(View.VISIBLE);
        }
        // setting INVISIBLE hides the bar at once, and the fade sets its alpha back to 0 before
        // requestRoute fades it in again.
        progressBar.animate().alpha(0f).setDuration(1000).start();
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * NFD splits an accented letter into its base letter and a combining mark, and the regex drops
     * the marks: "café" becomes "cafe" and "ñ" becomes "n".
     */
    public static String removeAccents(String cadena) {
        return Normalizer.normalize(cadena, Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
    }

    /**
     * Clears earlier suggestions, shows the progress bar, builds the route request from the two
     * points and the button texts, and sends it when the network is up. The reply arrives in
     * onStatusUpdate on the worker thread started by sendRouteRequest.
     */
    private void requestRoute(LatLng pto1, LatLng pto2) {
        // getView is used here without a null check, so the method needs the view to exist.
        View lista2 = getView().findViewById(R.id.list_favorites);
        lista2.setVisibility(View.INVISIBLE);
        btnAddFavorite.setVisibility(View.INVISIBLE);
        // From now on, updateCurrentAddress no longer overwrites the start text.
        userPicked = true;
        try {

            View view = getView();
            if (view != null) {
                View lista = view.findViewById(R.id.list_suggested);
                lista.setVisibility(View.VISIBLE);
            }


            progressBar.animate().alpha(0f).setDuration(1000).start();
            progressBar.setVisibility(View.INVISIBLE);

            if (suggestedList != null) {
                suggestedList.setAdapter(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // An earlier start is kept; pto1 fills it only when none is set.
        if (state.lastLocation == null) {
            state.lastLocation = pto1;
        }

        View view = getView();
        if (view != null) {
            // The list stays hidden and the bar visible until onStatusUpdate or parseSuggestions
            // restores them.
            View lista = view.findViewById(R.id.list_suggested);
            lista.setVisibility(View.INVISIBLE);
        }

        progressBar.setVisibility(View.VISIBLE);
        progressBar.animate().alpha(1f).setDuration(1000).start();

        origin = pto1;
        destination = pto2;
        String vName = "0";

        // The version name is sent as the last field; "0" is sent when it cannot be read.
        try {
            vName = getContext().getApplicationContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            state.versionName = vName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String pto1Str = btnOrigen.getText().toString();
        String pto2Str = btnDestino.getText().toString();

        if (!pto1Str.isEmpty()) {
            // Keeps letters, marks, digits, punctuation, separators, format and surrogate
            // characters, and whitespace. Code points in the symbol and control categories, which
            // include most emoji, are removed before accents are stripped.
            pto1Str = pto1Str.replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]", ""); //Remove emoji chart
            pto1Str = removeAccents(pto1Str);
        }

        if (!pto2Str.isEmpty()) {
            pto2Str = pto2Str.replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]", "");//Remove emoji chart
            pto2Str = removeAccents(pto2Str);
        }

        // The request is positional and comma-separated, with opcode 7. The fields are: deviceId,
        // start latitude/longitude, destination latitude/longitude, start and destination names,
        // zoneId, default location latitude/longitude, startAlias, endAlias and the version. The
        // names are expected without commas, which is why the buttons usually hold text cut at the
        // first comma.
        String request = "7, " + state.deviceId + "," + pto1.latitude + "," + pto1.longitude + "," + pto2.latitude + "," + pto2.longitude + "," + pto1Str + "," + pto2Str + "," + zoneId + "," + state.defaultLocation.latitude + "," + state.defaultLocation.longitude +
                "," + state.startAlias + "," + state.endAlias + "," + vName;

        // Without a network, the bar is hidden and the activity shows its no-internet dialog,
        // while the suggestion list stays hidden.
        if (state.activity.isNetworkAvailable()) {
            sendRouteRequest(request);
        } else {
            progressBar.setVisibility(View.INVISIBLE);

            state.activity.showNoInternetDialog();
        }
    }

    /**
     * Reads the version name the same way requestRoute does and hands the startup request to
     * sendHeaderRequest, whose reply goes to onStartupResponse on that worker thread.
     */
    private void sendStartup() {
        String vName = "0";

        try {
            vName = getContext().getApplicationContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Startup request with opcode 10: deviceId, default location latitude/longitude, version.
        // It is sent once, only when the network is available, and never retried.
        String request = "10," + state.deviceId + "," + state.defaultLocation.latitude + "," + state.defaultLocation.longitude
                + "," + vName;

        try {
            if (state.activity.isNetworkAvailable()) {
                sendHeaderRequest(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for both location permissions, with request code 1, only when neither is granted;
     * nothing happens when the fragment is detached.
     */
    private void requestLocationPermission() {
        if (getActivity() == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    /**
     * saveDate, saveStatus and the getSaved* readers share the "Messagge_txt" preference file with
     * keys "fecha", "status" and "message"; commit writes synchronously.
     */
    public void saveDate(String date) {
        SharedPreferences AppPreferences = getContext().getSharedPreferences("Messagge_txt", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = AppPreferences.edit();
        editor.putString("fecha", date);
        editor.commit();
    }

    /**
     * Called from onStartupResponse on the startup thread with the header's status and message.
     */
    public void saveStatus(int status, String message) {
        SharedPreferences AppPreferences = getContext().getSharedPreferences("Messagge_txt", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = AppPreferences.edit();
        editor.putInt("status", status);
        editor.putString("message", message);
        editor.commit();
    }

    /**
     * Each "<icon></icon>" marker becomes "_", and an ImageSpan draws the menu drawable over the
     * first underscore of the rendered text. That underscore is the first marker unless the
     * message already had one. Example: "Toca <icon></icon> aqui" renders as "Toca _ aqui", and
     * the image covers index 5. The dialog cannot be cancelled and closes only with its button.
     */
    public void showMessageDialog(String mensaje) {
        try {
            SpannableString spannableString;
            int space;
            if (mensaje.contains("<icon></icon>")) {
                mensaje = mensaje.replace("<icon></icon>", "_");
                space = Html.fromHtml("<Big>" + mensaje + "</Big>").toString().indexOf("_");
                spannableString = new SpannableString(Html.fromHtml("<Big>" + mensaje + "</Big>"));

                Drawable image = ContextCompat.getDrawable(getContext(), R.drawable.menu);
                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BASELINE);
                spannableString.setSpan(imageSpan, space, space + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                spannableString = new SpannableString(Html.fromHtml("<Big>" + mensaje + "</Big>"));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(spannableString);
            builder.setCancelable(false);
            builder.setPositiveButton("Aceptar", null);
            AlertDialog alert = builder.create();

            alert.show();
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Run by the location timer every 20 seconds on the timer's thread, so the blocking geocoder
     * call stays off the UI thread and only setOriginText is posted back. It geocodes
     * state.defaultLocation. lastLocation is not updated here, so once the locations differ, every
     * tick geocodes again until the user picks a place.
     */
    public void updateCurrentAddress() {
        if (!userPicked && lastLocation != null && state.getLocation() != null && !lastLocation.equals(state.getLocation())) {
            Context context = getContext();

            if (context == null) {
                return;
            }

            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            String result = "";
            try {
                List<Address> addresses = geocoder.getFromLocation(state.defaultLocation.latitude, state.defaultLocation.longitude, 1);
                state.routeName = addresses.get(0).getAddressLine(0);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        setOriginText();
                    });
                }
            } catch (Exception e) {
                // On failure, the stored name becomes "Sin Ubicación", but the button text is left
                // as it was.
                e.printStackTrace();
                result = "Sin Ubicación";

                state.routeName = result;
            }
        }
    }

    /**
     * Asks before deleting: "Si" calls deleteFavorite, and any error while building the dialog is
     * ignored.
     */
    public void confirmDeleteFavorite(FavoritesDatabase.Favorite fav) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Advertencia");
            builder.setMessage("Vas a borrar favorito, ¿Deseas continuar?");
            builder.setPositiveButton("Si", (dialog, which) -> deleteFavorite(fav, dialog, which));
            builder.setNegativeButton("Cancelar", null);
            builder.create().show();
        } catch (Exception ex) {

        }
    }

    /**
     * Reverse-geocodes state.defaultLocation on the calling thread and stores the first address
     * line in state.routeName. Both callers, onCreateView and resetDestinationInput, run on the UI
     * thread. No result, or any error, stores "Sin Ubicación" instead.
     */
    public void resolveCurrentAddress(Context context) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        String result = "";
        try {
            List<Address> addresses = geocoder.getFromLocation(state.defaultLocation.latitude, state.defaultLocation.longitude, 1);
            result = addresses.get(0)
                    .getAddressLine(0);

            state.routeName = result;
        } catch (Exception e) {
            e.printStackTrace();
            result = "Sin Ubicación";
            state.routeName = result;
        }
    }


    /**
     * Leaves the suggestion list visible but with no adapter, and hides the progress bar; it is
     * used when the place picker returns no data.
     */
    public void hideSuggestions() {
        try {
            View view = getView();
            if (view != null) {
                View lista = view.findViewById(R.id.list_suggested);
                lista.setVisibility(View.VISIBLE);
            }
            progressBar.animate().alpha(0f).setDuration(1000).start();
            progressBar.setVisibility(View.INVISIBLE);
            if (suggestedList != null) {
                suggestedList.setAdapter(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Runs on the startup worker thread. A reply with a header stores its status and message for
     * onResume, while a reply without a header changes nothing. A non-zero code or an unreadable
     * reply calls AppHelper.toggleEndpoint.
     */
    public void onStartupResponse(int responsecode, String output, int type) {
        try {
            if (responsecode == 0) {
                JSONObject jsonObj = new JSONObject(output);

                JSONObject headerObj;

                if (jsonObj.has("header")) {
                    headerObj = jsonObj.getJSONObject("header");
                    int status = (Integer) headerObj.get("status");
                    saveStatus(status, headerObj.get("message").toString());
                }
            } else {
                AppHelper.toggleEndpoint();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.toggleEndpoint();
        }
    }

    /**
     * Can be called from any thread: the dialog is posted to the UI thread, and nothing is shown
     * once the fragment is detached.
     */
    public void showError(String message) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                showAlert(message);
            });
        }
    }

    /**
     * Posts the update dialog to the UI thread in the same way showError posts its alert.
     */
    public void showUpdateRequired(String message) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                showUpdateDialog(message);
            });
        }
    }


    /**
     * Called directly from onCreateView, or five seconds later from a timer thread, so all view
     * work is posted to the UI thread. Any error inside stops the update silently.
     */
    public void updateRouteInfo(View view) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (view != null) {
                            TextView txt_ruta = view.findViewById(R.id.txt_ruta);
                            TextView txt_tiempo = (TextView) view.findViewById(R.id.t_total_recorrido);
                            TextView txt_dist = (TextView) view.findViewById(R.id.dist_recorrido);
                            TextView desc = (TextView) view.findViewById(R.id.desc_recorrido);


                            double km = 0;
                            double minutes = 0;
                            // The route shown is the entry at index state.mapZoom in state.paths.
                            // The description line needs state.selectedStop, and without one the
                            // whole update stops there.
                            int mapZoom = state.mapZoom;
                            com.mx.aldador.utils.Route route = state.paths.get(mapZoom);
                            int vehicles = state.vehicleCount;
                            String ruta;
                            String title = "La parada mas cercana es: \n";
                            desc.setText(title + state.selectedStop.name);

                            // Walking time assumes 4 km/h: 1500 m gives 1.50 km, and (1.5 / 4) *
                            // 60 = 22.50 Min.
                            if (state.walkDistance > 0) {
                                km = state.walkDistance / 1000.0;
                                NumberFormat df = new DecimalFormat("#0.00");
                                txt_dist.setText(df.format(km) + " km");

                                minutes = (km / 4) * 60;
                                txt_tiempo.setText(df.format(minutes) + " Min");
                            }
                            // With exactly one vehicle the short name is shown, otherwise the long
                            // name. Either way, a short name longer than four characters shrinks
                            // the text to 80%.
                            if (vehicles == 1) {
                                ruta = route.shortName;
                                txt_ruta.setText(ruta);
                                if (route.shortName.length() > 4) {
                                    txt_ruta.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt_ruta.getTextSize() * 0.80f);
                                }
                            } else {
                                ruta = route.longName;
                                txt_ruta.setText(ruta);
                                if (route.shortName.length() > 4) {
                                    txt_ruta.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt_ruta.getTextSize() * 0.80f);
                                }
                            }

                            if (state.vehicles != null) {
                                state.vehicles.size();
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the same file and keys that saveDate and saveStatus write; missing keys give the
     * defaults held in the fields.
     */
    public String getSavedDate() {
        SharedPreferences AppPreferences = getContext().getSharedPreferences("Messagge_txt", Context.MODE_MULTI_PROCESS);
        return AppPreferences.getString("fecha", lastDate);
    }

    public String getSavedMessage() {
        SharedPreferences AppPreferences = getContext().getSharedPreferences("Messagge_txt", Context.MODE_MULTI_PROCESS);
        return AppPreferences.getString("message", messageText);
    }

    public int getSavedStatus() {
        SharedPreferences AppPreferences = getContext().getSharedPreferences("Messagge_txt", Context.MODE_MULTI_PROCESS);
        return AppPreferences.getInt("status", statusNone);
    }

    /**
     * Returns (0, 0) when "lat" or "lng" is missing or not a number. Callers treat only a positive
     * latitude as a real point, so both that fallback and any southern point count as absent.
     */
    public LatLng parseLatLng(JSONObject json) {
        String lat = "";
        String lng = "";
        LatLng point = new LatLng(0, 0);

        try {
            lat = json.get("lat").toString();
            lng = json.get("lng").toString();

            point = new LatLng(new Double(lat).doubleValue(), new Double(lng).doubleValue());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return point;
    }

    /**
     * Sends the request on a new thread as a GET to the mirror server, with the Base64 text in
     * "parametro". The reply lines are joined without separators and passed to onStartupResponse
     * on the same thread. Any failure is logged and switches the endpoint.
     */
    public void sendHeaderRequest(String requestStr) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    StringBuilder output = new StringBuilder();
                    try {
                        URL url;
                        // Base64.DEFAULT inserts line breaks every 76 characters and at the end,
                        // so they are stripped to keep the value in one query parameter.
                        String base64String = Base64.encodeToString(requestStr.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT).replaceAll("\n", "");
                        Log.wtf("uurrrrrllll", ServerConfig.mirrorServerUrl+"parametro="+base64String);
                        url = new URL(ServerConfig.mirrorServerUrl+"parametro="+base64String);
                        BufferedReader inputReader = new BufferedReader(new InputStreamReader(url.openStream()));
                        String line = "";

                        while(( line =inputReader.readLine()) != null)
                        {
                            output.append(line);
                        }
                        inputReader.close();
                        Log.wtf("uurrrrrllll", "cerramos");
                        onStartupResponse(0, output.toString(), 0);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.wtf("uurrrrrllll", e.toString());
                        AppHelper.toggleEndpoint();
                    }
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Uses the same transport as sendHeaderRequest, but the reply goes to onStatusUpdate, still on
     * the worker thread. On failure the bar is hidden on the UI thread, an error dialog is posted
     * and the endpoint is switched. An error while starting the thread shows a different message.
     */
    public void sendRouteRequest(String requestStr) {
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    StringBuilder output = new StringBuilder();
                    try {
                        URL url;
                        String base64String = Base64.encodeToString(requestStr.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT).replaceAll("\n", "");
                        Log.wtf("uurrrrrllll", ServerConfig.mirrorServerUrl+"parametro="+base64String);
                        url = new URL(ServerConfig.mirrorServerUrl+"parametro="+base64String);
                        BufferedReader inputReader = new BufferedReader(new InputStreamReader(url.openStream()));
                        String line = "";

                        while(( line =inputReader.readLine()) != null)
                        {
                            output.append(line);
                        }
                        inputReader.close();
                        Log.wtf("uurrrrrllll", "cerramos");
                        onStatusUpdate(0, output.toString(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.wtf("uurrrrrllll", e.toString());
                        // The progress bar is touched only on the UI thread; showError posts its
                        // own dialog.
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {progressBar.setVisibility(View.INVISIBLE);});
                        showError("Error al obtener la información: Inténtalo de nuevo más tarde");
                        AppHelper.toggleEndpoint();
                    }
                }
            });
            t.start();

        } catch (Exception ex) {
            ex.printStackTrace();
            showError("Error de comunicación: Inténtalo de nuevo más tarde");
        }
    }




    /**
     * Forwards a RemoteFetchTask result to onStatusUpdate with type 0.
     */
    @Override
    public void onResult( int code, String info) {
        onStatusUpdate(code, info, 0);
    }

    /**
     * Called on the worker thread from sendRouteRequest or through onResult, and it first clears
     * the shared route state. errorObtenido stays true unless a status-0 reply carries non-empty
     * "contents". In every other case, status 99 included, the block at the end empties the list
     * and hides the bar. Status 100 shows the update dialog, and other non-zero statuses show the
     * header message or defaultMessage. A non-zero responsecode or an exception also calls
     * AppHelper.toggleEndpoint.
     */
    @Override
    public void onStatusUpdate(int responsecode, String output, int type) {
        JSONObject jsonObj;
        JSONArray results;
        boolean errorObtenido = false;
        try {
            errorObtenido = true;
            state.walkingLegs.clear();
            state.openrouteWalkingLegs.clear();
            state.trail.clear();
            state.pageIndex = 0;
            state.selectedIds = new ArrayList<>();
            this.hasOriginRoute = false;
            this.hasDestRoute = false;
            this.originRoute = new LatLng[2];
            this.destRoute = new LatLng[2];
            state.routes = new ArrayList<>();
            String defaultMessage = "Error de comunicación: Inténtalo de nuevo más tarde";
            if (responsecode == 0) {
                jsonObj = new JSONObject(output);

                JSONObject headerObj;
                if (jsonObj.has("header")) {
                    headerObj = jsonObj.getJSONObject("header");
                    int status = (Integer) headerObj.get("status");

                    if (status == 0) {
                        results = jsonObj.getJSONArray("result");
                        String data = "";

                        for (int i = 0; i < results.length(); i++) {
                            JSONObject jo = (JSONObject) results.get(i);
                            // Each result element is an object whose first key names its kind.
                            // Unknown and empty keys are ignored, and a later "contents" replaces
                            // an earlier one.
                            String key = jo.names().getString(0);
                            if (key.equals("contents")) {
                                data = jo.get("contents").toString();
                            } else if (!key.isEmpty() ) {
                                switch(key) {
                                    case "singleton":
                                    {
                                        // "singleton" copies its string fields into AppState
                                        // unchanged and parses "banderaEspecial" as an integer
                                        // page index. A missing field throws, which sends the rest
                                        // of the reply into the error path.
                                        jsonObj = jo.getJSONObject(key);
                                        state.lineCode = jsonObj.get("poly_extra").toString();

                                        state.pageIndex = Integer.parseInt(jsonObj.get("banderaEspecial").toString());
                                        state.routeAlias = jsonObj.get("paradaEspecial").toString();
                                        state.toAlias = jsonObj.get("polyEspecialD").toString();
                                        state.fromAlias = jsonObj.get("polyEspecial").toString();

                                        JSONObject auxLocation = jsonObj.getJSONObject("auxLocation");
                                        String lat = "";
                                        String lng = "";
                                        // A positive lat_ori adds two trail points, the original
                                        // and then the modified one, and makes the original the
                                        // start; parseSuggestions later boards near trail[1].
                                        if (Double.parseDouble(auxLocation.get("lat_ori").toString()) > 0) {
                                            lat = auxLocation.get("lat_ori").toString();
                                            lng = auxLocation.get("lng_ori").toString();

                                            LatLng originalPoint = new LatLng(new Double(lat).doubleValue(), new Double(lng).doubleValue());
                                            state.trail.add(originalPoint);

                                            lat = auxLocation.get("lat_mod").toString();
                                            lng = auxLocation.get("lng_mod").toString();

                                            LatLng modifiedPoint = new LatLng(new Double(lat).doubleValue(), new Double(lng).doubleValue());
                                            state.trail.add(modifiedPoint);
                                            if (state.trail != null && state.trail.size() > 0) {
                                                state.lastLocation = state.trail.get(0);

                                            }
                                        }

                                        // "userSetPosition" then overrides the start, and
                                        // "destino" sets state.origin, which holds the destination
                                        // in this class.
                                        if (jsonObj.has("userSetPosition")) {
                                            LatLng pos = parseLatLng(jsonObj.getJSONObject("userSetPosition"));
                                            if (pos.latitude > 0) {
                                                state.lastLocation = pos;
                                            }
                                        }

                                        if (jsonObj.has("destino")) {
                                            LatLng dest = parseLatLng(jsonObj.getJSONObject("destino"));
                                            if (dest.latitude > 0) {
                                                state.origin = dest;
                                            }
                                        }

                                        break;
                                    }
                                    case "vars_clase":
                                    {

                                        JSONObject classVars = jo.getJSONObject(key);
                                        // The request's own endpoints replace origin and
                                        // destination; the destination is kept only when the
                                        // reply's latitude is positive.
                                        this.origin = parseLatLng(classVars.getJSONObject("requestOrigen"));

                                        if (classVars.has("requestDestino")) {
                                            JSONObject tmpDest = classVars.getJSONObject("requestDestino");
                                            if (parseLatLng(tmpDest).latitude > 0) {
                                                this.destination = parseLatLng(tmpDest);
                                            }
                                        }


                                        // "inicio" and "fin" each give the two points of a path
                                        // later fetched by loadRouteCoords, and each flag is set
                                        // only when both of its points are present.
                                        JSONObject openroute = classVars.getJSONObject("openroute");
                                        JSONObject principalPoints = openroute.getJSONObject("inicio");
                                        JSONObject ptoOrigen = principalPoints.getJSONObject("origen");
                                        JSONObject ptoDestino = principalPoints.getJSONObject("destino");

                                        LatLng origen = parseLatLng(ptoOrigen);
                                        LatLng destino = parseLatLng(ptoDestino);

                                        if (origen.latitude > 0 && destino.latitude > 0) {
                                            this.hasOriginRoute = true;
                                            this.originRoute[0] = origen;
                                            this.originRoute[1] = destino;
                                        }

                                        principalPoints = openroute.getJSONObject("fin");
                                        ptoOrigen = principalPoints.getJSONObject("origen");
                                        ptoDestino = principalPoints.getJSONObject("destino");

                                        origen = parseLatLng(ptoOrigen);
                                        destino = parseLatLng(ptoDestino);

                                        if (origen.latitude > 0 && destino.latitude > 0) {
                                            this.hasDestRoute = true;
                                            this.destRoute[0] = origen;
                                            this.destRoute[1] = destino;
                                        }
                                        break;
                                    }
                                    case "key_openroute":
                                    {
                                        state.walkingApiKey = jo.get(key).toString();
                                        break;
                                    }
                                }
                            }
                        }

                        // Walking paths are fetched off the UI thread, in parallel with
                        // parseSuggestions, with the origin leg first. When both succeed,
                        // openrouteWalkingLegs holds the start path before the end path.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!state.walkingApiKey.isEmpty()) {
                                        if (hasOriginRoute) {
                                            LatLng[] coords = originRoute;
                                            loadRouteCoords(coords[0], coords[1]);
                                        }

                                        if (hasDestRoute) {
                                            LatLng[] coords = destRoute;
                                            loadRouteCoords(coords[0], coords[1]);
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }).start();
                        // Route text is parsed on the UI thread because parseSuggestions touches
                        // views; only this hand-off clears errorObtenido.
                        if (!data.isEmpty()) {
                            String tmpData = data;
                            errorObtenido = false;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    parseSuggestions(tmpData);

                                }
                            });
                        }

                    } else if (status == 100) {
                        // Status 100 uses the header message, falling back to defaultMessage.
                        String message = defaultMessage;
                        try {
                            message = headerObj.get("message").toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showUpdateRequired(message);
                    } else if (status != 99) {
                        String message = defaultMessage;
                        try {
                            message = headerObj.get("message").toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showError(message);
                    }
                }

            }
            else {
                showError("Error de comunicación: Inténtalo de nuevo más tarde");
                AppHelper.toggleEndpoint();
            }
        } catch (Exception ex) {
            showError("Error al obtener la información: Inténtalo de nuevo más tarde");
            ex.printStackTrace();
            AppHelper.toggleEndpoint();
        }

        if (errorObtenido && getActivity() != null) {
            // This runs on the request thread, so the view work is posted to the UI thread.
            getActivity().runOnUiThread(() -> {
            View view = getView();
            if (view != null) {
                View lista = view.findViewById(R.id.list_suggested);
                lista.setVisibility(View.VISIBLE);
            }
            progressBar.animate().alpha(0f).setDuration(1000).start();
            progressBar.setVisibility(View.INVISIBLE);

            if (suggestedList != null) {
                suggestedList.setAdapter(null);
            }
            });
        }
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Results from both pickers and the add-favorite screen land here without a request-code
     * check, and a result with no data counts as a cancel that resets both fields. Otherwise the
     * text before the first comma fills the buttons. A favorite sets both, a destination pick sets
     * it and shows the save button, and an origin pick sets the start.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null || data.getExtras() == null) {
            hideSuggestions();
            resetDestinationInput();
            return;
        }

        userPicked = true;
        Bundle b = data.getExtras();
        // "origen" defaults to true, so a result without it is handled as an origin pick.
        boolean isOrigen = b.getBoolean("origen", true);
        boolean esFav = b.getBoolean("addfavorite", false);
        String direccion = b.getString("direccion", "");

        if (direccion.length() > 0) {
            if (direccion.contains(",")) {
                String[] dirs = direccion.split(",");
                direccion = dirs[0];
            }
        }

        if (esFav) {
            String direccionO = b.getString("direccionO", "");
            String direccionD = b.getString("direccionD", "");
            if (direccionO.length() > 0) {
                if (direccionO.contains(",")) {
                    String[] dirs = direccionO.split(",");
                    direccionO = dirs[0];
                }
            }

            if (direccionD.length() > 0) {
                if (direccionD.contains(",")) {
                    String[] dirs = direccionD.split(",");
                    direccionD = dirs[0];
                }
            }

            btnOrigen.setText(direccionO);
            btnDestino.setText(direccionD);
            loadFavorites();
            zoneId = 0;
        } else if (!isOrigen) {
            btnDestino.setText(direccion);
            btnGuardar.setVisibility(View.VISIBLE);
        } else {
            btnOrigen.setText(direccion);
            zoneId = 0;
        }

        // destinationPoint, if set, stands in once for a missing destination and is then cleared.
        if (state.origin == null && destinationPoint != null) {
            state.origin = destinationPoint;
            destinationPoint = null;
        }
        btnOrigen.setEnabled(true);
        btnOrigen.setEnabled(true);


        // A route is requested only when there is destination text and both points are known. The
        // start is the current location unless zoneId replaces it with one of the fixed points
        // below.
        if (btnDestino.getText().length() > 0 && state.getLocation() != null && state.origin != null) {
            LatLng pto1 = state.getLocation();

            if (zoneId == 1) { // Gran Jardin
                pto1 = new LatLng(21.182872, -101.704784);
            } else if (zoneId == 2) { // Balcones del Campestre
                pto1 = new LatLng(21.171622, -101.7096689);
            } else if (zoneId == 3) {
                pto1 = new LatLng(21.196263, -101.705095);
            }
            requestRoute(pto1, state.origin);
            String origenStr = btnOrigen.getText() + ";" + state.getLocation().latitude + ";" + state.getLocation().longitude;

            origenStr += ";" + btnDestino.getText() + ";" + state.origin.latitude + ";" + state.origin.longitude;

            // Only a favorite switches to the suggestions tab here.
            if (esFav) {
                showSuggestedTab();
            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The add button opens the add-favorite screen with request code 200. The save button asks for
     * a name under which to store the current trip as a favorite.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_favorite) {
            Intent i = new Intent(
                    getContext(),
                    AddFavoriteActivity.class);
            startActivityForResult(i, 200);
        } else if (view.getId() == R.id.guardar_favorito) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Escribe un nombre");
            final EditText input = new EditText(getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            input.setLayoutParams(lp);
            builder.setView(input);
            builder.setPositiveButton("Guardar", (dialog, which) -> saveFavorite(input, dialog, which));
            builder.setNegativeButton("Cancelar", null);

            builder.create().show();
        }
    }

    /**
     * Marks the fragment active and takes the AppState singleton. It then creates the
     * Documents/AldadorUbic folder and its two subfolders under the app's external files directory
     * when they are missing, and sends the startup request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = 1;
        state = AppState.getInstance();

        // File(parent, child) nests the child path under the parent, giving for example
        // .../Documents/AldadorUbic/Openroute.
        File rootDirD = new File(getContext().getExternalFilesDir(null)+ "/"+ documentsFolder, baseFolder );
        File rootDirS = new File(getContext().getExternalFilesDir(null)+ "/"+ documentsFolder, baseFolder+suggestionsFolder );
        File rootDirO = new File(getContext().getExternalFilesDir(null)+ "/"+ documentsFolder, baseFolder+openrouteFolder );
        suggestionsDir = rootDirS;
        openrouteDir = rootDirO;

        if (!rootDirD.exists()) {
            try {
                rootDirD.mkdirs();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (!rootDirS.exists()) {
            try {
                rootDirS.mkdirs();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        if (!rootDirO.exists()) {
            try {
                rootDirO.mkdirs();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        origenDestinoFile = new File(rootDirD, originDestinoFileName);
        sendStartup();
    }

    /**
     * Inflates the layout and wires the tab, sort and place buttons. It sets the start text from
     * the geocoded default location and starts the 20-second address timer. The activity is cast
     * to MainActivity to show its action bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_destino_test, container, false);
        if (getActivity() != null && ((MainActivity) getActivity()).getSupportActionBar() != null) {
            ((MainActivity) getActivity()).getSupportActionBar().show();
        }

        state = AppState.getInstance();
        btnFavorites = (Button) rootView.findViewById(R.id.btn_favorites);
        btnSuggested = (Button) rootView.findViewById(R.id.btn_suggested);
        btnAddFavorite = (Button) rootView.findViewById(R.id.add_favorite);
        btnOrdenar = (Button) rootView.findViewById(R.id.btn_ordenar);
        spinnerLayout = (ConstraintLayout) rootView.findViewById(R.id.static_spinner);
        btnCaminata = (Button) rootView.findViewById(R.id.btnCaminata);
        btnRecorrido = (Button) rootView.findViewById(R.id.btnRecorrido);

        btnAddFavorite.setOnClickListener(this);
        // Favorites tab: hides and disables the sort button, shows the add button, and swaps which
        // list is visible.
        btnFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnFavorites.setBackgroundResource(R.drawable.button_style_red);
                btnSuggested.setBackgroundResource(R.drawable.button_style_gray);
                btnOrdenar.setVisibility(View.INVISIBLE);
                btnOrdenar.setEnabled(false);

                btnAddFavorite.setVisibility(View.VISIBLE);
                View view2 = getView();
                if (view2 != null) {
                    View lista = view2.findViewById(R.id.list_suggested);
                    lista.setVisibility(View.INVISIBLE);
                    View lista2 = view2.findViewById(R.id.list_favorites);
                    lista2.setVisibility(View.VISIBLE);
                }
            }
        });

        // Suggestions tab: the reverse of the favorites tab handler.
        btnSuggested.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnFavorites.setBackgroundResource(R.drawable.button_style_gray);
                btnSuggested.setBackgroundResource(R.drawable.button_style_red);
                btnOrdenar.setVisibility(View.VISIBLE);
                btnOrdenar.setEnabled(true);
                btnAddFavorite.setVisibility(View.INVISIBLE);
                View view2 = getView();
                if (view2 != null) {
                    View lista = view2.findViewById(R.id.list_suggested);
                    lista.setVisibility(View.VISIBLE);
                    View lista2 = view2.findViewById(R.id.list_favorites);
                    lista2.setVisibility(View.INVISIBLE);
                }
            }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Tints the spinner with a fixed colour; the bar starts hidden until requestRoute shows
        // it.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.rgb(32, 42, 114), PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.INVISIBLE);


        // Any failure in this block skips the rest of it without a message, including the
        // place-button listeners and the permission request.
        try {
            placesApiKey = getString(R.string.places_api_key);
            btnDestino = (Button) rootView.findViewById(R.id.destino_autocomplete);
            btnOrigen = (Button) rootView.findViewById(R.id.origen_autocomplete);

            Context context = rootView.getContext();
            // Geocodes synchronously on the UI thread before the start text is set.
            resolveCurrentAddress(context);
            String address = state.routeName;

            LatLng granJardin = new LatLng(21.197848, -101.724304);

            // Order matters: the first address-text test wins, then a distance of at most 1800 m
            // from the fixed point above, then the second address text. Example: a default
            // location 1 km away whose address lacks the first text gets zone 3.
            if (address.contains("Gran") && address.contains("Jardin") && address.contains("Gran Jardin")) {
                zoneId = 1;
            } else if(GeoUtils.distanceMeters(state.defaultLocation, granJardin) <= 1800) {
                zoneId = 3;
            } else if(address.contains("Balcones del Campestre")) {
                zoneId = 2;
            } else {
                zoneId = 0;
            }

            if (state.routeName != null && state.routeName.length() > 0) {
                if (state.routeName.contains(",")) {
                    address = state.routeName.split(",")[0];
                }
            }

            btnOrigen.setText(address);

            lastLocation = state.getLocation();
            state.useDefault = true;
            favoritesList = (ListView) rootView.findViewById(R.id.list_favorites);

            // TYPE_NULL keeps a soft keyboard from opening for the destination button, and taps go
            // to pickDestination.
            btnDestino.setInputType(InputType.TYPE_NULL);
            btnOrigen.setGravity(Gravity.CENTER);

            btnDestino.setOnClickListener(view1 -> pickDestination(view1));
            btnOrigen.setOnClickListener(view1 -> pickOrigin(view1));

            // Route details are filled now if a stop is already selected, otherwise once, after 5
            // s, on a one-shot Timer thread.
            if(state.selectedStop != null) {
                updateRouteInfo(rootView);
            } else {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        updateRouteInfo(rootView);
                    }
                }, 5000);
            }
            requestLocationPermission();
        } catch (Exception ex) {

        }
        // The suggestions side is shown first; the favorites list starts hidden but is already
        // filled.
        View lista2 = rootView.findViewById(R.id.list_favorites);
        lista2.setVisibility(View.INVISIBLE);
        loadFavorites();

        // The dropdown is hidden only by alpha, which still lets its children receive taps, so its
        // two buttons are disabled whenever it is closed.
        spinnerLayout.setAlpha(0f);
        btnCaminata.setEnabled(false);
        btnRecorrido.setEnabled(false);

        // A tap on empty space closes the dropdown.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dropdownOpen = false;
                spinnerLayout.animate().alpha(0f).setDuration(300).start();
                btnCaminata.setEnabled(false);
                btnRecorrido.setEnabled(false);
            }
        });

        // Toggles the dropdown and enables its buttons only while it is open.
        btnOrdenar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean activarBotones = false;
                if(dropdownOpen == false) {
                    dropdownOpen = true;
                    spinnerLayout.animate().alpha(1f).setDuration(300).start();
                    activarBotones = true;
                } else {
                    dropdownOpen = false;
                    spinnerLayout.animate().alpha(0f).setDuration(300).start();
                    activarBotones = false;
                }

                btnCaminata.setEnabled(activarBotones);
                btnRecorrido.setEnabled(activarBotones);
            }
        });

        // Highlights the walking sort, closes the dropdown and sorts by distance.
        btnCaminata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnRecorrido.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_style_white2));
                btnCaminata.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_style_red));
                btnRecorrido.setTextColor(Color.DKGRAY);
                btnCaminata.setTextColor(Color.WHITE);
                dropdownOpen = false;
                spinnerLayout.animate().alpha(0f).setDuration(300).start();
                btnCaminata.setEnabled(false);
                btnRecorrido.setEnabled(false);
                showSortedByDistance();
            }
        });

        // Highlights the trip sort, closes the dropdown and sorts by time.
        btnRecorrido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnRecorrido.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_style_red));
                btnCaminata.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_style_white2));
                btnRecorrido.setTextColor(Color.WHITE);
                btnCaminata.setTextColor(Color.DKGRAY);
                dropdownOpen = false;
                spinnerLayout.animate().alpha(0f).setDuration(300).start();
                btnCaminata.setEnabled(false);
                btnRecorrido.setEnabled(false);
                showSortedByTime();
            }
        });



        btnGuardar = (Button) rootView.findViewById(R.id.guardar_favorito);
        btnGuardar.setOnClickListener(this);
        // First run after 5 s, then every 20 s on the Timer's own thread; onDestroyView cancels
        // it.
        locationTimer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                updateCurrentAddress();
            }
        };

        locationTimer.schedule(task, 5000, 20000);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        hideKeyboard();
        // onCreateView starts a new address timer when the view comes back.
        locationTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // The index is checked against favoriteItems, the list last given to the adapter.
        if (favoriteItems != null && favoriteItems.size() > index) {
            FavoritesDatabase.Favorite fav = favoriteItems.get(index);
            // inicio holds fav.origin and is passed as the start, while destino holds
            // fav.destination. The street texts are shown up to the first comma, as in
            // selectFavorite, because the request is comma-separated.
            LatLng inicio = fav.origin;
            inicio = new LatLng(inicio.latitude, inicio.longitude);

            LatLng destino = new LatLng(fav.destination.latitude, fav.destination.longitude);
            // state.lastLocation takes the start and state.origin the destination before
            // requestRoute reads the button texts.
            state.lastLocation = inicio;
            state.useDefault = false;
            state.origin = destino;
            btnOrigen.setText(fav.originStreet.split(",")[0]);
            btnDestino.setText(fav.destinationStreet.split(",")[0]);
            requestRoute(inicio, destino);
            showSuggestedTab();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // isActive returns to 1 only in onCreate.
        isActive = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The buttons are looked up again and enabled, undoing the disabling done when a
            // picker was opened.
            btnDestino = (Button) getView().findViewById(R.id.destino_autocomplete);
            btnOrigen = (Button) getView().findViewById(R.id.origen_autocomplete);
            btnOrigen.setEnabled(true);
            btnDestino.setEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            String currDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            // This reduces to: the stored date is not lastDate and equals today. A stored
            // "2000-01-01" or yesterday gives false, so the dialog may show; a stored today gives
            // true, so it is skipped.
            boolean dateToRecover = !getSavedDate().equals(lastDate) && (getSavedDate().equals(lastDate) || getSavedDate().equals(currDate));
            if (!dateToRecover) {
                // The date is saved before the dialog is shown, so the message appears at most
                // once per day, and only while the stored status equals successStatus and the
                // message is non-empty.
                if (getSavedStatus() == successStatus && !getSavedMessage().isEmpty()) {
                    saveDate(currDate);
                    showMessageDialog(getSavedMessage());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the whole file into a list, one entry per line without line terminators; an
     * IOException mid-read returns the lines read until then.
     */
    public List<String> readLines(File arch) {
        List<String> listLines = new ArrayList<String>();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(arch);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader br = new BufferedReader(isr);
        String line;
        try {
            while ((line = br.readLine()) != null) {
                listLines.add(line);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return listLines;
    }

    /**
     * Restores the start to the geocoded default location, with its text cut at the first comma,
     * and clears the destination; it is called when a picker returns no data.
     */
    public void resetDestinationInput() {
        Context context = getContext();
        resolveCurrentAddress(context);
        String address = state.routeName;
        if (state.routeName != null && state.routeName.length() > 0) {
            if (state.routeName.contains(",")) {
                address = state.routeName.split(",")[0];
            }
        }

        state.startAlias = address.replace(",", "");

        // The start point returns to the default location, and useDefault is set back to true.
        state.lastLocation = state.defaultLocation;
        btnOrigen.setText(address);

        lastLocation = state.getLocation();
        state.useDefault = true;
        btnDestino.setText("");
        btnDestino.setHint("Tu Destino");
        btnDestino.setInputType(InputType.TYPE_NULL);
        btnOrigen.setGravity(Gravity.CENTER);

        btnAddFavorite.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts a route for a favorite. It clears the current suggestions and copies the favorite's
     * start into state.lastLocation and its destination into state.origin. It then fills both
     * buttons and requests the route before switching to the suggestions tab.
     */
    public void selectFavorite(FavoritesDatabase.Favorite fav) {
        try {
            View view = getView();
            if (view != null) {
                View lista = view.findViewById(R.id.list_suggested);
                lista.setVisibility(View.VISIBLE);
            }

            progressBar.animate().alpha(0f).setDuration(1000).start();
            progressBar.setVisibility(View.INVISIBLE);
            if (suggestedList != null) {
                suggestedList.setAdapter(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        LatLng inicio = fav.origin;
        LatLng destino = fav.destination;

        String originName = fav.originStreet;
        String destinoName = fav.destinationStreet;

        state.lastLocation = inicio;
        state.useDefault = false;
        state.origin = destino;
        // The button texts stop at the first comma, as elsewhere in this class.
        if (originName != null && originName.contains(",")) {
            String[] dirs = fav.originStreet.split(",");
            originName = dirs[0];
        }
        if (destinoName != null && destinoName.contains(",")) {
            String[] dirs = fav.destinationStreet.split(",");
            destinoName = dirs[0];
        }

        // The aliases keep the full street text less its commas (each is one field of the
        // comma-separated request), while the buttons show only the part before the first comma.
        state.startAlias = fav.originStreet.replace(",", "");
        state.endAlias = fav.destinationStreet.replace(",", "");
        btnOrigen.setText(originName);
        btnDestino.setText(destinoName);

        // requestRoute reads the button texts, so they must be set before this call.
        requestRoute(inicio, destino);
        showSuggestedTab();
    }
}
