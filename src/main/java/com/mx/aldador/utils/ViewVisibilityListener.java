/*
 * Notified when a view is shown and when it is hidden.
 */
package com.mx.aldador.utils;

import android.view.View;

public interface ViewVisibilityListener {
    void onViewShown(View view);
    void onViewHidden(View view);
}
