/*
 * Holds a static foreground flag that markForeground sets and markBackground clears.
 */
package com.mx.aldador;

import android.app.Application;

public class MyAplication extends Application {


    private static boolean inForeground = false;

    public static void markBackground() {
        inForeground = false;
    }

    public static void markForeground() {
        inForeground = true;
    }

}
