// Stand-in for Google Maps' Marker: a pin on the map with a position. The stand-in map draws and
// keeps no markers, so none is ever handed out; only the position is read by drag listeners.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
