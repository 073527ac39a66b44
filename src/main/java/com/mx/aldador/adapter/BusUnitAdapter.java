/*
 * Builds one list row per EconomicRecord, showing its arrival time, label, route text and a
 * location marker coloured by speed. The time shows as a clock time or as minutes, depending on
 * Prefs.isRouteTime, and the route text is the AppState alias when one is set. The row and its
 * marker are both tagged with the unit number as text. A row tap passes the row to
 * listener.onViewShown, and a marker tap passes the marker to listener.onViewHidden. listener must
 * be non-null whenever a click happens, because both handlers call it directly.
 */
package com.mx.aldador.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.aldador.R;
import com.mx.aldador.model.AppState;
import com.mx.aldador.utils.EconomicRecord;
import com.mx.aldador.utils.Prefs;
import com.mx.aldador.utils.ViewVisibilityListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BusUnitAdapter extends ArrayAdapter<EconomicRecord> {

	/**
	 * Both click handlers read this field when the click happens, so replacing it redirects later
	 * clicks.
	 */
	public ViewVisibilityListener listener = null;

    /**
     * The view passed on is the row, whose tag is the unit number as text.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onViewShown(v);
        }
    };

    private View.OnClickListener markerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onViewHidden(v);
        }
    };

    // Fields
	private final Activity activity;
	private ArrayList<EconomicRecord> units;

    public BusUnitAdapter(Activity context, ArrayList<EconomicRecord> units, ViewVisibilityListener listener) {
        super(context, R.layout.list_unidades_row, units);
        activity = context;
        this.units = units;
        this.listener = listener;
    }

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		LayoutInflater inflater = activity.getLayoutInflater();
		// A new row is inflated on every call and the recycled view is ignored, so no earlier
		// state carries over.
		View rowView=inflater.inflate(R.layout.list_unidades_row, null, true);

		TextView txtEco = rowView.findViewById(R.id.txtEco);
        TextView txtTime = (TextView) rowView.findViewById(R.id.txtTime);
		TextView txtUserNumRuta = rowView.findViewById(R.id.txtUserNumRuta);
		ImageView imgUbic = (ImageView) rowView.findViewById(R.id.imgUbic);

		// With an empty list the row is returned blank, with no text or listeners.
		if (this.units.size() > 0) {

			EconomicRecord u = units.get(position);

            String txt;
            if(Prefs.isRouteTime(getContext())) {
                // 1.- obtener tiempo de llegada
                Calendar c = Calendar.getInstance();
                long now = c.getTimeInMillis();
                Date d;
                // etaMinutes is added as minutes, times 60000 ms, and shown as HH:mm. Example:
                // etaMinutes 12 at 14:50 shows 15:02.
                d = new Date(now + (u.etaMinutes * 60000L));
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                String desde = sdf.format(d);
                txt = desde;
            }else{
                // More than 3 minutes shows the count, for example 7 gives "7mins.". Three or
                // fewer shows "Por llegar".
                txt = u.etaMinutes > 3 ? "" + u.etaMinutes + "mins." : "Por llegar";
            }

            txtTime.setText(txt);

            // Type 1 replaces whichever time text was set with "Por salir", in 14dp light-blue
            // text.
            if(u.typeCode == 1){
                txtTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                txtTime.setText("Por salir");
                txtTime.setTextColor(Color.rgb(0, 176, 234));
            }

			txtEco.setText("" + u.label); // Eco
			txtEco.setTextColor(Color.rgb(32, 42, 114));

			// A non-empty alias replaces every row's route code. The alias must not be null, since
			// equals is called on it.
			txtUserNumRuta.setText(AppState.getInstance().alias.equals("") ? u.routeCode : AppState.getInstance().alias);

            txt = "";
            // Over 1000 m shows kilometres with one decimal, for example 2500 gives "2.5km".
            // Exactly 1000 gives "1000m", and fractions are truncated, so 850.7 gives "850m".
            if(u.distanceMeters > 1000){
                txt = String.format("%3.1fkm", (float) u.distanceMeters / 1000);
            }else{
                txt = String.format("%dm", (int) u.distanceMeters);
            }

            if(AppState.getInstance().alertEnabled){
                int alertUnit = AppState.getInstance().alertUnitNumber;
            }

            int drawableId = 0;

			// IMAGEN DE UBICACION
			if (u.speed <= 25) {
                drawableId = R.drawable.marker_green;
				imgUbic.setImageResource(drawableId);
			} else if (u.speed > 25 && u.speed <= 50) {
                drawableId = R.drawable.marker_blue;
				imgUbic.setImageResource(drawableId);
			} else if (u.speed > 50 && u.speed <= 75) {
                drawableId = R.drawable.marker_orange;
				imgUbic.setImageResource(drawableId);
			} else if (u.speed > 75) {
                drawableId = R.drawable.marker_red;
				imgUbic.setImageResource(drawableId);
			}

            // The marker view is tagged with unitNumber as text, and that view is what onViewHidden
            // receives.
            imgUbic.setTag("" + u.unitNumber);
            imgUbic.setOnClickListener(markerClickListener);
            rowView.setTag("" + u.unitNumber);
            rowView.setOnClickListener(buttonListener);
		}

		return rowView;
	}

}
