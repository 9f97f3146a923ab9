/*
 * Holds the single Activity and the app's root composable. onCreate initialises the API client and
 * the four local stores with this Activity, starts GPS updates or asks for the location
 * permission, and then sets AppRoot as the content. Each GPS fix goes straight to
 * NavViewModel.setCurrentLocation. AppRoot collects the view model's state, picks one screen by
 * phase, lays at most one overlay over it, and loads the backend duty log into HosStore whenever
 * the phase turns to HOME.
 */
package com.quavelia.maps

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.quavelia.maps.net.QuaveLiaApi
import com.quavelia.maps.ui.theme.MapsTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's one Activity: starts the stores, feeds GPS fixes to the view model, and shows [AppRoot]. */
class MainActivity : ComponentActivity() {
    /**
     * viewModels scopes the view model to this Activity's ViewModelStore, so the same instance
     * survives configuration changes that recreate the Activity.
     */
    internal val vm: NavViewModel by viewModels()

    /**
     * Bearing and speed are passed as null when the fix does not carry them, which keeps a missing
     * value apart from a real 0. Speed arrives in the platform's metres per second.
     */
    private val gps = LocationListener { fix ->
        vm.setCurrentLocation(
            fix.latitude, fix.longitude,
            if (fix.hasBearing()) fix.bearing else null,
            if (fix.hasSpeed()) fix.speed else null,
        )
    }

    /**
     * The launcher must be registered as a property, before the Activity is started. If the user
     * refuses, GPS never starts and this Activity receives no fixes.
     */
    private val askLocation = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startGps()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The client and the stores are initialised before setContent, so the composables that
        // read SettingsStore and the other stores in the first composition find them ready.
        QuaveLiaApi.init(this)
        SettingsStore.init(this)
        RecentStore.init(this)
        IftaStore.init(this)
        HosStore.init(this)
        // If the permission is already granted, GPS starts at once; otherwise the launcher's
        // callback starts it after the user grants it.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) startGps()
        else askLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        setContent { MapsTheme { AppRoot(vm) } }
    }

    private fun startGps() {
        // An interval of zero and a distance of zero ask for every fix the GPS provider produces.
        // The callbacks run on the main looper, so the view model is updated on the UI thread.
        getSystemService(LocationManager::class.java)!!
            .requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, gps, Looper.getMainLooper())
    }

    override fun onDestroy() {
        // Removing the listener stops the location service from calling into a destroyed Activity;
        // the ?. skips the call when no LocationManager is returned.
        getSystemService(LocationManager::class.java)?.removeUpdates(gps)
        super.onDestroy()
    }
}

/** The screen for the current phase, the overlays it has open, and spoken guidance. */
@Composable
fun AppRoot(vm: NavViewModel) {
    val state by vm.state.collectAsState()
    // The effect is keyed on whether the phase is HOME, so it restarts only when that boolean
    // flips. Entering HOME runs the fetch, and leaving HOME cancels a fetch still in flight, after
    // which the restarted effect returns at once.
    LaunchedEffect(state.phase == Phase.HOME) {
        if (state.phase != Phase.HOME) return@LaunchedEffect
        // Seed the HOS log (when it is still empty) and the ELD flags from the backend's duty log.
        val log = withContext(Dispatchers.IO) { QuaveLiaApi.listDuty() } ?: return@LaunchedEffect
        // A null from listDuty ends the effect without touching HosStore. Otherwise the events are
        // seeded first, and then the malfunction and diagnostic flags are set.
        HosStore.seed(log.events)
        HosStore.updateEldFlags(log.malfunction, log.diagnostic)
    }
    Box(Modifier.fillMaxSize()) {
        when (state.phase) {
            Phase.DISCLAIMER -> DisclaimerScreen(vm)
            Phase.LOGIN -> LoginScreen(state, vm)
            Phase.HOME -> HomeScreen(state, vm)
            Phase.PLAN -> PlanScreen(state, vm)
            Phase.OVERVIEW -> OverviewScreen(state, vm)
            Phase.NAVIGATING -> NavigationScreen(state, vm)
            Phase.SUMMARY -> SummaryScreen(state, vm)
        }
        when {
            // Only the first true flag in this order gets an overlay, so if settings and HOS are
            // both open, settings is shown. The overlay comes after the screen in the Box, so it
            // covers the screen.
            state.showSettings -> SettingsOverlay(vm)
            state.showHos -> HosScreen(onClose = vm::closeHos)
            state.showTrips -> TripsOverlay(state, vm)
            state.showIfta -> IftaOverlay(vm)
            state.showFuel -> FuelOverlay(state, vm)
            state.showServices -> ServicesOverlay(state, vm)
        }
    }
    // VoiceGuidance sits outside the Box, so it runs in every phase and receives the same state on
    // each recomposition.
    VoiceGuidance(state)
}
