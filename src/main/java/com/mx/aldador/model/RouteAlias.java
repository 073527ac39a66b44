/*
 * A saved alias: name, id, and parallel route and direction arrays.
 */
package com.mx.aldador.model;

public class RouteAlias {

	public String alias;
	public int id;
	public int[] routeIds = new int[1];
	public int[] directions = new int[1];
}
