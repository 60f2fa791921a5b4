// Stand-in for Google Play services' fused location (not served here). The service on the device
// is not rebuilt: the client hands on to the platform's LocationManager and its GPS provider.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class LocationRequest private constructor(val intervalMillis: Long) {
    class Builder(priority: Int, private val intervalMillis: Long) {
        fun build() = LocationRequest(intervalMillis)
    }
}

class CurrentLocationRequest private constructor() {
    class Builder {
        /**
         * The priority is ignored here.
         */
        fun setPriority(priority: Int) = this

        fun build() = CurrentLocationRequest()
    }
}

class LocationResult(val lastLocation: Location?)

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners[callback] = listener
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper,
        )
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let(locationManager::removeUpdates)
    }

    /**
     * Returns the GPS provider's last known fix at once, ignoring request and token, whereas Play
     * services may obtain a fresh fix.
     */
    fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location?> =
        Task(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
}
