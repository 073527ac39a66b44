// Stand-in for com.google.android.gms.maps.model.PatternItem (Google Maps SDK, play-services-maps), which cannot run here.
package com.google.android.gms.maps.model;

/** One element of a stroke pattern: Dash, Dot or Gap. */
public class PatternItem {
    PatternItem() {
    }
}
