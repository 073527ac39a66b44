/*
 * Opens the asset-backed database through AssetDatabaseHelper and runs read queries on it.
 * Construction does all the setup at once: it removes outdated files, copies the asset when needed
 * and opens a connection that stays open until close is called. When the file can't be opened the
 * connection is null and both query methods return null.
 */
package com.mx.aldador.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseAccess {

	private SQLiteDatabase database;
	private AssetDatabaseHelper helper;

	/**
	 * Every new instance repeats the preparation and opens its own connection.
	 */
	public DatabaseAccess(Context context) {
		helper = new AssetDatabaseHelper(context);
		helper.prepareDatabase();
		this.database = helper.openDatabase();
	}

	public void close() {
		if (this.database != null) {
			this.database.close();
		}
	}

	public Route getRouteById(long idRuta) {
		if (this.database == null) {
			return null;
		}
		// The id is bound as a parameter; the column order in this SELECT must match the index
		// reads below.
		Cursor cursor = this.database.rawQuery("SELECT id_ruta, color, nombre, nombre_ida, nombre_regreso, ruta_ida, ruta_regreso,  num_ruta, circuito, id_ruta_ida, id_ruta_regreso,  ultima_parada_i, ultima_parada_r FROM rutas WHERE id_ruta = ?", new String[]{"" + idRuta});
		Route route = null;
		// Only the first matching row is read; no match returns null.
		if (cursor.moveToNext()) {
			int rutaId = cursor.getInt(0);
			int color = cursor.getInt(1);
			String rutaNombre = cursor.getString(2);
			String rutaIdaNombre = cursor.getString(3);
			String rutaRegresoNombre = cursor.getString(4);
			String rutaIda = cursor.getString(5);
			String rutaRegreso = cursor.getString(6);
			String numRuta = cursor.getString(7);
			int circuito = cursor.getInt(8);
			int idRutaIda = cursor.getInt(9);
			int idrutaRegreso = cursor.getInt(10);
			String ultimaParadaIda = cursor.getString(11);
			String ultimaParadaRegreso = cursor.getString(12);
			route = new Route(rutaId, rutaIda, rutaRegreso, rutaNombre, rutaIdaNombre, rutaRegresoNombre, color, numRuta, circuito, idRutaIda, idrutaRegreso, ultimaParadaIda, ultimaParadaRegreso);
		}
		cursor.close();
		return route;
	}

	/**
	 * Runs SQL with no bind arguments; the caller owns the returned cursor and must close it.
	 */
	public Cursor rawQuery(String sql) {
		if (this.database == null) {
			return null;
		}
		Cursor cursor = this.database.rawQuery(sql,new String[0]);
		return cursor;
	}
}
