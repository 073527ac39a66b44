package com.mx.aldador.utils;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

public class RouteCodec {

	public class Detail {
	}

	/**
	 * Returns null without a location, and an empty string if formatting throws. Layout: mode+32,
	 * a 16-character device id, uid count+32, stop id+32, direction+32, 3-character latitude,
	 * 4-character longitude, each uid followed by a comma, then character 30.
	 */
	public static String encodeRouteRequest(String deviceId, int stopId, int direction, int[] uids, Context context, short requestMode, LatLng latLng) {
		String uidString = "";
		for(int uid : uids) {
			uidString += String.valueOf(uid) + ",";
		}
		if (deviceId == null){
			deviceId = "";
		}
		// Left-pads to 16 characters and turns every space, including inner ones, into '0'. Longer
		// ids keep their first 16 characters.
		deviceId = String.format("%16s", deviceId);
		deviceId = deviceId.replace(" ","0");
		if (deviceId.length() > 16) {
			deviceId = String.format("%.16s", deviceId);
		}
		String request = "";
		if (latLng != null) {
			try {
				int latitude = (int) (latLng.latitude * 100000);
				// Degrees times 100000, with the longitude negated and truncated toward zero.
				int longitude = (int) ((latLng.longitude * -1) * 100000);
				String encodedLat = encodeBase211(latitude, 3);
				String encodedLong = encodeBase211(longitude, 4);
				request = String.format("%c%.16s%c%c%c%.3s%.4s%s%c", (char)(requestMode + 32),deviceId, (char)(uids.length + 32), (char)(stopId + 32),(char)(direction + 32), encodedLat, encodedLong, uidString, (char)(30));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			return null;
		}
		return request;
	}
	
	// Writes the number as base-211 digits, each offset by 32 into one character
	public static String encodeBase211(double number, int length) {
		// Example: 2096825 in 3 digits is 47 * 44521 + 20 * 211 + 118, giving characters 79, 52
		// and 150. A top digit above 223 makes the result a message text instead of digits.
		String result = "";
		int remainingLength = length;
		for (int currentIndex = 0; currentIndex < length; currentIndex++) {
			remainingLength--;
			int divisor = remainingLength == 0 ? 1 : (int)Math.pow(211, remainingLength);
			int quotient = (int)(number / divisor);
			if ((quotient += 0x20) <= 255) {
				result += (char) quotient;
				number %= divisor;
			} else {
				result = "Se requiere mas Bytes para este Numero: " + number;
				break;
			}
		}
		return result;
	}
}
