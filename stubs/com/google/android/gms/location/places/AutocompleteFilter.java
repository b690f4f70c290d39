// Stand-in for Google Places' GeoDataApi (not served): restricts autocomplete results by place type.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
