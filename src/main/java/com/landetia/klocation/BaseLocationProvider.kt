/*
 * Holds the LocationManager and the checks that location lookups share. requestLocation gates
 * every lookup by checking permission, then GPS, then the network provider. It runs the supplied
 * locate block only when all three pass and returns other thrown errors as LocationState.Error.
 */
package com.landetia.klocation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

import androidx.core.app.ActivityCompat
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * The LocationManager defaults to the system location service obtained from the given context, but
 * a different one can be passed in.
 */
abstract class BaseLocationProvider<T : Location>(
    private val context: Context,
    protected val locationManager: LocationManager =
        context.getSystemService(
            Context.LOCATION_SERVICE,
        ) as LocationManager,
) : LocationProvider {

    protected fun isGPSEnabled(): Boolean {
        return locationManager.isProviderEnabled(
            LocationManager.GPS_PROVIDER,
        )
    }

    protected fun isNetworkEnabled(): Boolean {
        return locationManager.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER,
        )
    }

    /**
     * Returns the first check that fails. With no permission and GPS off the result is
     * PermissionMissing, and with GPS and network both off it is LocationDisabled.
     */
    protected suspend fun requestLocation(locate: suspend () -> LocationState): LocationState {
        return try {
            val finePermission = ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
            val coarsePermission = ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )

            // Either fine or coarse location permission is enough
            if (finePermission != PackageManager.PERMISSION_GRANTED &&
                coarsePermission != PackageManager.PERMISSION_GRANTED
            ) {
                LocationState.PermissionMissing
            } else if (!isGPSEnabled()) {
                LocationState.LocationDisabled
            } else if (!isNetworkEnabled()) {
                LocationState.NoNetworkEnabled
            } else {
                // Reached only when a permission is granted and both providers are enabled.
                locate()
            }
        } catch (error: Throwable) {
            // Cancellation of the caller is rethrown; any other throwable from the checks or from
            // locate is returned as Error.
            currentCoroutineContext().ensureActive()
            LocationState.Error(error)
        }
    }
}
