/*
 * Runs UpdateService under Robolectric next to MainActivity and checks the service's side effects.
 * The first test follows MainActivity through pause, stop, start, resume and a granted permission
 * result, counting the service's LocationTracker listeners at each step, then sends command 3. The
 * second feeds a GPS fix and reads it back from AppState, AppHelper and shared preferences. The
 * third drives the service's poll task by hand and collects what it reports through message 2.
 * Each test starts with the AppState singleton cleared and both location permissions granted, and
 * the service is destroyed afterwards.
 */
package com.mx.aldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.mx.aldador.model.AppState;
import com.mx.aldador.utils.AppHelper;
import com.mx.aldador.utils.LocationTracker;
import com.mx.aldador.utils.UpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

/** The background service with its location tracker. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceJobsTest {
    /**
     * The order matters: the third check in mainActivityStartsBindsAndCommandsTheService compares
     * this list with trackedProviders, which walks the providers in this order.
     */
    private static final List<String> PROVIDERS = Arrays.asList(LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER);
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    @Rule
    public final TestServer server = new TestServer();
    /**
     * Kept so tearDown can destroy whichever service a test built; it stays null if a test builds
     * none.
     */
    private ServiceController<UpdateService> service;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Drops the AppState singleton left by an earlier test, so state from one test does not
        // leak into the next.
        AppState.instance = null;
        // Granted at the application level before any component is built, so the service and the
        // activity find both location permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TestDevice.atNoon();
    }

    @After
    public void tearDown() {
        // Runs the service through onDestroy after every test that built one.
        if (service != null) service.destroy();
    }

    /**
     * Advances the main looper's clock by the given seconds and runs every task that falls due in
     * that span.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** MainActivity as the app opens it, with the service it starts and binds running for real. */
    private void openMainWithService() {
        // The service is created first and its binder is registered for bindService. When
        // MainActivity binds UpdateService, Robolectric then hands back this running instance
        // rather than nothing.
        service = Robolectric.buildService(UpdateService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                service.get().onBind(new Intent()));
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        // Robolectric only records the startService call MainActivity made. Its recorded intent is
        // delivered here to the same instance with start id 1, so the service runs onStartCommand
        // as it would on a device.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        idle(2);
    }

    private List<String> trackedProviders() {
        // A provider is added once for each LocationTracker listening on it. A tracker registered
        // twice on one provider would therefore show up as a duplicate and change the counts.
        List<String> tracked = new ArrayList<>();
        for (String provider : PROVIDERS) {
            for (LocationListener listener : shadowOf(locationManager).getLocationUpdateListeners(provider)) {
                if (listener instanceof LocationTracker) tracked.add(provider);
            }
        }
        return tracked;
    }

    @Test
    public void mainActivityStartsBindsAndCommandsTheService() {
        openMainWithService();
        // While the activity is stopped, no provider has a tracker. After it resumes, exactly one
        // provider does.
        main.pause().stop();
        idle(1);
        assertEquals(0, trackedProviders().size());
        main.start().resume();
        idle(1);
        assertEquals(1, trackedProviders().size());
        // Request code 2 with a granted result widens tracking to all three providers, in
        // PROVIDERS order.
        main.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(1);
        assertEquals(PROVIDERS, trackedProviders());
        Bundle alert = new Bundle();
        alert.putBoolean("alertaConfigurada", true);
        alert.putInt("economico", 17);
        // Command 3 with alertaConfigurada set is expected to switch on AppState.alertEnabled once
        // the looper has run.
        main.get().sendToService(3, alert);
        idle(1);
        assertTrue(AppState.getInstance().alertEnabled);
    }

    @Test
    public void serviceFollowsTheLocation() {
        openMainWithService();
        // One accurate GPS fix is expected to reach three places: AppState.defaultLocation,
        // AppHelper.getLastLocation and the userlocation key of the userroutes preferences, stored
        // as "latitude,longitude".
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.152);
        fix.setLongitude(-101.711);
        fix.setAccuracy(5);
        shadowOf(locationManager).simulateLocation(fix);
        idle(1);
        assertEquals(21.152, AppState.getInstance().defaultLocation.latitude, 1e-9);
        assertEquals(-101.711, AppHelper.getLastLocation(app).longitude, 1e-9);
        assertEquals("21.152,-101.711", app.getSharedPreferences("userroutes", Context.MODE_PRIVATE).getString("userlocation", null));
    }

    @Test
    public void staleFixAndLostNetworkAreReportedThroughMessage2() throws Exception {
        List<String> reports = new ArrayList<>();
        // Handles only message 2. Each report is joined as gpsresponse|netresponse, so both texts
        // can be searched in one string.
        Messenger activity = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 2) reports.add(message.getData().getString("gpsresponse") + "|" + message.getData().getString("netresponse"));
            }
        });
        // The clock is moved 60 s on before the service is built.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        // The service receives the test's Messenger through the MESSENGER extra of its start
        // intent.
        service = Robolectric.buildService(UpdateService.class, new Intent().putExtra("MESSENGER", activity)).create().startCommand(0, 1);
        Message alert = Message.obtain(null, 3);
        alert.getData().putBoolean("alertaConfigurada", true);
        // Command 3 is sent through the service's own binder, so the alert is configured before
        // the poll runs.
        new Messenger(service.get().onBind(new Intent())).send(alert);
        // Every network is removed from the shadow ConnectivityManager, so any connectivity check
        // made in the poll finds none.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        // The service's poll timer ticks every 10 s on the wall clock: its tick runs now.
        Field poll = UpdateService.class.getDeclaredField("pollTask");
        poll.setAccessible(true);
        ((TimerTask) poll.get(service.get())).run();
        // The task runs on the test thread. Idling delivers the messages it queued to the handler
        // above.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reports.toString(), String.join("", reports).contains("Has perdido la se\u00f1al GPS"));
        assertTrue(reports.toString(), String.join("", reports).contains("Sin conexion posible a Internet"));
    }
}
