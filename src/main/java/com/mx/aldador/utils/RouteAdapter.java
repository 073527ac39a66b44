package com.mx.aldador.utils;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Spinner adapter over bus lines; each row shows Route.toString().
 */
public class RouteAdapter extends ArrayAdapter<Route> {

	public RouteAdapter(Context context, int layout, ArrayList<Route> routes, Resources res) {
		super(context, layout, routes);
		setDropDownViewResource(layout);
	}
}
