package com.mx.aldador;

public class ServerConfig {


	public static final int appCodes[] = {12148, 12148, 12148};
	public static String primaryServerUrl = "http://203.0.113.27/leon/websocket_app_ios/socket_request_android_12056.php?";
	public static String fallbackServerUrl = "http://203.0.113.26:13014/leon/websocket_app_ios/socket_request_android_12056.php?";
	public static String mirrorServerUrl = "http://203.0.113.27/leon/websocket_app_ios/socket_request_android_12056.php?";
	public static String userSearchRadioKey = "usersearchradio";
	public static String fieldSeparator = "|";
	public static short statusNone = 0, statusActive = 1, statusDone = 2;
}
