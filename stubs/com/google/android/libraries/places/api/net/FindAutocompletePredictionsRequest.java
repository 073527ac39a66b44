// Stand-in for com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest (Places SDK), which no
// registry here serves.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.LocationRestriction;
import com.google.android.libraries.places.api.model.TypeFilter;

/** An autocomplete query: the text, a country code, an area the results must lie in, and a type filter. */
public final class FindAutocompletePredictionsRequest {
    /**
     * Only the query, country, restriction and type filter are kept here, while the Places SDK
     * request also carries fields such as a session token, a location bias and an origin, which
     * this stub lacks.
     */
    private final String query;
    private final String country;
    private final LocationRestriction locationRestriction;
    private final TypeFilter typeFilter;

    private FindAutocompletePredictionsRequest(Builder builder) {
        this.query = builder.query;
        this.country = builder.country;
        this.locationRestriction = builder.locationRestriction;
        this.typeFilter = builder.typeFilter;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return query;
    }

    public String getCountry() {
        return country;
    }

    public LocationRestriction getLocationRestriction() {
        return locationRestriction;
    }

    public TypeFilter getTypeFilter() {
        return typeFilter;
    }

    public static final class Builder {
        private String query;
        private String country;
        private LocationRestriction locationRestriction;
        private TypeFilter typeFilter;

        private Builder() {
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setLocationRestriction(LocationRestriction locationRestriction) {
            this.locationRestriction = locationRestriction;
            return this;
        }

        public Builder setTypeFilter(TypeFilter typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
