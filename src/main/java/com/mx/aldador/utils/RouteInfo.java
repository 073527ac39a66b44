/*
 * Parses a received route message: the type comes from the first character, the next four
 * characters are skipped, and the rest yields a route id and direction plus one EconomicRecord per
 * vehicle segment.
 */
package com.mx.aldador.utils;

import android.util.Log;

import com.mx.aldador.model.AppState;

import java.util.ArrayList;

public class RouteInfo {

	private ArrayList<EconomicRecord> vehicles;
	private ArrayList<EconomicRecord> returnStops;

	private int routeId;
	private int routeDirection;

	public int type;

	public RouteInfo(String data) {
		// Same rule as MessageHeader, character code minus 32, but without checking the value
		// against allowed types.
		type = (int)(data.substring(0, 1).toCharArray()[0]) - 32;
		data = data.substring(5);
		vehicles = new ArrayList<>();
		returnStops = new ArrayList<>();
		parseRouteInfo(data);
	}

	public int getRouteId() {
		return routeId;
	}

	public int getDirection() {
		return routeDirection;
	}

	public ArrayList<EconomicRecord> getVehicles() {
		return vehicles;
	}

	public boolean parseRouteInfo(String data) {
		String dataPrint = data;
		// The remaining raw text is published through AppState.statusMessage before parsing.
		AppState.getInstance().statusMessage = dataPrint;
		data = data.substring(0);
		try {
			// Fields are split on character 30 (octal 36); the second field holds
			// "routeId,direction". If it is missing or not numeric, the exception is logged and
			// both values stay 0.
			String[] words = data.split("\36");
			String[] idWords = words[1].split("\\,");
			String idRuta = idWords[0];
			String direccion = idWords[1];
			routeId = Integer.parseInt(idRuta);
			routeDirection = Integer.parseInt(direccion);
		}catch (Exception e){
			Log.i("ERROR IDRUTA", "---- TRONO ");
		}
		// The whole text is then split on '|'; each piece of at least 19 characters becomes a
		// vehicle record, and shorter pieces are dropped.
		String[] records = data.split("[|]");
		for(String message : records) {
			Log.i("InfoEconomico", "############### " + message);
			if(message.length() >= 19) {
				EconomicRecord economicRecord = new EconomicRecord(message,1);
				this.vehicles.add(economicRecord);
			}
		}
		return true;
	}

	@Override
	final public String toString() {
		return "A DEFINIR";
	}
}
