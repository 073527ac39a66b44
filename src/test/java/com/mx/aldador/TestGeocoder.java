/*
 * Stands in for the platform geocoder under Robolectric: one static list of four addresses, built
 * once by the static initializer, serves both lookups. A reverse lookup returns only the single
 * entry nearest the given point. A name lookup returns, in list order and up to maxResults, the
 * entries whose first address line contains the trimmed query, ignoring case. isPresent always
 * reports true, and reverse lookups made on the main looper thread are counted in a static counter
 * that nothing here resets, so its count carries across tests in one run.
 */
package com.mx.aldador;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's geocoder for the tests (Robolectric's own answers nothing unless each instance is fed):
 * a few León places, found by name and by nearest position. Registered in robolectric.properties.
 */
@Implements(Geocoder.class)
public class TestGeocoder {
    /**
     * Shared by every instance and every test. List order sets the order of name lookup results
     * and wins ties in the nearest search.
     */
    public static final List<Address> PLACES = new ArrayList<>();
    /** Address lookups made on the UI thread, which the real geocoder's network wait would freeze. */
    public static final AtomicInteger uiThreadLookups = new AtomicInteger();

    static {
        add("Calle Madero 101, Zona Centro, León, Gto.", 21.1255, -101.6867);
        add("Plaza Mayor, Blvd. Juan Alonso de Torres, León, Gto.", 21.1520, -101.7110);
        add("Estadio León, Blvd. Adolfo López Mateos, León, Gto.", 21.1180, -101.6620);
        add("Arco de la Calzada, León, Gto.", 21.1230, -101.6780);
    }

    private static void add(String line, double lat, double lng) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        // The text before the first comma, such as "Plaza Mayor" from "Plaza Mayor, Blvd. Juan
        // Alonso de Torres, León, Gto.".
        address.setThoroughfare(line.split(",")[0]);
        address.setLocality("León");
        address.setCountryCode("MX");
        address.setLatitude(lat);
        address.setLongitude(lng);
        PLACES.add(address);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        if (Looper.getMainLooper().isCurrentThread()) {
            uiThreadLookups.incrementAndGet();
        }
        Address nearest = null;
        for (Address a : PLACES) {
            // Strict less-than keeps the earlier entry on a tie. Example: from 21.1231, -101.6781
            // the arch entry is about 0.00014 away and the first entry about 0.0089, so the arch
            // wins.
            if (nearest == null || distance(a, latitude, longitude) < distance(nearest, latitude, longitude)) {
                nearest = a;
            }
        }
        List<Address> result = new ArrayList<>();
        // Caps the answer at one address whatever maxResults is; a maxResults of zero or below
        // gives an empty list.
        if (nearest != null && maxResults > 0) {
            result.add(nearest);
        }
        return result;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> result = new ArrayList<>();
        for (Address a : PLACES) {
            // The size check comes first, so with maxResults of zero or below the query is never
            // read. Otherwise a null name throws NullPointerException.
            if (result.size() < maxResults && a.getAddressLine(0).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT).trim())) {
                result.add(a);
            }
        }
        return result;
    }

    private static double distance(Address a, double latitude, double longitude) {
        // Plain Euclidean distance in degrees, not metres along the earth; it is used only to rank
        // a few nearby points.
        return Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude);
    }
}
