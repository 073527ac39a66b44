/*
 * Shows estimated bus arrivals for one route, direction and stop, and lets the user set an arrival
 * alert for a bus. The route and stop spinners write their choices into the AppState object
 * `state`. A stop choice or a swipe builds a request with RouteCodec and runs it on a
 * RemoteFetchTask. The reply comes back through onResult to onStatusUpdate, which parses the
 * vehicles into state.vehicles; updateBusList then rewrites each vehicle's etaMinutes, sorts the
 * vehicles and binds them to the list. Setup order matters: onCreateView binds the spinners,
 * loadRoutes fills the route spinner, the route selection loads stops, and the stop selection
 * starts a fetch.
 */
package app.businfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;
import com.mx.aldador.MainActivity;
import com.mx.aldador.R;
import com.mx.aldador.WriteLocationActivity;
import com.mx.aldador.adapter.BusUnitAdapter;
import com.mx.aldador.model.AppState;
import com.mx.aldador.utils.DatabaseAccess;
import com.mx.aldador.utils.EconomicRecord;
import com.mx.aldador.utils.GeoUtils;
import com.mx.aldador.utils.MessageHeader;
import com.mx.aldador.utils.Prefs;
import com.mx.aldador.utils.RemoteFetchTask;
import com.mx.aldador.utils.Route;
import com.mx.aldador.utils.RouteAdapter;
import com.mx.aldador.utils.RouteCodec;
import com.mx.aldador.utils.RouteInfo;
import com.mx.aldador.utils.StatusCallback;
import com.mx.aldador.utils.StopAdapter;
import com.mx.aldador.utils.StopQuery;
import com.mx.aldador.utils.TcpCheckTask;
import com.mx.aldador.utils.UpdateService;
import com.mx.aldador.utils.ViewVisibilityListener;
import com.mx.aldador.utils.BusStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click, swipe-refresh, row-visibility and fetch-result listener for its own views and
 * tasks. Every request and reply goes through the fields of `state` instead of being passed
 * between methods.
 */
public class BusInfoFragment extends Fragment  implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,StatusCallback, ViewVisibilityListener,RemoteFetchTask.ResultCallback{


    /**
     * Set by the stop spinner listener. Being static, it is shared by every instance of this
     * fragment and can be read without one.
     */
    public static BusStop selectedStop;
    /**
     * updateBusList matches stops against this static value, not against state.stopId, to find the
     * user's stop index. When no stop matches, index 0 is used.
     */
    public static int selectedStopId; //Combo Estaciones

    /**
     * Reassigned on every onCreateView. The route listener reads routeSpinner's selected position
     * to index into `routes`.
     */
    public static Spinner stopSpinner;
    public static Spinner routeSpinner;
    /**
     * Filled on a background thread by loadRoutes and passed to setupRouteSpinner. The route
     * listener indexes it by spinner position, which only works because the adapter is built from
     * this same list.
     */
    public ArrayList<Route> routes;
    public static int selectedRouteId;

    StopAdapter stopAdapter;
    RouteAdapter routeAdapter;
    private Button directionButton;
    private Button currentLocationButton;

    SwipeRefreshLayout swipeRefresh;
    View headerView;

    /**
     * Taken from AppState.getInstance() in both onCreateView and onActivityCreated. Almost every
     * method reads or writes the request and result fields through it.
     */
    private AppState state;
    /**
     * Request code passed to startActivityForResult. onActivityResult handles the returned intent
     * without comparing codes.
     */
    private static final int CURRENT_LOCATION_REQUEST = 100;

    private ImageButton alertUpButton;
    private ImageButton alertDownButton;
    /**
     * Bounds of the arrow button pressed on ACTION_DOWN, in parent coordinates. Both arrow buttons
     * share this field.
     */
    private Rect touchRect;
    /**
     * Kept between dialogs so the last chosen value reopens. showAlertDialog lowers it to the
     * chosen bus's maximum each time.
     */
    private int alertMinutes=10;
    /**
     * Event time of the last step. Together with the 180 ms check it limits the arrows to one step
     * per 180 ms while held.
     */
    private long lastTouchTime=0;
    private TextView minutesText;

    // Nearest stop index for each vehicle
    private int[] nearestStopIndexes;

    /**
     * Parsed from the reply header in onStatusUpdate. In updateBusList, a non-typeCode-1 vehicle
     * whose occupancy exceeds it takes the ticketCount-4-only branch.
     */
    private int userPlace;
    private Route selectedRouteItem;
    private Route selectedRoute;

    // Set once an origin address has been chosen
    private boolean hasCustomOrigin = false;
    /**
     * Starts from Prefs.shouldDisplayHelp. The timer in onActivityCreated clears it once the help
     * dialog is shown, so that timer shows the dialog at most once.
     */
    private boolean firstLoad=true;

