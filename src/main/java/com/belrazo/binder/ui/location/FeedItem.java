/*
 * Holds one place of the location picker: title, address, coordinates, distance and the path of a
 * map snapshot, with plain getters and setters. Instances are Serializable and order only by
 * distance, so a list of them can be sorted directly with Collections.sort.
 */
package com.belrazo.binder.ui.location;

/**
 * A place offered by the location picker. Places sort by their distance from the user's
 * position, nearest first; places without a distance come last.
 */
public class FeedItem implements Comparable<FeedItem>, java.io.Serializable {
    private String title;
    private String address;
    private double latitude;
    private double longitude;
    /**
     * Starts at Double.MAX_VALUE, so a place whose distance was never set sorts after every
     * measured one; a place at 120 m comes before it.
     */
    private double distance = Double.MAX_VALUE;
    /**
     * A map snapshot of the place, once one is taken
     */
    private String imagePath;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * @param distance metres from the user's position
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public int compareTo(FeedItem other) {
        // Only distance is compared, so two different places at the same distance compare as equal
        // (0).
        return Double.compare(distance, other.distance);
    }
}
