// Stand-in for com.google.android.libraries.places.api.model.LocationRestriction (Places SDK), which no registry here serves.
package com.google.android.libraries.places.api.model;

/** An area that autocomplete results must lie in. */
public interface LocationRestriction {
}
