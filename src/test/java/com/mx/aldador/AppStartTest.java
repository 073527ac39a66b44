/*
 * Starts the app as a launcher would: the activity named in the package's launch intent is built,
 * saved as a screenshot, and its boton_nuevo button clicked. The intent that click recorded is
 * then built into MainActivity, whose content frame must hold a DestinationFragment. save draws
 * each activity's decor view into a bitmap and writes it as a PNG.
 */
package com.mx.aldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.businfo.DestinationFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, as its host runs it: the launcher activity from the manifest, then its first button.
 * Each screen is saved as a PNG under target/ (run alone: mvn test -Dtest=AppStartTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void hubOpensTheDestinationScreen() throws Exception {
        // The device: location granted and known (its geocoder is TestGeocoder).
        TestDevice.locate();

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mx.aldador");
        // Loading the class named in the intent follows whichever activity the manifest marks as
        // launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity hub = Robolectric.buildActivity(launcher, launch).setup().get();
        save(hub, "start-hub.png");

        hub.findViewById(R.id.boton_nuevo).performClick();
        // Robolectric records the started intent instead of starting the activity, so the test
        // builds MainActivity from it by hand.
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Two seconds of simulated time let delayed work posted by MainActivity run before the
        // content frame is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_frame));
        assertEquals(DestinationFragment.class,
                main.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_frame).getClass());
        save(main, "start-main.png");
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view not yet laid out can measure 0, and createBitmap rejects a zero size, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // directory does not exist.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file.getAbsolutePath());
    }
}
