/*
 * Reads and writes app settings through SharedPreferences in private mode. The help flag uses the
 * "displayhelp" file, resetSettings also touches "settings", and every other key lives in
 * "userroutes". Most helpers return the default when given a null context, and writes use the
 * synchronous commit except the help-alert counter. Saved aliases are stored as keys suffixed with
 * the alias id, with ids listed comma-separated in indexofalias. loadAlias rebuilds one alias from
 * those keys, and clearRoutes deletes all of them.
 */
package com.mx.aldador.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.mx.aldador.model.RouteAlias;

public class Prefs {

	/**
	 * Gives true both when no value was stored and when the context is null, so help shows until
	 * setDisplayHelp(false) is called.
	 */
	public static boolean shouldDisplayHelp(Context activity) {
		if (activity != null) {
			SharedPreferences preferencias = activity.getSharedPreferences(
					"displayhelp", Context.MODE_PRIVATE);
			boolean displayhelp = preferencias.getBoolean("displayhelp", true);
			return displayhelp;
		}
		return true;
	}

	public static void setDisplayHelp(Context _activity, boolean displayHelp) {
		if (_activity != null) {
			SharedPreferences preferencias = _activity.getSharedPreferences(
					"displayhelp", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferencias.edit();
			editor.putBoolean("displayhelp", displayHelp);
			// commit blocks the caller until the value is written to disk.
			editor.commit();
		}
	}

	public static boolean isUserDataMap(Context _activity) {
		if (_activity != null) {
			SharedPreferences preferencias = _activity.getSharedPreferences(
					"userroutes", Context.MODE_PRIVATE);
			boolean displayhelp = preferencias.getBoolean("userdatamap", false);
			return displayhelp;
		}
		return false;
	}

	/**
	 * Writes auto_userdatamap, a separate key from the userdatamap flag that isUserDataMap reads.
	 */
	public static void setAutoUserDataMap(Context _activity, boolean automap) {
		if (_activity != null) {
			SharedPreferences preferencias = _activity.getSharedPreferences(
					"userroutes", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferencias.edit();
			editor.putBoolean("auto_userdatamap", automap);
			editor.commit();
		}
	}

	public static void setUserDataMap(Context _activity, boolean userdatamap) {
		if (_activity != null) {
			SharedPreferences preferencias = _activity.getSharedPreferences(
					"userroutes", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferencias.edit();
			editor.putBoolean("userdatamap", userdatamap);
			editor.commit();
		}
	}

	public static void saveUserLocation(Context _activity, LatLng latLng) {
		if (_activity != null) {
			SharedPreferences preferencias = _activity.getSharedPreferences(
					"userroutes", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferencias.edit();
			// Stored as one "lat,lng" string using Java's default double formatting, e.g.
			// "21.5,-101.25". latLng must be non-null.
			editor.putString("userlocation", latLng.latitude + "," + latLng.longitude);
			editor.commit();
		}
	}

	public static boolean isLowDataUsage(Context _activity) {
		if (_activity != null) {
			SharedPreferences preferencias = _activity.getSharedPreferences(
					"userroutes", Context.MODE_PRIVATE);
			boolean low_data_usage = preferencias.getBoolean("low_data_usage",
					false);
			return low_data_usage;
		}
		return false;
	}

	public static void setLowDataUsage(Context _activity, boolean lowdatausage) {
		if (_activity != null) {
			SharedPreferences preferencias = _activity.getSharedPreferences(
					"userroutes", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferencias.edit();
			editor.putBoolean("low_data_usage", lowdatausage);
			editor.commit();
		}
	}

	public static boolean isRouteTime(Context _activity) {
		if (_activity != null) {
			SharedPreferences preferencias = _activity.getSharedPreferences(
					"userroutes", Context.MODE_PRIVATE);
			return preferencias.getBoolean("routetime", false);
		}
		return false;
	}

	/**
	 * Read-modify-write, so the first call turns a missing 0 into 1. apply writes to disk in the
	 * background, but getHelpAlertCount sees the new value at once.
	 */
	public static void incrementHelpAlert(Context _activity) {
		if (_activity != null) {
			SharedPreferences preferencias = _activity.getSharedPreferences(
					"userroutes", Context.MODE_PRIVATE);
			int helpalert = preferencias.getInt("helpalert", 0);
			helpalert++;
			SharedPreferences.Editor editor = preferencias.edit();
			editor.putInt("helpalert", helpalert);
			editor.apply();
		}
	}
	
	public static int getHelpAlertCount(Context _activity) {
		if (_activity != null) {
			SharedPreferences preferencias = _activity.getSharedPreferences(
					"userroutes", Context.MODE_PRIVATE);
			return preferencias.getInt("helpalert", 0);
		}
		return 0;
	}

	/**
	 * Tests for the key because getLastRoute returns 0 both for a missing key and for a stored 0.
	 */
	public static boolean hasLastRoute(Context _activity) {
		if (_activity != null) {
			SharedPreferences preferencias = _activity.getSharedPreferences(
					"userroutes", Context.MODE_PRIVATE);
			return preferencias.contains("lastusedroute");
		}
		return false;
	}

	/**
	 * Needs a non-null context; a missing key yields direction 0.
	 */
	public static int getLastDirection(Context _activity) {
		SharedPreferences preferencias = _activity.getSharedPreferences(
				"userroutes", Context.MODE_PRIVATE);
		return preferencias.getInt("lastuseddirection", 0);
	}

	public static int getLastRoute(Context _activity) {
		SharedPreferences preferencias = _activity.getSharedPreferences(
				"userroutes", Context.MODE_PRIVATE);
		return preferencias.getInt("lastusedroute", 0);
	}

	public static int getLastType(Context _activity) {
		if (_activity != null) {
			SharedPreferences preferencias = _activity.getSharedPreferences(
					"userroutes", Context.MODE_PRIVATE);
			return preferencias.getInt("lastusedtype", 0);
		}
		return 0;
	}

	public static boolean hasLastType(Context _activity) {
		if (_activity != null) {
			SharedPreferences preferencias = _activity.getSharedPreferences(
					"userroutes", Context.MODE_PRIVATE);
			return preferencias.contains("lastusedtype");
		}
		return false;
	}

	/**
	 * First sets minutoserror to 40 in the settings file. Then it empties the whole userroutes
	 * file, dropping the last route, aliases, help alert count and data-usage flags together.
	 */
	public static void resetSettings(Context _activity) {
		if (_activity != null) {
			SharedPreferences preferencias = _activity.getSharedPreferences(
					"userroutes", Context.MODE_PRIVATE);
			SharedPreferences settings = _activity.getSharedPreferences(
					"settings", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("minutoserror", 40);
			editor.commit();

			preferencias.edit().clear().commit();
		}
	}

	/**
	 * Returns null without a context or without a routesforalias entry for the id. If
	 * routesdirection is missing, the alias comes back with only its name and the one-slot default
	 * arrays.
	 */
	public static RouteAlias loadAlias(Context _activity, int idalias) {
		if (_activity != null) {
			RouteAlias alias = new RouteAlias();
			SharedPreferences preferencias = _activity.getSharedPreferences(
					"userroutes", Context.MODE_PRIVATE);
			alias.id = idalias;
			if (preferencias.contains("routesforalias" + idalias)) {
				alias.alias = preferencias.getString("alias" + idalias, "");

				if (preferencias.contains("routesdirection" + idalias)) {
					String routesdirection = preferencias.getString(
							"routesdirection" + idalias, "");
					String routesforalias = preferencias.getString(
							"routesforalias" + idalias, "");
					if (!routesforalias.equals("")) {
						// Parses the two lists in parallel. For example, routes "12,7" with
						// directions "0" give routeIds [12,7] and directions [0,1], the missing
						// direction defaulting to 1. A non-numeric entry throws
						// NumberFormatException out of the method.
						String[] split = routesforalias.split(",");
						String[] splitdirection = null;
						if (!routesdirection.equals("")) {
							splitdirection = routesdirection.split(",");
						}
						int[] routes = new int[split.length];
						int[] directions = new int[split.length];
						for (int i = 0; i < split.length; i++) {
							routes[i] = Integer.parseInt(split[i]);
							if (splitdirection != null && splitdirection.length > i) {
								directions[i] = Integer
										.parseInt(splitdirection[i]);
							} else {
								directions[i] = 1;
							}
						}
						alias.directions = directions;
						alias.routeIds = routes;
					}
				}
				return alias;
			}
		}
		return null;
	}

	public static void clearRoutes(Context _activity) {
		if (_activity != null) {
			SharedPreferences preferencias = _activity.getSharedPreferences(
					"userroutes", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferencias.edit();
			editor.remove("lastusedalias");
			editor.remove("countRoutes");
			editor.putInt("countRoutes", 0);
			// With a last route stored, the last-used type becomes 2; otherwise the type key is
			// removed, so hasLastType reports false.
			if (preferencias.contains("lastusedroute")) {
				editor.putInt("lastusedtype", 2);
			} else {
				editor.remove("lastusedtype");
			}
			String indexofalias = preferencias.getString("indexofalias", "");
			if (!indexofalias.equals("")) {
				// Each listed id drops its name, direction and route keys; ids with no stored keys
				// are simply skipped by remove.
				String[] split = indexofalias.split(",");
				for (int i = 0; i < split.length; i++) {
					String string = split[i];
					editor.remove("alias" + string);
					editor.remove("routesdirection" + string);
					editor.remove("routesforalias" + string);
				}
			}
			editor.remove("indexofalias");
			editor.commit();
		}
	}
}
