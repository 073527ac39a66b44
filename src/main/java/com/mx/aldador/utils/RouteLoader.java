package com.mx.aldador.utils;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Reads the bus lines of table rutas.
 */
public class RouteLoader {

	/**
	 * Every line, in table order, each built by DatabaseAccess.getRouteById. The direction does not
	 * filter: every line serves both.
	 */
	public static ArrayList<Route> loadRoutes(Context context, int direction) {
		ArrayList<Route> routes = new ArrayList<>();
		DatabaseAccess db = new DatabaseAccess(context);
		Cursor cursor = db.rawQuery("SELECT id_ruta FROM rutas ORDER BY id_ruta");
		while (cursor.moveToNext()) {
			routes.add(db.getRouteById(cursor.getInt(0)));
		}
		cursor.close();
		db.close();
		return routes;
	}

	/**
	 * The line whose code (num_ruta) is name, or null. Mode 0 compares the code as stored; any other
	 * mode compares it without hyphens, as the caller's retries strip them from name. Only the codes
	 * are read; the line is built for the match alone.
	 */
	public static Route findRoute(Context context, String name, int mode) {
		Route found = null;
		DatabaseAccess db = new DatabaseAccess(context);
		Cursor cursor = db.rawQuery("SELECT id_ruta, num_ruta FROM rutas ORDER BY id_ruta");
		while (found == null && cursor.moveToNext()) {
			String code = mode == 0 ? cursor.getString(1) : cursor.getString(1).replace("-", "");
			if (code.equals(name))
				found = db.getRouteById(cursor.getInt(0));
		}
		cursor.close();
		db.close();
		return found;
	}
}
