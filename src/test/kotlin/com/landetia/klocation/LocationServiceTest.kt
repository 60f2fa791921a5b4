package com.landetia.klocation

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.ContextWrapper
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Fixes given to this shadow through simulateLocation are what listeners and last-known
     * queries see.
     */
    private val device = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @Before
    fun setUp() {
        // Coarse location is left ungranted, so checksRunInOrder can deny fine and then grant
        // coarse alone.
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        device.setProviderEnabled(NETWORK_PROVIDER, true)
    }

    @Test
    fun updatesArriveUntilStopped() {
        val service = LocationService(context)
        val states = service.requestLocationUpdates().collectStates()
        val first = location(GPS_PROVIDER, 1.0, 0)
        val second = location(GPS_PROVIDER, 2.0, MIN_TIME)
        simulate(first)
        // One minute after first, against MIN_TIME's two, this fix is expected to be dropped; the
        // assertion lists only first and second.
        simulate(location(GPS_PROVIDER, 5.0, MIN_TIME / 2))
        simulate(second)
        service.stopRequestingLocationUpdates()
        // Arrives after the stop, so it must not reach states.
        simulate(location(GPS_PROVIDER, 3.0, 2 * MIN_TIME))
        // The cast fails the test if any emitted state is not a CurrentLocation.
        assertEquals(listOf(first, second), states.map { (it as LocationState.CurrentLocation<*>).location })
    }

    @Test
    fun lastKnownLocationPrefersGpsOverNetwork() = runBlocking {
        val service = LocationService(context)
        val network = location(NETWORK_PROVIDER, 1.0, 0)
        device.simulateLocation(network)
        assertEquals(LocationState.CurrentLocation(network), service.getLastKnownLocation())
        val gps = location(GPS_PROVIDER, 2.0, 0)
        device.simulateLocation(gps)
        // The network fix is still present, yet the GPS one is expected once it exists.
        assertEquals(LocationState.CurrentLocation(gps), service.getLastKnownLocation())
    }

    @Test
    fun checksRunInOrder() = runBlocking {
        val service = LocationService(context)
        shadowOf(context).denyPermissions(ACCESS_FINE_LOCATION)
        // Fine is denied and coarse was never granted, so nothing allows location.
        assertEquals(LocationState.PermissionMissing, service.getLastKnownLocation())
        // The flow emits the missing permission once and completes instead of waiting for fixes.
        assertEquals(listOf(LocationState.PermissionMissing), service.requestLocationUpdates().collectStates())
        shadowOf(context).grantPermissions(ACCESS_COARSE_LOCATION)
        // Coarse alone passes the permission check; no fix was simulated, so the location is null.
        assertEquals(LocationState.CurrentLocation(null), service.getLastKnownLocation())
        device.setProviderEnabled(NETWORK_PROVIDER, false)
        // With GPS still on, losing the network provider alone gives its own state, checked after
        // permissions.
        assertEquals(LocationState.NoNetworkEnabled, service.getLastKnownLocation())
        device.setProviderEnabled(GPS_PROVIDER, false)
        assertEquals(LocationState.LocationDisabled, service.getLastKnownLocation())
        val failure = SecurityException("refused")
        val failing = object : ContextWrapper(context) {
            // Every permission check throws, so the expected Error must carry this very exception.
            override fun checkSelfPermission(permission: String): Int = throw failure
        }
        assertEquals(LocationState.Error(failure), LocationService(failing).getLastKnownLocation())
    }

    @Test
    fun fusedUpdatesArriveUntilStoppedAndNotAgain() {
        val service = LocationService(FusedLocationProvider(context))
        val states = service.requestLocationUpdates().collectStates()
        val first = location(GPS_PROVIDER, 1.0, 0)
        simulate(first)
        service.stopRequestingLocationUpdates()
        // Its list is dropped; the point is that a fresh request must not revive the stopped flow
        // behind states.
        service.requestLocationUpdates().collectStates()
        // Spaced MIN_TIME after first, so only the stop can keep it out of states.
        simulate(location(GPS_PROVIDER, 2.0, MIN_TIME))
        assertEquals(listOf(first), states.map { (it as LocationState.CurrentLocation<*>).location })
    }

    @Test
    fun fusedLastKnownLocationIsTheDevicesLocation() = runBlocking {
        val gps = location(GPS_PROVIDER, 1.0, 0)
        device.simulateLocation(gps)
        assertEquals(LocationState.CurrentLocation(gps), FusedLocationProvider(context).getLastKnownLocation())
    }

    @Test
    fun fusedMissingPermissionIsReported() = runBlocking {
        shadowOf(context).denyPermissions(ACCESS_FINE_LOCATION)
        val provider = FusedLocationProvider(context)
        assertEquals(LocationState.PermissionMissing, provider.getLastKnownLocation())
        assertEquals(listOf(LocationState.PermissionMissing), provider.requestLocationUpdates().collectStates())
    }

    private fun simulate(location: Location) {
        device.simulateLocation(location)
        // Listener callbacks go through the main looper; idling runs them before this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun location(provider: String, latitude: Double, time: Long) = Location(provider).apply {
        this.latitude = latitude
        // Milliseconds become nanoseconds, e.g. MIN_TIME's 120000 ms gives 120000000000 ns.
        elapsedRealtimeNanos = time * 1_000_000
    }

    private fun Flow<LocationState>.collectStates(): List<LocationState> {
        val states = mutableListOf<LocationState>()
        // Unconfined starts collecting at once on this thread, so the request is registered before
        // the list is returned; the job is never cancelled and ends only if the flow completes.
        CoroutineScope(Dispatchers.Unconfined).launch { collect { states += it } }
        return states
    }
}

/**
 * Two minutes in milliseconds: 120000.
 */
private const val MIN_TIME = 2 * 60 * 1000L
