package com.mx.aldador.utils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A bus line, one row of table rutas. Direction 1 (ida) and direction 2 (regreso) each have their
 * own code, which is the id_ruta of their stops in paradas.
 */
public class Route {
	public int routeId;
	public String startCoords;
	public String endCoords;
	public String longName;
	public String forwardLabel;
	public String returnLabel;
	public int color;
	public String shortName;
	public boolean useRouteId;
	public boolean hasAlternate;
	public int forwardCode;
	public int returnCode;
	public String direction;
	public int lastStopId;
	public String originName;
	public String destinationName;

	/**
	 * Arguments in the column order of rutas read by DatabaseAccess.getRouteById. Geometry is an
	 * encoded polyline, or "0,0" when the direction has none.
	 */
	public Route(int routeId, String startCoords, String endCoords, String longName, String forwardLabel, String returnLabel,
				 int color, String shortName, int circuit, int forwardCode, int returnCode, String lastStopForward, String lastStopReturn) {
		this.routeId = routeId;
		this.startCoords = startCoords;
		this.endCoords = endCoords;
		this.longName = longName;
		this.forwardLabel = forwardLabel;
		this.returnLabel = returnLabel;
		this.color = color;
		this.shortName = shortName;
		// A circuit keeps its stops under its own id, not under the direction codes.
		this.useRouteId = circuit != 0;
		this.hasAlternate = circuit != 0;
		this.forwardCode = forwardCode;
		this.returnCode = returnCode;
		// The first letter of the direction-1 name tells the trip planner which direction a code means.
		this.direction = forwardLabel;
		// A leg riding the direction-1 code heads to the last stop of direction 1, any other to the
		// last stop of direction 2.
		this.lastStopId = forwardCode;
		this.destinationName = lastStopForward;
		this.originName = lastStopReturn;
	}

	public List<LatLng> getForwardPath() {
		return decodePath(startCoords);
	}

	public List<LatLng> getReturnPath() {
		return decodePath(endCoords);
	}

	private static List<LatLng> decodePath(String coords) {
		if (coords == null || coords.equals("0,0"))
			return new ArrayList<>();
		return PolylineCodec.decodePolyline(coords);
	}

	/**
	 * Line of direction 1. A color of 0 uses the line's own colour; a preview line is thinner.
	 */
	public PolylineOptions buildForwardLine(boolean preview, int color) {
		return buildPath(getForwardPath(), preview, color);
	}

	public PolylineOptions buildReturnLine(boolean preview, int color) {
		return buildPath(getReturnPath(), preview, color);
	}

	private PolylineOptions buildPath(List<LatLng> path, boolean preview, int color) {
		return new PolylineOptions()
				.addAll(path)
				.color(color != 0 ? color : this.color)
				.width(preview ? 5f : 10f);
	}

	/**
	 * Marks where direction 1 starts.
	 */
	public void drawStart(GoogleMap map) {
		drawFirstPoint(map, getForwardPath(), forwardLabel);
	}

	public void drawEnd(GoogleMap map) {
		drawFirstPoint(map, getReturnPath(), returnLabel);
	}

	private void drawFirstPoint(GoogleMap map, List<LatLng> path, String label) {
		if (path.isEmpty())
			return;
		map.addMarker(new MarkerOptions()
				.position(path.get(0))
				.title(shortName + " " + label));
	}

	@Override
	public String toString() {
		return shortName + " " + longName;
	}
}
