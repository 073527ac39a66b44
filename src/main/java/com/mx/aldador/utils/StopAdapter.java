package com.mx.aldador.utils;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Spinner adapter over bus stops; each row shows the stop name.
 */
public class StopAdapter extends ArrayAdapter<BusStop> {

	public StopAdapter(Context context, int layout, ArrayList<BusStop> stops, Resources res) {
		super(context, layout, stops);
		setDropDownViewResource(layout);
	}
}