    /**
     * Setup scroll listener to control swipe refresh
     */
    private void setupScrollListener(View view) {
        // Pull-to-refresh is turned on only when the list sits exactly at its top. Any other pull
        // scrolls the list instead of starting a fetch.
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean enable = false;
                if (listView != null && listView.getChildCount() > 0) {
                    // Check if we're at the top of the list
                    boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
                    // Position 0 is the header view added in onCreateView. A top offset of 0 means
                    // the header is not partly scrolled away; for example, a top of -8 keeps
                    // refresh off.
                    boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                // With no child views, enable stays false and refresh is disabled.
                swipeRefresh.setEnabled(enable);
            }
        });
    }

    /**
     * Restore route selection or trigger default selection
     */
    private void restoreRouteSelection(View rootView) {
        // The stop spinner is looked up here only as a check that the layout holds it.
        Spinner stopSpinner = (Spinner) rootView.findViewById(R.id.spinnerEstacion);

        if (stopSpinner != null) {
            // routeRestored makes the saved-preferences restore run once per AppState. Later views
            // only look up the route already held in state.routeId.
            if (!state.routeRestored) {
                Context context = getContext();
                if (Prefs.hasLastType(context)) {
                    // Only a saved type of 2 copies the saved route and direction into `state`.
                    // Other saved types change nothing, yet routeRestored is still set.
                    if (Prefs.getLastType(context) == 2) {
                        selectedRouteItem = findRouteById(Prefs.getLastRoute(context));
                        state.routeId = Prefs.getLastRoute(context);
                        state.direction = Prefs.getLastDirection(context);
                        state.loading = false;
                    }
                } else {
                    // Reached only when no type was ever saved.
                    selectDefaultRoute(rootView);
                }
                state.routeRestored = true;
            } else {
                // findRouteById returns null when state.routeId matches no path.
                selectedRouteItem = findRouteById(state.routeId);
            }
        }
    }

    /**
     * Scans state.stops linearly for the stop closest to the vehicle's position. On a tie the
     * earlier index is kept; for example, distances [300, 120, 120] give 1. An empty or null list,
     * a null record or any exception gives 0.
     */
    private int nearestStopIndex(EconomicRecord econ) {
        int index = 0;
        try {
            if (state != null && state.stops != null && econ != null) {
                int len = state.stops.size();
                if (len > 0) {
                    double distance = 0;
                    double minDistance = 0;
                    // With a single stop the scan is skipped, and 0 is already that stop's index.
                    if (len > 1) {
                        BusStop firstStop = state.stops.get(0);
                        minDistance = GeoUtils.distanceMeters(econ.position, firstStop.location);
                        for (int k = 1; k < state.stops.size(); k++) {
                            BusStop busStop = state.stops.get(k);
                            distance = GeoUtils.distanceMeters(econ.position, busStop.location);
                            if (distance < minDistance) {
                                minDistance = distance;
                                index = k;
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        return index;
    }

    /**
     * Fills nearestStopIndexes in parallel with state.vehicles. Entry i is the nearest stop index for
     * vehicle i.
     */
    private int[] computeNearestStopIndexes() {

        // The array has the same length as state.vehicles and is also stored in the field.
        // updateBusList reads it by vehicle position, so it must be rebuilt after state.vehicles
        // changes and before that loop runs.
        nearestStopIndexes = new int[state.vehicles != null ? state.vehicles.size() : 0];
        for (int i = 0; i < state.vehicles.size(); i++) {
            EconomicRecord econ = state.vehicles.get(i);
            int index = nearestStopIndex(econ);
            nearestStopIndexes[i] = index;
        }
        return nearestStopIndexes;
    }

    /**
     * The view argument is ignored. This opens the activity's map screen and does nothing when the
     * fragment is detached.
     */
    private void openConsumo(View view) {

        if(getActivity()!=null){

            ((MainActivity)getActivity()).openMapScreen();

        }
    }

    private void setupSwipeRefresh(View rootView) {
        if(rootView!=null){
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            // A 20-pixel pull is enough to trigger onRefresh.
            swipeRefresh.setDistanceToTriggerSync(20);
            swipeRefresh.setOnRefreshListener(this);

        }
    }

    /**
     * Sends the request for the current route, direction and stop. The reply arrives later through
     * onResult, in the same way as onRefresh.
     */
    private void requestBusUpdate(){

        String encodedUrl="";
        boolean canFetch=false;
        Context context=getContext();
        if(context!=null){
            canFetch=true;
            // Direction 1 requests with forwardCode and any other direction
            // with returnCode. originStop must already be set by the stop spinner.
            int routeId=state.direction==1?state.forwardCode:state.returnCode;
            System.out.println("*****************************IDRUTA*******************************"+routeId+"********************************IDRUTA************************");
            encodedUrl=RouteCodec.encodeRouteRequest(state.deviceId,state.stopId,state.direction,new int[]{routeId},context,(short)1,state.originStop.location);

        }

        if(canFetch){
            RemoteFetchTask remoteTask = new RemoteFetchTask(this,encodedUrl);
            // The thread-pool executor lets this fetch run alongside other AsyncTasks, such as the
            // loadRoutes task, instead of queueing behind them on the default serial executor.
            remoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Rebinds the stop spinner whenever the stop list changes and preselects the stop whose id
     * equals state.stopId.
     */
    private void setupStopSpinner(ArrayList<BusStop> stops) {

        Resources res = getResources();

        // The cast requires a MainActivity host.
        stopAdapter = new StopAdapter((MainActivity)getActivity(), R.layout.spinner_dropdown, stops, res);
        stopSpinner.setAdapter(stopAdapter);


        int index = 0;
        for (BusStop s : stops) {

            if (s.id == state.stopId) {
                index++;
                break;

            }
            index++;
        }

        // index counts up to and including the matching stop, so index - 1 is its position. For
        // example, ids [7, 9, 12] with stopId 9 give position 1. With no match, the last stop is
        // selected.
        stopSpinner.setSelection(index - 1);
        // Choosing a stop updates both the static copies and `state`, then starts a fetch.
        stopSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                BusStop selectedStop= (BusStop) parent.getItemAtPosition(position);

                BusInfoFragment.selectedStop=selectedStop;

                BusInfoFragment.selectedStopId=selectedStop.id;
                state.stopId=selectedStop.id;
                state.label=selectedStop.name;
                // originStop supplies the location that requestBusUpdate and onRefresh encode into
                // the request.
                state.originStop=selectedStop;

                requestBusUpdate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    /**
     * Scans nearby routes off the main thread, then fills the route spinner on the main thread.
     */
    public void loadRoutes() {


        new AsyncTask<Void, String, Void>() {

            protected Void doInBackground(Void... args) {

                // Writes the field from the background thread; it is read only after onPostExecute
                // runs.
                routes = loadNearbyRoutes();
                return null;
            }


            /**
             * After completing background task
             * **/
            @Override
            protected void onPostExecute(Void aVoid) {
                // setupRouteSpinner calls getResources, so the fragment must still be attached
                // when the task finishes.
                setupRouteSpinner(routes);


            }

        }.execute();

    }

    /**
     * Yes turns the alert off in AppState, tells the service, suppresses the activity's bus alert
     * and refetches. No leaves everything as it was.
     */
    public void confirmCancelAlert(){

        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());

        builder.setTitle("Tienes una alerta configurada");
        builder.setMessage("¿Deseas cancelarla?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // appState comes fresh from AppState.getInstance(), while `state` is the reference
                // stored earlier. The alert flag is written through one and the unit number
                // through the other.
                AppState appState=AppState.getInstance();
                appState.alertEnabled=false;
                state.alertUnitNumber=0;
                // Sends command 3 with the alert off, unit 0 and 0 minutes.
                saveAlert(false,0,0);
                ensureView(null);
                MainActivity mainActivity=(MainActivity)getActivity();
                mainActivity.suppressBusAlert=true;
                onRefresh();

            }
        });
        builder.setNegativeButton("No",null);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Returns the first path in state.paths whose routeId matches. forwardCode and returnCode are
     * not checked, and null is returned when nothing matches.
     */
    public Route findRouteById(int routeId) {
        for (Route route : state.paths) {
            if (route.routeId == routeId) {
                return route;
            }
        }
        return null;
    }

    public void selectDefaultRoute(View view) {

        AppState appState = AppState.getInstance();

        MainActivity activity = (MainActivity) getActivity();
        // Prefers the activity's route list when it is non-empty and falls back to state.paths.
        // The chosen list must hold at least one route, or get(0) throws.
        ArrayList<Route> routes = activity.routes != null && activity.routes.size() > 0 ? activity.routes : state.paths;

        // Set default route from all available routes
        selectedRouteItem = routes.get(0);
        appState.routeId = selectedRouteItem.routeId;
        // Every default starts in direction 1, the forward direction used by the request builders.
        appState.direction = 1;
        appState.loading = false;
    }

    /**
     * Upper limit for the alert's minute stepper. It returns the chosen unit's etaMinutes as an
     * int, as last rewritten by updateBusList; for example, unit 12 with etaMinutes 7 gives 7.
     * Unit 0, no vehicle list or no matching unit gives 59.
     */
    public int getMaxAlertMinutes(int economico){
        ArrayList<EconomicRecord> records=state.vehicles;
        if(records!=null && economico!=0){
            EconomicRecord economicoRecord=null;
            for (EconomicRecord record:records){
                if(economico==record.unitNumber){
                    economicoRecord=record;
                    break;
                }
            }
            if(economicoRecord!=null){
                return (int)economicoRecord.etaMinutes;
            }
            return 59;
        }
        return 59;
    }

    /**
     * Packs the alert into a Bundle and sends it as command 3 through MainActivity.sendToService.
     * It returns what the service call returns, or false if anything throws, such as a detached
     * fragment with no activity.
     */
    public boolean saveAlert(boolean alertEnabled,int economico,int alertMinutes){
        Bundle bundle = new Bundle();
        bundle.putBoolean("alertaConfigurada", alertEnabled);
        bundle.putInt("economico", economico);
        bundle.putInt("minutes", alertMinutes);
        boolean saved;
        try {
            MainActivity mainActivity = (MainActivity) getActivity();
            saved = mainActivity.sendToService(3, bundle);
        }catch (Exception e){
            e.printStackTrace();
            saved=false;
        }
        return saved;



    }

    public void ensureView(View rootview){

        if (rootview==null){
            getView();
        }

    }

    /**
     * Starts a new fetch through onRefresh.
     */
    public void refresh(View v){
        ensureView(v);
        onRefresh();
    }

    /**
     * Builds and shows the alert setup dialog. economico 0 means the alert is for any bus;
     * otherwise it names that bus.
     */
    protected void showAlertDialog(int economico) {

        View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.modal_alert, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);

        alertUpButton = (ImageButton) promptsView.findViewById(R.id.imgBtnUp);
        alertDownButton = (ImageButton) promptsView.findViewById(R.id.imgBtnDown);
        minutesText = (TextView) promptsView.findViewById(R.id.txtViewMinutes);
        TextView helpTextView = (TextView) promptsView.findViewById(R.id.textViewHelp);
        LinearLayout linearLayoutHelpAlert = (LinearLayout) promptsView.findViewById(R.id.layoutHelpAlert);
        int maxAlertMinutes=getMaxAlertMinutes(economico);

        // Starts the stepper inside its range; for example, a saved 10 with a bus 6 minutes away
        // opens at 6.
        if(alertMinutes>maxAlertMinutes){
            alertMinutes=maxAlertMinutes;
        }


        minutesText.setText(alertMinutes+" min");



        if (alertUpButton != null) {
            alertUpButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {
                            touchRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        }
                        case MotionEvent.ACTION_MOVE: {
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            break;
                        }
                        default:
                            return true;
                    }
                    // getX/getY are relative to the button, so the button's left and top are added
                    // to compare them with touchRect in parent coordinates. A finger that slides
                    // off the button stops stepping.
                    if (touchRect != null && touchRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        // Limits steps to one per 180 ms. For example, a DOWN at 1000 steps 10 to
                        // 11, a MOVE at 1100 is ignored, and a MOVE at 1200 steps to 12.
                        if(event.getEventTime()-lastTouchTime>180){
                            lastTouchTime=event.getEventTime();
                            if(alertMinutes<maxAlertMinutes){
                                alertMinutes=alertMinutes+1;
                                minutesText.setText(alertMinutes+" min");
                            }
                        }
                    }
                    // Consuming every event keeps the button's own click handling from running.
                    return true;
                }
            });
        }
        if (alertDownButton != null) {
            alertDownButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {
                            touchRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        }
                        case MotionEvent.ACTION_MOVE: {
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            break;
                        }
                        default:
                            return true;
                    }
                    if (touchRect != null && touchRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        if(event.getEventTime()-lastTouchTime>180){
                            lastTouchTime=event.getEventTime();
                            // The down arrow never goes below 1 minute.
                            if(alertMinutes>1){
                                alertMinutes=alertMinutes-1;
                                minutesText.setText(alertMinutes+" min");
                            }
                        }
                    }
                    return true;
                }
            });
        }
        String dialogText;
        String title;
        if(economico==0){
            title="Configurar Alerta";
            dialogText="Alertarme cuando cualquier Autobús se encuentre a:";
        }else{
            title="Alerta Para Camion "+economico;
            dialogText="Alertarme cuando el Autobús "+economico+" se encuentre a:";
        }

        alertDialogBuilder.setTitle(title);
        // Not cancelable, so only OK or Cancelar closes the dialog.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // alertUnitNumber holds the bus number the alert is for, not a time.
                                // onViewShown compares it with the tapped row's tag.
                                state.alertUnitNumber = economico;
                                // The service is told first, then the local flag is set. A failed
                                // send still leaves alertEnabled true locally.
                                saveAlert(true,economico,alertMinutes);
                                state.alertEnabled=true;
                                // Resets the service's static retry counter so the new alert
                                // starts fresh.
                                UpdateService.pendingRetries=0;
                                ensureView(null);
                                onRefresh();

                            }
                        });
        alertDialogBuilder
                .setNegativeButton("Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        final TextView alertText = (TextView) promptsView.findViewById(R.id.alert_text);
        alertText.setText(dialogText);
        alertDialog.show();
        int helpAlertCount=Prefs.getHelpAlertCount(getActivity());
        // The help text appears on the first two dialogs, counting across launches through Prefs,
        // and is hidden after that.
        if (helpAlertCount < 2) {
            String text;
            if(economico==0){
                text="Configura una alerta para el Autobús más cercano";
            }else{
                text="Configura una alerta para un Autobús específico";
            }
            helpTextView.setText(text);
            Prefs.incrementHelpAlert(getActivity());
        }else{
            linearLayoutHelpAlert.setVisibility(View.GONE);
        }

    }

    /**
     * Callback from RemoteFetchTask. It passes 0 as the request number.
     */
    @Override
    public void onResult(int status,String response) {
        onStatusUpdate(status,response,0);
    }

    /**
     * Redraws the list from state.vehicles and does nothing without a view. status 0 means
     * success. isDestinationRequest only changes the empty-list message and shows the map button.
     */
    public void updateBusList(int status,boolean isDestinationRequest) {

        View view = getView();

        if(view!=null) {

            ListView list = (ListView) view.findViewById(R.id.listView);
            TextView updateMessage = (TextView) view.findViewById(R.id.txtViewUpdateMsg);
            ImageView updateIcon = (ImageView) view.findViewById(R.id.imgUpdateIcon);
            Button destinationButton = (Button) view.findViewById(R.id.btnOpenMap);
            // The message, icon and map button start hidden and are shown again only on the empty
            // or error paths.
            updateMessage.setVisibility(View.GONE);
            updateIcon.setVisibility(View.GONE);
            destinationButton.setVisibility(View.GONE);

            if (status == 0) {
                state.lastUpdate = SystemClock.uptimeMillis();
                ArrayList<EconomicRecord> updateBuses =null;

                // The copy is used only for its size. The loop below changes the records in
                // state.vehicles directly, so the new etaMinutes values remain after this call.
                ArrayList<EconomicRecord> activeBuses=EconomicRecord.copyList(state.vehicles);
                if (activeBuses.size() > 0) {
                    computeNearestStopIndexes();
                    if (nearestStopIndexes != null && nearestStopIndexes.length > 0 && state.vehicles!=null && state.stops!=null) {
                        int selectedStopIndex = 0;
                        for(int i=0;i<state.stops.size();i++){
                            BusStop stop=state.stops.get(i);
                            if(stop.id==selectedStopId){
                                selectedStopIndex=i;
                                break;
                            }
                        }

                        updateBuses = new ArrayList<EconomicRecord>();

                        // This starts as the user's stop. After the first ticketCount 4 vehicle it
                        // becomes the first stop and stays that way for every later vehicle in the
                        // loop.
                        BusStop currentUserTarget = state.stops.get(selectedStopIndex);
                        // Each vehicle's etaMinutes is rewritten in place to the minutes shown for
                        // it. getMaxAlertMinutes later reads this value. typeCode 1 units only
                        // have the sign of their reported value dropped. Other units follow the
                        // occupancy or stop-distance rules below.
                        for (int i = 0; i < state.vehicles.size(); i++) {

                            EconomicRecord econ = state.vehicles.get(i);

                            if(econ.typeCode==1){
                                econ.etaMinutes=Math.abs((int)econ.etaMinutes);
                                updateBuses.add(econ);
                            }else {
                                if (econ.ticketCount == 4) {
                                    currentUserTarget = state.stops.get(0);
                                }
                                // In this branch only ticketCount 4 vehicles are listed, with
                                // etaMinutes set to |eta| plus the selected stop's travelTime; for
                                // example, -3 and 5 give 8. Other vehicles here are dropped.
                                if (econ.occupancy > userPlace) {
                                    if (econ.ticketCount == 4) {
                                        BusStop userStop = state.stops.get(selectedStopIndex);
                                        econ.etaMinutes = Math.abs(econ.etaMinutes);
                                        if (userStop != null) {
                                            econ.etaMinutes = econ.etaMinutes + userStop.travelTime;
                                        }
                                        // Vehicles with a null or empty label are never listed.
                                        if (econ.label != null && !econ.label.equals("")) {
                                            updateBuses.add(econ);
                                        }
                                    }

                                } else {
                                    // Adjust arrival time based on stop distances
                                    int updateMinutes;
                                    // Relies on nearestStopIndexes being in the same order as
                                    // state.vehicles, which computeNearestStopIndexes guarantees
                                    // just above.
                                    int unitStopIndex = nearestStopIndexes[i];
                                    int stopDiff = Math.abs(selectedStopIndex - unitStopIndex);
                                    double userToEcon = GeoUtils.distanceMeters(econ.position, currentUserTarget.location);

                                    if (stopDiff > 0) {
                                        BusStop userStop = state.stops.get(selectedStopIndex);
                                        BusStop unitStop = state.stops.get(unitStopIndex);
                                        if (userStop.travelTime > 0) {
                                            // Minutes between the two stops' travel times, less 2;
                                            // for example, 15 and 6 give 7. A negative result,
                                            // such as 5 and 6, becomes 0.
                                            updateMinutes = (userStop.travelTime - unitStop.travelTime - 2);
                                            if (updateMinutes < 0) {
                                                updateMinutes = 0;
                                            }
                                        } else {
                                            if (userStop.timeMinutes > 0 && userStop.distance > 0) {

                                                // Based on stop distances, estimate time
                                                int diff = Math.abs(userStop.timeMinutes - unitStop.timeMinutes);
                                                if (diff > 0 && econ.sequence > 0) {
                                                    // Integer division; for example, a timeMinutes
                                                    // difference of 5000 with sequence 2 gives 2.
                                                    updateMinutes = (diff / 1000 / econ.sequence);

                                                } else {
                                                    updateMinutes = 0;
                                                }

                                            } else {
                                                updateMinutes = 0;
                                            }
                                        }
                                        // ticketCount 2 adds the reported eta less 2; for example,
                                        // 7 and 4 give 9. Other counts besides 2 and 4 keep the
                                        // stop-based value.
                                        if (econ.ticketCount == 2) {
                                            updateMinutes += (econ.etaMinutes - 2);
                                        } else {
                                            if (econ.ticketCount == 4) {
                                                // A zero stop-based estimate is replaced by the
                                                // selected stop's travelTime before |eta| is added.
                                                if (updateMinutes == 0) {
                                                    updateMinutes += userStop.travelTime;
                                                }
                                                updateMinutes += Math.abs(econ.etaMinutes);

                                            }
                                        }
                                    } else {
                                        // Unit at the selected stop
                                        if (econ.ticketCount == 4) {
                                            updateMinutes = (int) Math.abs(econ.etaMinutes);
                                        } else {
                                            updateMinutes = 1;
                                        }
                                    }
                                    // Every vehicle in this branch shows at least 1 minute.
                                    if (updateMinutes <= 0) {
                                        updateMinutes = 1;
                                    }
                                    econ.etaMinutes = updateMinutes;

                                    if (econ.label != null && !econ.label.equals("")) {
                                        updateBuses.add(econ);
                                    }

                                }
                            }
                        }
                    }
                    // Runs on every vehicle, then again below on the sorted list that is
                    // displayed.
                    if(getActivity()!=null)
                        ((MainActivity)getActivity()).fillRouteDescriptions(state.vehicles);

                    if(updateBuses!=null) {
                        try {
                            // Sorts by etaMinutes ascending, nearest first. A null entry compares
                            // as equal to anything.
                            Collections.sort(updateBuses, new Comparator<EconomicRecord>() {
                                @Override
                                public int compare(EconomicRecord o1, EconomicRecord o2) {
                                    int r;
                                    if (o1 != null && o2 != null) {
                                        if (o1.etaMinutes == o2.etaMinutes) {
                                            r = 0;
                                        } else if (o1.etaMinutes < o2.etaMinutes) {
                                            r = -1;
                                        } else {
                                            r = 1;
                                        }
                                    } else {
                                        r = 0;
                                    }
                                    return r;
                                }
                            });
                            ((MainActivity)getActivity()).fillRouteDescriptions(updateBuses);
                            // A new adapter is built on each update, with this fragment as its row
                            // listener, which leads to onViewShown and onViewHidden.
                            list.setAdapter(new BusUnitAdapter(getActivity(), updateBuses, this));
                        }catch (Exception e){
                            // If sorting or binding throws, the list keeps its previous adapter.
                            e.printStackTrace();
                        }
                    }
                } else {
                    ListView list2 = (ListView) getView().findViewById(R.id.listView);
                    // Replies from onStatusUpdate pass true and offer the map button. Startup and
                    // direction changes pass false and show the pull hint.
                    if(isDestinationRequest){
                        updateMessage.setText("No se encontraron autobuses en ruta!");
                        destinationButton.setVisibility(View.VISIBLE);
                    }else{
                        updateMessage.setText("Deslice hacia abajo para actualizar");
                    }
                    updateMessage.setVisibility(View.VISIBLE);
                    updateIcon.setVisibility(View.VISIBLE);
                    list2.setAdapter(null);
                }
            } else {
                list.setAdapter(null);
                // Any nonzero status empties the list and shows the message TcpCheckTask gives for
                // that status.
                updateMessage.setText(TcpCheckTask.getErrorMessage(status));
                updateMessage.setVisibility(View.VISIBLE);
                updateIcon.setVisibility(View.VISIBLE);


            }
            // Stops the refresh spinner on every path that has a view.
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onViewShown(View view) {
        // The row tag holds the unit number. A null or non-numeric tag becomes 0, which means any
        // bus.
        String tag = (String) view.getTag();
        int intTag;
        try {
            intTag = Integer.valueOf(tag);
        } catch (NumberFormatException e) {
            intTag = 0;
            e.printStackTrace();
        }
        // Tapping the bus that already has an alert offers to cancel it. Every other tap,
        // including an any-bus row, opens the setup dialog.
        if (state.alertEnabled && intTag!=0 && state.alertUnitNumber == intTag ) {
            confirmCancelAlert();

        } else {
            showAlertDialog(intTag);
        }
    }

    @Override
    public void onStatusUpdate(int status,String response,int currentRequest) {
        // A failed fetch leaves no reply to read (RemoteFetchTask gives "" with its error status).
        MessageHeader messageHeader=new MessageHeader(status==0?response:null);
        int type=messageHeader.getType();
        // The previous vehicles are cleared before parsing, so a failed or unknown reply ends with
        // an empty list or an error message.
        state.vehicles.clear();

        if (type != 0) {
            if (type == 1 || type == 2) {
                // Obtener Info de Autobuses
                if(response!=null && response.length()>5) {
                    try {

                        String placeToken = response.substring(1, 5);
                        userPlace = Integer.parseInt(placeToken);
                        Log.i("InfoEconomico","Lugar usuario "+userPlace);
                    }catch (NumberFormatException e){
                        userPlace=0;
                    }
                }
                RouteInfo routeInfo = messageHeader.toRouteInfo();


                // Replaces the cleared list with the parsed one. Only the log loop below checks it
                // for null.
                state.vehicles=routeInfo.getVehicles();



                if (state.vehicles != null && state.vehicles.size() > 0) {

                    for (EconomicRecord r : state.vehicles) {
                        Log.i("InfoEconomico", "Reauest " + currentRequest + "Eco" + r.unitNumber + " Lat: " + r.position.latitude + " Lon: " + r.position.longitude + " hora " + r.dateTime + " tiempo " + r.etaMinutes + " clugar " + r.occupancy);

                    }
                }
            }
        } else {
            state.vehicles.clear();
        }
        // Passes true, so an empty result offers the map button.
        updateBusList(status, true);
        swipeRefresh.setRefreshing(false);

    }

    @Override
    public void onViewHidden(View view) {
        // Same tag parsing as onViewShown. The map opens for that unit, or with 0 when the tag is
        // not numeric.
        String tag = (String) view.getTag();
        int intTag;
        try {
            intTag = Integer.valueOf(tag);
        } catch (NumberFormatException e) {
            intTag = 0;
            e.printStackTrace();
        }


        MainActivity activity = (MainActivity) getActivity();
        if(activity!=null){
            activity.showMapFragment(intTag);
        }
    }

    @Override
    public void onRefresh() {


        String encodedUrl="";
        boolean canFetch=false;
        Context context=getContext();
        if(context!=null){
            canFetch=true;
            int routeId=state.direction==1?state.forwardCode:state.returnCode;
            System.out.println("*****************************IDRUTA*******************************"+routeId+"********************************IDRUTA************************");
            encodedUrl=RouteCodec.encodeRouteRequest(state.deviceId,state.stopId,state.direction,new int[]{routeId},context,(short)1,state.originStop.location);

        }



        if(canFetch){
            RemoteFetchTask remoteTask = new RemoteFetchTask(this,encodedUrl);
            remoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        state = AppState.getInstance();
        // Seeds the alias and both direction labels from the first path, so state.paths must not
        // be empty here.
        state.alias=state.paths.get(0).shortName;
        state.lastGps=state.paths.get(0).forwardLabel;
        state.lastNet=state.paths.get(0).forwardLabel;
        MainActivity activity = (MainActivity) getActivity();
        activity.getSupportActionBar().show();


        firstLoad = Prefs.shouldDisplayHelp(getContext());

        // The task runs once on the Timer's own thread after 1000 ms and hands the dialog to the
        // UI thread. Without a context it does nothing.
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                // A fragment that has already left its activity gets no context back: no help then.
                if (getContext()==null){
                    return;
                }
                ((MainActivity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // firstLoad is checked and cleared on the UI thread.
                        if(firstLoad && getActivity()!=null){
                            firstLoad =false;
                            ((MainActivity) getActivity()).showHelpDialog();
                        }
                    }
                });



            }
        };

        final Timer timer = new Timer();

        timer.schedule(task,1000);
        // Draws whatever state.vehicles holds, before any fetch, then rebuilds the nearest-stop
        // indexes for it.
        updateBusList(0, false);

        computeNearestStopIndexes();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Any returned intent with extras is taken as the origin pick. The address from
        // "direccion", or "" if missing, becomes the button text.
        if (data!=null && data.getExtras()!=null) {
            // Extract location from extra data
            Bundle result = data.getExtras();
            state.useDefault = false;

            String address = result.getString("direccion", "");

            currentLocationButton.setText(address);
            hasCustomOrigin = true;

            // Reload routes
            loadRoutes();
        }
    }

    @Override
    public void onClick(View view) {

        // The location button opens WriteLocationActivity with origen=true; the result arrives in
        // onActivityResult.
        if(view.getId()==R.id.current_location){
            Intent changeLocationIntent=new Intent(getContext(),WriteLocationActivity.class);
            Bundle extras=new Bundle();
            extras.putBoolean("origen",true);
            changeLocationIntent.putExtras(extras);
            startActivityForResult(changeLocationIntent,CURRENT_LOCATION_REQUEST);
            return;
        }

        // Any other click, which comes from the direction button, flips direction 1 to 2 and any
        // other value to 1, but only when no alert is set.
        AppState appState=AppState.getInstance();
        if(!appState.alertEnabled) {
            state.direction = state.direction == 1 ? 2 : 1;
            String sentido = "";
            if (state.direction == 1) {
                sentido = state.lastGps;
            } else {
                sentido = state.lastNet;
            }
            // Clears the vehicles and reloads routes. The route selection then loads stops for the
            // new direction and resets the button label.
            state.clearVehicles();
            directionButton.setText("");
            loadRoutes();
            updateBusList(0, false);

        }else{

            // While an alert is set the direction cannot change, so canceling the alert is offered
            // instead.
            confirmCancelAlert();

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_info, container, false);


        state = AppState.getInstance();
        ListView list = (ListView) rootView.findViewById(R.id.listView);
        ensureView(rootView);


        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        directionButton = (Button) rootView.findViewById(R.id.sentidoBtn);

        currentLocationButton = (Button) rootView.findViewById(R.id.current_location);
        currentLocationButton.setOnClickListener(this);
        // The direction button stays hidden while state.loading is set.
        if(state.loading) {
            directionButton.setVisibility(View.GONE);
        }

        directionButton.setOnClickListener(this);
        rootView.findViewById(R.id.button_consumo).setOnClickListener(view->{
            openConsumo(view);
        });

        // Populate Headers
        headerView = inflater.inflate(R.layout.list_unidades_header, null);
        listView.addHeaderView(headerView);
        listView.setAdapter(null);


        setupSwipeRefresh(rootView);

        setupScrollListener(rootView);

        // Preselect route
        restoreRouteSelection(rootView);

        // Draws the current state.vehicles before any fetch; an empty list shows the pull hint.
        updateBusList(0, false);
        Button destinationBtnMap=(Button) rootView.findViewById(R.id.btnOpenMap);
        if(destinationBtnMap!=null){
            destinationBtnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity activity = (MainActivity) getActivity();
                    if(activity!=null){
                        try{
                            activity.openMapScreen();
                        }catch (Exception e){

                        }
                    }


                }
            });
        }

        // Both static spinners must be assigned before loadRoutes completes and before
        // setupStopSpinner runs, since both use them.
        routeSpinner = (Spinner) rootView.findViewById(R.id.customspinner);
        stopSpinner = (Spinner) rootView.findViewById(R.id.spinnerEstacion);
        loadRoutes();

        setupStopSpinner(state.stops);

        // The device's ANDROID_ID goes into every route request as deviceId.
        state.deviceId= Settings.Secure.getString(getContext().getContentResolver(),  Settings.Secure.ANDROID_ID);




        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();




    }


    @Override
    public void onStart() {
        super.onStart();






    }

    /**
     * Runs on loadRoutes's background thread. It scans every stop row and returns the paths from
     * state.paths, in their order, that serve any stop within 500 units of the current location.
     * It returns an empty list when detached.
     */
    public ArrayList<Route> loadNearbyRoutes() {


        ArrayList<Route> selectedRoutes = new ArrayList<Route>();

        Context context = getContext();
        if (context != null) {

           DatabaseAccess dAccess =new DatabaseAccess(context);
            Cursor c = dAccess.rawQuery("SELECT id_ruta,latitud, longitud  FROM paradas ");


            ArrayList<Integer> routeIds = new ArrayList<Integer>();
            LatLng currentPosition = state.getLocation();

            while (c.moveToNext()) {
                int routeId = c.getInt(0);
                int lat = c.getInt(1);
                int lon = c.getInt(2);
                // Stored coordinates are integers scaled by 100000, and the longitude's sign is
                // flipped; for example, 1500000 and 2000000 give 15.0 and -20.0.
                LatLng busPosition = new LatLng(lat / 100000.0, lon / -100000.0);
                // A route id is collected once when any of its stops lies within 500
                // GeoUtils.distanceMeters units of the current location.
                if (!routeIds.contains(routeId) && GeoUtils.distanceMeters(currentPosition, busPosition) <= 500) {
                    routeIds.add(routeId);
                }

            }
            // The cursor and database are closed before the route ids are matched.
            c.close();
            dAccess.close();

            ArrayList<Route> paths = state.paths;
            for (int k = 0; k < paths.size(); k++) {
                // A path qualifies if the stop's route id equals its routeId, forwardCode or
                // returnCode.
                if (routeIds.contains(paths.get(k).routeId) || routeIds.contains(paths.get(k).forwardCode) || routeIds.contains(paths.get(k).returnCode)) {
                    selectedRoutes.add(paths.get(k));
                }
            }


        }

        return selectedRoutes;
    }

    /**
     * Binds the route spinner and preselects state.routeId using the same counting as
     * setupStopSpinner; for example, ids [3, 8] with routeId 8 select position 1. With no match,
     * the last route is selected.
     */
    public void setupRouteSpinner(ArrayList<Route> routes) {

        Resources res = getResources();

        routeAdapter = new RouteAdapter((MainActivity)getActivity(), R.layout.spinner_dropdown, routes, res);
        routeSpinner.setAdapter(routeAdapter);


        int index = 0;
        for (Route route : routes) {
            if (route.routeId == state.routeId) {
                index++;
                break;
            }
            index++;
        }
        routeSpinner.setSelection(index - 1);
        routeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a route copies its id, short name and direction codes into `state`
                // before its stops are loaded.
                Route selectedRoute = (Route) parent.getItemAtPosition(position);
                BusInfoFragment.selectedRouteId = selectedRoute.routeId;
                state.alias = selectedRoute.shortName;
                state.routeId = selectedRoute.routeId;
                state.forwardCode = selectedRoute.forwardCode;
                state.returnCode = selectedRoute.returnCode;

                BusInfoFragment.this.selectedRoute = selectedRoute;


                // Direct routes query stops by their own id. Others use forwardCode for direction
                // 1 and returnCode otherwise.
                int pathId = selectedRoute.useRouteId ? state.routeId : state.direction == 1 ? state.forwardCode : state.returnCode;

                // Direction 2 shows the route's returnLabel, direction 1 its forwardLabel, and any
                // other value is reset to 1 with the label "IDA". The labels come from `routes` at
                // the spinner's position.
                if (state.direction == 2) {
                    String backLabel=BusInfoFragment.this.routes.get(BusInfoFragment.routeSpinner.getSelectedItemPosition()).returnLabel;
                    directionButton.setText(backLabel);
                } else if (state.direction != 1) {
                    state.direction = 1;
                    directionButton.setText("IDA");
                } else {
                    String forwardLabel=BusInfoFragment.this.routes.get(BusInfoFragment.routeSpinner.getSelectedItemPosition()).forwardLabel;
                    directionButton.setText(forwardLabel);

                }
                int direction = state.direction;


                try {
                    // Loads the stops for the chosen code and direction and rebinds the stop
                    // spinner, whose selection then starts the fetch.
                    state.stops = StopQuery.getStopsByRoute(getActivity().getApplicationContext(), pathId, direction);
                    setupStopSpinner(state.stops);

                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

}
