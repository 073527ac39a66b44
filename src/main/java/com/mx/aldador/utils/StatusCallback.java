/*
 * Receives status updates as a type, a message and an integer value.
 */
package com.mx.aldador.utils;

public interface StatusCallback {
    void onStatusUpdate(int statusType, String message, int value);
}
