/*
 * Holds static connection settings and shared constants for the app. Three server URLs and two
 * hosts each read a system property and fall back to a built-in default. A port table, a
 * preference key, a field separator and three status codes sit alongside them.
 */
package com.mx.aldador;

public class ServerConfig {


	public static final int tcpPorts[] = {12148, 12148, 12148};
	/**
	 * System.getProperty gives the default only when the property is unset. The fields are static,
	 * so a property set after the class has loaded does not change them.
	 */
	public static String primaryServerUrl = System.getProperty("aldador.primaryServerUrl", "http://203.0.113.27/leon/websocket_app_ios/socket_request_android_12056.php?");
	public static String fallbackServerUrl = System.getProperty("aldador.fallbackServerUrl", "http://203.0.113.26:13014/leon/websocket_app_ios/socket_request_android_12056.php?");
	public static String mirrorServerUrl = System.getProperty("aldador.mirrorServerUrl", "http://203.0.113.27/leon/websocket_app_ios/socket_request_android_12056.php?");
	// Hosts of the bus servers and the walking-route service; a run points them elsewhere with -Daldador.<name>=...
	public static String busHost = System.getProperty("aldador.busHost", "203.0.113.10");
	public static String fetchHost = System.getProperty("aldador.fetchHost", "203.0.113.29");
	public static String walkingUrl = System.getProperty("aldador.walkingUrl", "https://api.openrouteservice.org");
	public static String userSearchRadioKey = "usersearchradio";
	public static String fieldSeparator = "|";
	/**
	 * Status codes run 0, 1 and 2, declared as short.
	 */
	public static short statusNone = 0, statusActive = 1, statusDone = 2;
}
