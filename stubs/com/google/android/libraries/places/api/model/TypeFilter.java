// Stand-in for com.google.android.libraries.places.api.model.TypeFilter (Places SDK), which no registry here serves.
package com.google.android.libraries.places.api.model;

/** Place types to keep; the callers only pass null (no restriction), so no constant is declared. */
public enum TypeFilter {
}
