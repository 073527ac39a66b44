package com.mx.aldador.utils;

import android.util.Log;

import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;

import java.util.List;

public class PlacesHelper {

	/**
	 * Logs how many predictions came back and, when verbose, each one's text. A missing response or
	 * prediction list throws, which the callers catch and log.
	 */
	public static void logResponse(FindAutocompletePredictionsResponse response, boolean verbose) {
		List<AutocompletePrediction> predictions = response.getAutocompletePredictions();
		Log.i("PlacesHelper", predictions.size() + " predicciones");
		if (verbose) {
			for (AutocompletePrediction prediction : predictions) {
				Log.i("PlacesHelper", prediction.getFullText(null).toString());
			}
		}
	}
}
