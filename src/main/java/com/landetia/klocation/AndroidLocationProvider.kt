/*
 * Supplies location from the platform LocationManager as a flow of GPS updates or a one-shot last
 * known fix. Both go through the base class's requestLocation, so a missing permission or disabled
 * provider comes back as a LocationState instead of a location.
 */
package com.landetia.klocation

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.landetia.klocation.LocationState.CurrentLocation
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

// Minimum time between updates in milliseconds
private const val MIN_TIME_BW_UPDATES = 2 * 60 * 1000L
// Minimum distance change for updates in meters
private const val MIN_DISTANCE_CHANGE_FOR_UPDATES = 30.0f

/**
 * A [LocationProvider] on the platform's LocationManager, through its GPS provider.
 */
public class AndroidLocationProvider(context: Context) : BaseLocationProvider<Location>(context) {

    /**
     * Overwritten on each collection of requestLocationUpdates; stopRequestingLocationUpdates
     * removes only the listener stored here.
     */
    private var locationListener: LocationListener? = null

    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates(): Flow<LocationState> = callbackFlow {
        val locationResult = requestLocation {
            val listener = LocationListener { trySend(CurrentLocation(it)) }
            locationListener = listener
            // Updates arrive on the main looper, spaced at least 120000 ms (2 × 60 × 1000) and 30
            // m apart.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                MIN_TIME_BW_UPDATES,
                MIN_DISTANCE_CHANGE_FOR_UPDATES,
                listener,
                Looper.getMainLooper(),
            )
            CurrentLocation(null)
        }
        // After a successful registration the block returns CurrentLocation(null), and only a
        // result unequal to it is sent; a state such as PermissionMissing is emitted once before
        // the flow waits for cancellation.
        if (locationResult != CurrentLocation(null)) {
            send(locationResult)
        }
        awaitClose()
    }

    @SuppressLint("MissingPermission")
    override suspend fun getLastKnownLocation(): LocationState {
        return requestLocation {
            // Uses the network provider's fix when GPS has none; if both are null the result is
            // CurrentLocation(null).
            CurrentLocation(
                locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER),
            )
        }
    }

    override fun stopRequestingLocationUpdates() {
        locationListener?.let(locationManager::removeUpdates)
    }
}
