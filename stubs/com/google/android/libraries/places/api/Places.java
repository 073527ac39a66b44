// Stand-in for com.google.android.libraries.places.api.Places (Places SDK), which no registry here serves and whose
// server cannot be reached here: its client finds predictions with the platform Geocoder instead.
package com.google.android.libraries.places.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;

public final class Places {
    /** Most addresses asked of the Geocoder per query (Places also gives at most five). */
    private static final int MAX_RESULTS = 5;
    private static boolean initialized;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static PlacesClient createClient(Context context) {
        if (!initialized) throw new IllegalStateException("Places must be initialized first.");
        return new GeocoderClient(context);
    }

    /**
     * Hands the query to the Geocoder and keeps the addresses in the request's country and location restriction.
     * The task is complete when returned; its listeners still run on the main thread.
     */
    private static final class GeocoderClient implements PlacesClient {
        private final Context context;

        GeocoderClient(Context context) {
            this.context = context;
        }

        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
            try {
                List<Address> addresses = new Geocoder(context).getFromLocationName(request.getQuery(), MAX_RESULTS);
                List<AutocompletePrediction> predictions = new ArrayList<>();
                for (Address address : addresses) {
                    if (!address.hasLatitude() || !address.hasLongitude()) continue;
                    if (request.getLocationRestriction() instanceof RectangularBounds) {
                        RectangularBounds area = (RectangularBounds) request.getLocationRestriction();
                        if (!new LatLngBounds(area.getSouthwest(), area.getNortheast())
                                .contains(new LatLng(address.getLatitude(), address.getLongitude()))) continue;
                    }
                    if (request.getCountry() != null && address.getCountryCode() != null
                            && !request.getCountry().equalsIgnoreCase(address.getCountryCode())) continue;
                    predictions.add(toPrediction(address));
                }
                return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }

        /** Full text: the address lines (or the feature name); primary text: up to the first comma; secondary: the rest. */
        private static AutocompletePrediction toPrediction(Address address) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (text.length() > 0) text.append(", ");
                text.append(address.getAddressLine(i));
            }
            String full = text.length() > 0 ? text.toString() : String.valueOf(address.getFeatureName());
            int comma = full.indexOf(", ");
            return AutocompletePrediction.builder(address.getLatitude() + "," + address.getLongitude())
                    .setFullText(full)
                    .setPrimaryText(comma < 0 ? full : full.substring(0, comma))
                    .setSecondaryText(comma < 0 ? "" : full.substring(comma + 2))
                    .build();
        }
    }
}
