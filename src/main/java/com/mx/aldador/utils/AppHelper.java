/*
 * Static helpers shared across the app: map marker bitmaps, byte-to-text conversion, server
 * endpoint switching, a grid code for coordinates, and device checks for network, location and
 * service hours. The coordinate codec works as a pair: encodeLatLng packs two grid cells into one
 * number, decodeLatLng maps cells back to a point, and encodeCoordinates combines both to append a
 * two-digit correction. Ratings and the last known location live in two private SharedPreferences
 * files, each read and written by a matching pair of methods. toggleEndpoint changes static fields
 * in ServerConfig, so every reader of those fields sees the switch.
 */
package com.mx.aldador.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.mx.aldador.ServerConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AppHelper {

	/**
	 * Name of the preferences file read by getLastLocation and written by saveLastLocation;
	 * renaming it leaves any previously saved location unreachable.
	 */
	public static String lastLocationPrefsName = "last_location";

	/**
	 * Renders the drawable at its intrinsic size into an ARGB bitmap and wraps it as a map marker
	 * icon.
	 */
	public static BitmapDescriptor createMarkerIcon(Context context, int resource) {
		Drawable vectorDrawable = ContextCompat.getDrawable(context, resource);
		// A drawable paints into its bounds, which start empty, so without setBounds the bitmap
		// would stay transparent.
		vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
		Bitmap bm = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		vectorDrawable.draw(canvas);
		return BitmapDescriptorFactory.fromBitmap(bm);
	}

	/**
	 * Turns each byte into the char with the same unsigned value (0 to 255), one char per byte,
	 * with no charset decoding; null gives an empty string.
	 */
	public static String bytesToString(byte[] packetData) {
		if (packetData == null)
			return "";

		final int n = packetData.length;
		final char[] chars = new char[n];
		for (int i = 0; i < n; i++) {
			// Masking with 0xFF stops sign extension: byte -1 becomes char 255 rather than 65535.
			chars[i] = (char) (packetData[i] & 0xFF);
		}
		return new String(chars);
	}

	public static void toggleEndpoint() {
		try {
			// If the mirror currently equals the primary URL it becomes the fallback, otherwise it
			// becomes the primary, so repeated calls alternate. A null mirror makes equals throw;
			// the exception is printed and the value stays as it was.
			ServerConfig.mirrorServerUrl = ServerConfig.mirrorServerUrl.equals(ServerConfig.primaryServerUrl) ?
					ServerConfig.fallbackServerUrl : ServerConfig.primaryServerUrl;
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Inverse of encodeLatLng: each cell index is scaled by 0.0012 degrees from a fixed base
	 * point, and longitude is negated. Example: left 2 and right 2 give (20.970659, -101.472637).
	 */
	public static LatLng decodeLatLng(long left, long right) {
		double latitude = 20.968259 + (0.0012 * right);
		double longitude = ((101.470237 + (0.0012 * left)) * -1);
		return new LatLng(latitude, longitude);
	}

	/**
	 * encodeCoordinates also relies on this integer division by 1000 to pull the longitude cell
	 * out of a grid code.
	 */
	public static long millisToSeconds(long milliseconds) {
		return milliseconds / 1000;
	}

	// Grid cell index: longitude cell times 1000 plus latitude cell
	public static long encodeLatLng(LatLng latLng) {
		// Math.ceil rounds each offset up, so the decoded cell corner lies at or beyond the input
		// point. For (20.970, -101.472) the offsets are about 1.47 and 1.45 cells, giving cells 2
		// and 2 and code 2002. The latitude cell must stay between 0 and 999 or it spills into the
		// longitude digits.
		double longitudePart = Math.ceil((latLng.longitude * -1 - 101.470237) / 0.0012) * 1000;
		double latitudePart = Math.ceil((latLng.latitude - 20.968259) / 0.0012);
		return (long)(longitudePart + latitudePart);
	}

	/**
	 * Recovers the latitude cell of a grid code, valid while that cell is between 0 and 999.
	 */
	public static long lowerThousand(long number) {
		return number % 1000;
	}

	/**
	 * Builds an eight-digit string: the grid code zero-padded to six digits, then a two-digit
	 * control whose tens digit counts 0.0004-degree longitude steps and units digit latitude steps
	 * between the decoded corner and the exact point. Traced for (20.970, -101.472): code 2002
	 * decodes to (20.970659, -101.472637), the differences 0.000637 and 0.000659 round up to 2 and
	 * 2, and the result is "00200222".
	 */
	public static String encodeCoordinates(LatLng latLng) {
		long content = encodeLatLng(latLng);
		LatLng decoded = decodeLatLng(millisToSeconds(content), lowerThousand(content));
		int control = (int) ((Math.ceil((decoded.longitude * -1 - latLng.longitude * -1) / 0.00039999999999999996) * 10) +
				(Math.ceil((decoded.latitude - latLng.latitude) / 0.00039999999999999996)));
		return String.format("%06d%02d", content, control);
	}

	/**
	 * Returns 1 for Wi-Fi, 0 for mobile data and 2 for anything else, including a null context, no
	 * active network or another transport type.
	 */
	public static int getNetworkType(Context context) {
		if (context != null) {
			ConnectivityManager cm =
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null) {
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					return 1;
				} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
					return 0;
				}
			}
		}
		return 2;
	}

	public static short getSavedRating(Context context) {
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			// Missing values and a null context both give 0; the stored int is narrowed to short.
			return (short) settings.getInt("calificacion", 0);
		}
		return 0;
	}

	public static void saveRating(Context context, int rating) {
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("calificacion", rating);
			// commit writes synchronously and blocks until the value is on disk, unlike the apply
			// used for the location.
			editor.commit();
		}
	}

	public static LatLng getLastLocation(Context context) {
		try {
			if (context != null) {
				SharedPreferences settings = context.getSharedPreferences(lastLocationPrefsName, Context.MODE_PRIVATE);
				// Coordinates are stored as strings, and the default "0" doubles as the not-saved
				// marker; null comes back when either value is still "0", context is null or
				// parsing throws.
				String latitude = settings.getString("latitud", "0");
				String longitude = settings.getString("longitud", "0");
				if (latitude != null && longitude != null) {
					if (!latitude.equals("0") && !longitude.equals("0")) {
						return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
					}
				}
			}
		}catch (Exception e){
			return null;
		}
		return null;
	}

	public static void saveLastLocation(Context context, LatLng location) {
		if (context != null && location != null) {
			try {
				SharedPreferences settings = context.getSharedPreferences(lastLocationPrefsName, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("latitud", String.valueOf(location.latitude));
				editor.putString("longitud", String.valueOf(location.longitude));
				// apply updates the in-memory values at once and writes to disk in the background.
				editor.apply();
			}catch (Exception e){
				return;
			}
		}
	}

	/**
	 * On API 21 and later every network from getAllNetworks is checked; earlier versions use
	 * getAllNetworkInfo. In both branches any network in the CONNECTED state gives true, and an
	 * empty list gives false.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		//if 21 or higher, we'll need a different approach
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Network[] networks = cm.getAllNetworks();
			for (Network n : networks) {
				NetworkInfo nInfo = cm.getNetworkInfo(n);
				if (nInfo.getState().equals(NetworkInfo.State.CONNECTED))
					return true;
			}
			return false;
		} else {
			if (cm != null) {

				NetworkInfo[] info = cm.getAllNetworkInfo();
				if (info != null) {
					for (NetworkInfo anInfo : info) {
						if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}
					}

				}

			}
			return false;
		}
	}

	/**
	 * API 28 and later ask LocationManager directly; older versions read the LOCATION_MODE secure
	 * setting, treating a missing value as off. A null context gives false.
	 */
	public static boolean isLocationEnabled(Context context) {
		boolean isEnabled = false;
		if (context != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				isEnabled = locationManager.isLocationEnabled();
			} else {
				int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
				isEnabled = (mode != Settings.Secure.LOCATION_MODE_OFF);
			}
		}
		return isEnabled;
	}

	/**
	 * Uses the device's local clock: true from 05:00 through 23:29, false from 23:30 through
	 * 04:59. For example 23:15 fails the first test (hour 23 is not below 23) but passes the
	 * minutes check. If formatting or parsing throws, the result stays true.
	 */
	public static boolean isServiceTime() {
		boolean isServiceTime = true;
		try {
			Calendar actualTime = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			String currentTime = df.format(actualTime.getTime());
			String[] partes = currentTime.split(":");
			if(partes.length > 1) {
				int horas = Integer.parseInt(partes[0]);
				int minutos = Integer.parseInt(partes[1]);
				isServiceTime = (horas > 4 && horas < 23);
				if (!isServiceTime && horas == 23 && minutos < 30) {
					isServiceTime = true;
				}
			}
		}catch (Exception e){

		}
		return isServiceTime;
	}
}
