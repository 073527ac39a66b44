/*
 * Reads bus stops from the paradas table of the asset database and finds the stop nearest to a
 * location. Each query method opens its own DatabaseAccess and builds BusStop objects from the
 * same column order: id, name, latitude, longitude, image, time and distance.
 */
package com.mx.aldador.utils;

import android.content.Context;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StopQuery {

	/**
	 * Only getStopsByRoute skips these names, and the match is exact and case-sensitive.
	 */
	static List<String> excludedStops = Arrays.asList("SAN PEDRO");

	public static BusStop findStopById(Context context, int id) {
		// When no row matches, this placeholder with id 0 and an empty name is returned instead of
		// null.
		BusStop stop = new BusStop(0, "", 0, 0, "",0, 0);
		DatabaseAccess db = new DatabaseAccess(context);
		String sql = "SELECT id, nombre, latitud, longitud, img,tiempo,distancia,porcentaje_ruta  FROM paradas WHERE id = " + id + " ORDER BY id";
		Cursor cursor = db.rawQuery(sql);
		// If several rows matched, the last one would be returned.
		while (cursor.moveToNext()) {
			int paradaId = cursor.getInt(0);
			String paradaNombre = cursor.getString(1);
			long paradaLatitud = cursor.getLong(2);
			long paradaLongitud = cursor.getLong(3);
			String paradaImagen = cursor.getString(4);
			int timeMinutes = cursor.getInt(5);
			float distance = cursor.getFloat(6);
			stop = new BusStop(paradaId, paradaNombre, paradaLatitud, paradaLongitud, paradaImagen,timeMinutes,distance);
		}
		cursor.close();
		return stop;
	}

	/**
	 * Linear scan by GeoUtils.distanceMeters; the strict less-than keeps the first stop on ties,
	 * so distances 300, 120, 120 give index 1. An empty list returns 0, which is not a valid
	 * index, so callers must check the size first.
	 */
	public static int findNearestStopIndex(ArrayList<BusStop> stops, LatLng location) {
		double shortestDistance = 0;
		int nearestStopIndex = 0;
		boolean initialRun = true;
		int loopIndex = 0;
		for(BusStop busStop : stops) {
			double distance = GeoUtils.distanceMeters(busStop.location, location);
			if (initialRun || distance < shortestDistance) {
				shortestDistance = distance;
				initialRun = false;
				nearestStopIndex = loopIndex;
			}
			loopIndex++;
		}
		return nearestStopIndex;
	}

	public static ArrayList<BusStop> getStopsByRoute(Context context, int routeId, int routeDirection) {
		ArrayList<BusStop> stops = new ArrayList<>();
		DatabaseAccess db = new DatabaseAccess(context);
		// GROUP BY id collapses rows sharing a stop id, and the stops come back in id order.
		String query = "SELECT id, nombre, latitud, longitud, img,tiempo,distancia,porcentaje_ruta  FROM paradas WHERE id_ruta = " + routeId + " GROUP BY id ORDER BY id";
		Cursor cursor = db.rawQuery(query);
		while (cursor.moveToNext()) {
			int id = cursor.getInt(0);
			String name = cursor.getString(1);
			long latitude = cursor.getLong(2);
			long longitude = cursor.getLong(3);
			String image = cursor.getString(4);
			int timeMinutes = cursor.getInt(5);
			float distance = cursor.getFloat(6);
			if (!excludedStops.contains(name)) {
				BusStop stop = new BusStop(id, name, latitude, longitude, image,timeMinutes,distance);
				try{
					// travelTime takes the same column as timeMinutes (index 5).
					stop.travelTime = cursor.getInt(5);
				}catch(Exception e){

				}
				stops.add(stop);
			}
		}
		cursor.close();
		return stops;
	}
}
