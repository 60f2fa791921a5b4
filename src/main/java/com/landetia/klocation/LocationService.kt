package com.landetia.klocation

import android.content.Context
import kotlinx.coroutines.flow.Flow

/**
 * Class to request for device location updates and to retrieve the last known location for the
 * user
 */
@Suppress("MemberVisibilityCanBePrivate")
public class LocationService(
    public val locationProvider: LocationProvider,
) {

    /**
     * Without an explicit provider this uses AndroidLocationProvider, so FusedLocationProvider
     * must be passed in to be used.
     */
    public constructor(
        context: Context,
        locationProvider: LocationProvider = AndroidLocationProvider(context),
    ) : this(locationProvider)

    /**
     * Requests for device updates
     */
    public fun requestLocationUpdates(): Flow<LocationState> =
        locationProvider.requestLocationUpdates()

    /**
     * Returns last known location for this device.
     */
    public suspend fun getLastKnownLocation(): LocationState? {
        // Can return null, since the provider's contract allows it.
        return locationProvider.getLastKnownLocation()
    }

    /**
     * Stops any ongoing location updates
     */
    public fun stopRequestingLocationUpdates() {
        locationProvider.stopRequestingLocationUpdates()
    }
}
