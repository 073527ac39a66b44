/*
 * Reads the message type from the first character of a received string and keeps the string so
 * toRouteInfo can parse it.
 */
package com.mx.aldador.utils;

public class MessageHeader {
	private short type;
	private String data;

	public MessageHeader(String data) {
		this.data = data;
		this.type = 99;
		if (data != null) {
			// Type is the character code minus 32, kept only for 0, 1, 2, 3, 4 and 8, otherwise
			// 99: '!' gives 1, '(' gives 8, null data stays 99. A leading '0' (code 48) is forced
			// to 0.
			this.type = (short) ((int)(data.toCharArray()[0]) - 32);
			if (this.type != 0 && this.type != 1 && this.type != 2 && this.type != 3 && this.type != 4 && this.type != 8) {
				this.type = 99;
			}
			if (this.data.toCharArray()[0] == '0') {
				this.type = 0;
			}
		}
	}

	public RouteInfo toRouteInfo() {
		return new RouteInfo(data);
	}

	public int getType() {
		return this.type;
	}

}
