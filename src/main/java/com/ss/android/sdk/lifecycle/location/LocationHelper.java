/*
 * Process-wide singleton that finds the newest last known fix across all location providers and
 * turns it into an Address, adding a city from the platform Geocoder when one is present. Every
 * call to getAddress or getLocationTime reads the providers again. Only the city lookup is cached,
 * keyed on the last location that was looked up. The singleton holds the application context, so
 * it can outlive any activity that first asked for it.
 */
package com.ss.android.sdk.lifecycle.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Locale;

/**
 * The device's last known position, as the feed and category requests send it. Nothing is
 * requested from the providers; with no known location there is no address.
 */
public class LocationHelper {
    private static LocationHelper instance;

    private final Context context;
    private Location cityLocation;
    private String city;

    private LocationHelper(Context context) {
        this.context = context;
    }

    public static synchronized LocationHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is stored rather than the caller's context, so this
            // long-lived singleton never holds on to an activity.
            instance = new LocationHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** The newest last known location of any provider, or null. */
    private Location getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        // Passing false lists disabled providers as well as enabled ones. A provider that throws
        // is skipped and the loop moves on to the next.
        for (String provider : manager.getProviders(false)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                // The newest fix wins by timestamp, not by accuracy. For example, a network fix at
                // time 5000 beats a GPS fix at time 3000.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for this provider
            }
        }
        return best;
    }

    /**
     * Coordinates of the last known location, with its city as locality when the platform's
     * geocoder names one; null when no location is known.
     */
    public Address getAddress() {
        Location location = getLastLocation();
        if (location == null) {
            return null;
        }
        Address address = new Address(Locale.getDefault());
        address.setLatitude(location.getLatitude());
        address.setLongitude(location.getLongitude());
        // The locality is null when no geocoder is present or the lookup finds nothing. The
        // coordinates are set in every case.
        address.setLocality(getCity(location));
        return address;
    }

    /** Time of the last known location in milliseconds, 0 when none is known. */
    public long getLocationTime() {
        Location location = getLastLocation();
        return location != null ? location.getTime() : 0;
    }

    /** Looked up once per location. */
    private synchronized String getCity(Location location) {
        // A cache hit needs the same time and exactly the same coordinates. A new fix at the same
        // spot with a later time triggers a fresh lookup. The method is synchronized, so city and
        // cityLocation are always read and written as a pair.
        if (cityLocation != null && cityLocation.getTime() == location.getTime()
                && cityLocation.getLatitude() == location.getLatitude()
                && cityLocation.getLongitude() == location.getLongitude()) {
            return city;
        }
        String name = null;
        if (Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    name = found.get(0).getLocality();
                }
            } catch (Exception e) {
                // no city for this location
            }
        }
        // A failed or empty lookup still caches a null city for this location, so the geocoder is
        // not asked again until the location changes.
        cityLocation = location;
        city = name;
        return city;
    }
}
