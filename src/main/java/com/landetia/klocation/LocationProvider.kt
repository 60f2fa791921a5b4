package com.landetia.klocation

import kotlinx.coroutines.flow.Flow

/**
 * Simple interface which provides methods to retrieve location updates
 */
public interface LocationProvider {

    /**
     * Requests for location updates.
     */
    public fun requestLocationUpdates(): Flow<LocationState>

    /**
     * Returns last known location for this device.
     */
    public suspend fun getLastKnownLocation(): LocationState?

    /**
     * Stops any ongoing location updates
     */
    public fun stopRequestingLocationUpdates()
}
