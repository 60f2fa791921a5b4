/*
 * Turns fused location results from Google Play services into Kotlin flows of LocationState. The
 * registered callback pushes each result's last location into a conflated channel, and
 * requestLocationUpdates forwards that channel to its collector. getLastKnownLocation makes a
 * one-time current-location request with the same priority. stopRequestingLocationUpdates
 * unregisters the callback and clears it, so later calls to requestLocationUpdates register
 * nothing.
 */
package com.landetia.klocation

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import com.landetia.klocation.LocationState.CurrentLocation
import com.landetia.klocation.LocationState.Error
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * A class that extends [BaseLocationProvider] and implements [LocationProvider] using Google
 * LocationServices API (FusedLocationProviderClient). Requires 'com.google.android.gms'
 * dependency
 */
public class FusedLocationProvider(
    context: Context,
    intervalMs: Long = 1000,
    private val priority: Int = PRIORITY_HIGH_ACCURACY,
) : BaseLocationProvider<Location>(context) {

    private val locationProviderClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /**
     * The request reuses intervalMs as its update interval, for example 1000 ms by default.
     */
    private val locationRequest: LocationRequest =
        LocationRequest.Builder(priority, intervalMs).build()

    /**
     * The channel is conflated, so it holds only the newest unread state. Older results are
     * dropped and trySend does not suspend.
     */
    private val locationsChannel = Channel<LocationState>(Channel.CONFLATED)

    private var locationCallback: LocationCallback? = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // If a result has no last location, nothing is sent.
            locationResult.lastLocation?.let {
                locationsChannel.trySend(CurrentLocation(it))
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates(): Flow<LocationState> = channelFlow {
        // The block yields CurrentLocation(null) after registering, and requestLocation's result
        // is queued only when it differs from that value.
        val locationResult = requestLocation {
            locationCallback?.also { callback ->
                locationProviderClient.requestLocationUpdates(
                    locationRequest,
                    callback,
                    null,
                )
            }
            CurrentLocation(null)
        }
        if (locationResult != CurrentLocation(null)) {
            locationsChannel.send(locationResult)
        }
        // Forward every location received by the callback to the collector
        val job = launch {
            while (isActive) {
                send(locationsChannel.receive())
            }
        }
        // Closing the collector cancels only the forwarding job. The callback stays registered
        // until stopRequestingLocationUpdates runs.
        awaitClose {
            job.cancel()
        }
    }.catch {
        // Any upstream failure is emitted as a single Error state, after which the flow completes.
        emit(Error(it))
    }

    @SuppressLint("MissingPermission")
    override suspend fun getLastKnownLocation(): LocationState {
        return requestLocation {
            val currentLocationRequest: CurrentLocationRequest =
                CurrentLocationRequest.Builder().setPriority(priority).build()
            // The awaited task result may be null, and it is wrapped as is.
            CurrentLocation(
                locationProviderClient.getCurrentLocation(
                    currentLocationRequest,
                    null,
                ).await(),
            )
        }
    }

    override fun stopRequestingLocationUpdates() {
        locationCallback?.also { callback ->
            locationProviderClient.removeLocationUpdates(callback)
        }
        locationCallback = null
    }
}
