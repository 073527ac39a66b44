/*
 * Keeps the user's saved origin-destination trips in a local SQLite database named "favoritos"
 * with one table, and offers add, update, delete, clear and list operations on it. Favorite is the
 * row object built by getFavorites and supports Java serialization. The write methods catch every
 * exception without reporting it; only addFavorite gives feedback, through a Toast on the activity
 * held by AppState. Column names in the insert, select and update statements must match the CREATE
 * TABLE exactly, including calle_desitno.
 */
package com.mx.aldador.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.mx.aldador.model.AppState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FavoritesDatabase extends SQLiteOpenHelper {

    /**
     * LatLng is not Serializable, so the transient LatLng fields travel as their coordinates.
     */
    public static class Favorite implements Serializable {
        public int id;
        public String name;
        public transient LatLng origin;
        public transient LatLng destination;
        public String originStreet;
        public String destinationStreet;

        /**
         * Writes the regular fields first, then one double array (origin latitude, longitude,
         * destination latitude, longitude), or null when origin is unset; readObject must read in
         * exactly this order.
         */
        private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
            out.defaultWriteObject();
            out.writeObject(origin == null ? null : new double[]{origin.latitude, origin.longitude, destination.latitude, destination.longitude});
        }

        private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
            in.defaultReadObject();
            double[] points = (double[]) in.readObject();
            // A null array leaves origin and destination null.
            if (points != null) {
                origin = new LatLng(points[0], points[1]);
                destination = new LatLng(points[2], points[3]);
            }
        }
    }

    public FavoritesDatabase(Context context) {
        // Database file "favoritos" at version 1; onCreate runs only when the file is first
        // created.
        super(context, "favoritos", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids of deleted rows from being reused, so ids stay unique for
        // deleteFavorite and updateFavorite even after clearFavorites.
        db.execSQL("CREATE TABLE favoritos (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                   "name TEXT," +
                   "latitud_origen NUMERIC, " +
                   "longitud_origen NUMERIC," +
                   "latitud_destino NUMERIC, " +
                   "longitud_destino NUMERIC, " +
                   "calle_origen TEXT, " +
                   "calle_desitno TEXT" +
                   ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * Any null argument makes the call do nothing. The current list is loaded first to enforce a
     * ten-entry limit: with 9 saved favorites the new one is inserted, with 10 a warning Toast is
     * shown and nothing is written.
     */
    public void addFavorite(String name, LatLng origin, LatLng destination, String originStreet, String destinationStreet) {
        if (name != null && originStreet != null && destinationStreet != null &&
            origin != null && destination != null) {
            try {
                SQLiteDatabase database = getWritableDatabase();
                if (database != null) {
                    List<Favorite> favoritos = getFavorites();
                    if (favoritos != null && favoritos.size() >= 10) {
                        Toast.makeText(AppState.getInstance().activity, "AVISO!\nTu lista de Favoritos esta llena, por favor elimina un registro para agregar el nuevo.", Toast.LENGTH_LONG).show();
                    } else {
                        // Values are bound in the same order as the column list, so coordinates
                        // are stored as numbers, not formatted text.
                        database.execSQL("INSERT INTO favoritos" +
                                "(name, latitud_origen, longitud_origen, latitud_destino, longitud_destino," +
                                "calle_origen, calle_desitno)" +
                                " VALUES(?,?,?,?,?,?,?)",
                                new Object[]{name,
                                        origin.latitude,
                                        origin.longitude,
                                        destination.latitude,
                                        destination.longitude,
                                        originStreet,
                                        destinationStreet});
                        Toast.makeText(AppState.getInstance().activity, "Favorito guardado", Toast.LENGTH_SHORT).show();
                    }
                }
            }catch (Exception e){

            }
        }
    }

    public void clearFavorites() {
        try {
            SQLiteDatabase database = getWritableDatabase();
            if (database != null) {
                // Removes every row; the table itself stays.
                database.execSQL("delete from favoritos where id in(SELECT id from favoritos)");
            }
        }catch (Exception e){

        }
    }

    public void deleteFavorite(int id) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            if (database != null) {
                // An id that matches no row deletes nothing and raises no error.
                database.execSQL("delete from favoritos where id =" + id);
            }
        }catch (Exception e){

        }
    }

    /**
     * Not wrapped in try, so database or cursor errors reach the caller, unlike the write methods.
     * Column indexes follow the SELECT order, with id last at index 7; an empty table gives an
     * empty list.
     */
    public List<Favorite> getFavorites() {
        SQLiteDatabase database = getReadableDatabase();
        List<Favorite> favorites = new ArrayList<>();
        String sql = "SELECT name, latitud_origen, longitud_origen, latitud_destino, longitud_destino, calle_origen, calle_desitno,id from  favoritos";
        Cursor cursor = database.rawQuery(sql, new String[0]);
        while (cursor.moveToNext()) {
            Favorite favorite = new Favorite();
            favorite.name = cursor.getString(0);
            favorite.origin = new LatLng(cursor.getDouble(1), cursor.getDouble(2));
            favorite.destination = new LatLng(cursor.getDouble(3), cursor.getDouble(4));
            favorite.originStreet = cursor.getString(5);
            favorite.destinationStreet = cursor.getString(6);
            favorite.id = cursor.getInt(7);
            favorites.add(favorite);
        }
        cursor.close();
        return favorites;
    }

    public void updateFavorite(int id, String name, LatLng origin, LatLng destination, String originStreet, String destinationStreet) {
        if (name != null && originStreet != null && destinationStreet != null &&
                origin != null && destination != null) {
            try {
                SQLiteDatabase database = getWritableDatabase();
                if (database != null) {
                    String sql = "UPDATE favoritos SET name=?," +
                            "latitud_origen=?, " +
                            "longitud_origen=?";
                    sql += ", latitud_destino=?, " +
                            "longitud_destino=?, " +
                            "calle_origen=?, " +
                            "calle_desitno=?";
                    // The seven values are bound in SET order and the id is appended to the WHERE
                    // clause, so an unknown id updates nothing. Unlike addFavorite there is no
                    // Toast and no limit check.
                    sql += " WHERE id=" + id;
                    database.execSQL(sql, new Object[]{name, origin.latitude, origin.longitude,
                            destination.latitude, destination.longitude, originStreet, destinationStreet});
                }
            }catch (Exception e){

            }
        }
    }

}
