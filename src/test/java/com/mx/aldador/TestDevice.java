package com.mx.aldador;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/** The device in the tests: location granted, a network fix at Calle Madero 101, León, and a clock at noon. */
public final class TestDevice {
    private TestDevice() {
    }

    public static void locate() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(21.1255);
        here.setLongitude(-101.6867);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        atNoon();
    }

    /** Noon on the device's clock, whenever the run is: from 23:30 to 04:59 MainActivity opens with a no-service notice. */
    public static void atNoon() {
        long utcHour = System.currentTimeMillis() / 3600000 % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.floorMod(24 - utcHour, 24) - 12)));
    }
}
