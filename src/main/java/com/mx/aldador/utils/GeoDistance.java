/*
 * Static spherical math with angles in radians, plus modular range wrapping; nothing is stored.
 */
package com.mx.aldador.utils;

/**
 * Spherical helpers: haversine functions and modular range wrapping.
 */
 class GeoDistance {

    static double havInverse(double x){
        return 2.0 * Math.asin(Math.sqrt(x));
    }

    static double hav(double x) {
        double sinHalf = Math.sin(x * 0.5);
        return sinHalf * sinHalf;
    }

    /**
     * Haversine of the central angle between two latitudes with longitude gap dLng; havInverse
     * turns it back into the angle.
     */
    static double havDistance(double lat1, double lat2, double dLng) {
        return hav(lat1 - lat2) + hav(dLng) * Math.cos(lat1) * Math.cos(lat2);
    }

    static double positiveMod(double num, double mod){
        // E.g. num -1 and mod 360 give 359; wrapIntoRange(190, -180, 180) uses this to return
        // -170.
        return (num % mod + mod) % mod;
    }

    static double wrapIntoRange(double value, double min, double max){
        return  (value >= min && value < max) ? value : (positiveMod(value - min, max - min) + min);
    }

}
