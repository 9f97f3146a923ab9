package com.quavelia.maps

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavelia.maps.net.LngLat
import com.quavelia.maps.net.Place
import com.quavelia.maps.net.Poi
import com.quavelia.maps.net.QuaveLiaApi
import com.quavelia.maps.net.TripRecord
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.dustinj.timezonemap.TimeZoneMap

fun encodePolyline(points: List<LngLat>, maxPoints: Int): String {
    if (points.isEmpty()) return ""
    // maxPoints must be at least 2. The step is ceil((size - 1) / (maxPoints - 1)), so at most
    // maxPoints points are kept with the last one. Example: 10 points, maxPoints 4 gives step 3,
    // keeping indices 0,3,6,9; 8 points give step 3, keeping 0,3,6, then 7 below.
    val step = max(1, (points.size + maxPoints - 3) / (maxPoints - 1))
    val sb = StringBuilder()
    var i = 0
    while (i < points.size) {
        val p = points[i]
        if (sb.isNotEmpty()) sb.append(';')
        sb.append("%.5f,%.5f".format(Locale.US, p.lat, p.lon))
        i += step
    }
    // Adds the final point when stepping skipped it, so the output always ends there.
    if ((points.size - 1) % step != 0) {
        val p = points.last()
        sb.append(';').append("%.5f,%.5f".format(Locale.US, p.lat, p.lon))
    }
    return sb.toString()
}

/** Decode the ";"-joined lat,lon polyline back into path points. */
fun decodePolyline(encoded: String): List<LngLat> {
    if (encoded.isBlank()) return emptyList()
    return encoded.split(";").mapNotNull { p ->
        val c = p.split(",")
        if (c.size == 2) {
            val lat = c[0].toDoubleOrNull(); val lon = c[1].toDoubleOrNull()
            // Text is lat first; LngLat takes lon first.
            if (lat != null && lon != null) LngLat(lon, lat) else null
        } else null
    }
}

/** All app state + behavior. Kept off the Activity so rotation/recomposition is safe. */
class NavViewModel : ViewModel() {

    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun acceptDisclaimer() {
        _state.value = _state.value.copy(phase = if (QuaveLiaApi.isLoggedIn()) Phase.HOME else Phase.LOGIN)
    }

    fun newTrip() {
        _state.value = _state.value.copy(
            phase = Phase.PLAN, suggestions = emptyList(), destination = null, route = null,
            speedLimitMph = null, speedLimitIsTruck = false,
        )
    }

    fun goHome() {
        _state.value = _state.value.copy(
            phase = Phase.HOME, suggestions = emptyList(), destination = null, route = null,
            remainingMeters = 0.0, remainingMillis = 0L, maneuverText = "", maneuverDistanceMeters = 0.0, maneuverSign = 0,
            speedLimitMph = null, speedLimitIsTruck = false,
        )
    }

    // --- Auth ---
    fun login(username: String, password: String) {
        set(true, null); viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { checkLogin(username, password) }
            if (ok) _state.value = _state.value.copy(phase = Phase.HOME, busy = false, error = null)
            else set(busy = false, error = "Couldn't sign in — check your connection and credentials.")
        }
    }

    /** Sign out: the session is dropped and the sign-in screen shows. */
    fun logout() {
        QuaveLiaApi.logout()
        _state.value = _state.value.copy(phase = Phase.LOGIN, showSettings = false, error = null)
    }

    // --- Navigation ---

    fun setCurrentLocation(lat: Double, lon: Double, bearing: Float? = null, speedMps: Float? = null) {
        val here = Place(lat, lon, "Current location")
        val s = _state.value
        // Prefer the platform's bearing; otherwise derive heading from the last position delta
        // so the puck still rotates with the map.
        val newBearing = when {
            bearing != null -> bearing
            // Derive a heading only when the position actually changed. A repeated fix keeps the
            // previous bearing, since identical points give no direction.
            s.currentLat != null && s.currentLon != null &&
                (s.currentLat != lat || s.currentLon != lon) ->
                bearingBetween(s.currentLat, s.currentLon, lat, lon)
            else -> s.bearing
        }
        // Convert m/s to mph, for example 25 m/s × 2.2369363 ≈ 56 mph. With no speed reported, the
        // last known value is kept.
        val mph = speedMps?.let { (it * 2.2369363).roundToInt() } ?: s.currentSpeedMph

        // Feed the position to the hours-of-service tracker.
        HosStore.updateLocation(lat, lon)

        var next = s.copy(currentLat = lat, currentLon = lon, bearing = newBearing, currentSpeedMph = mph)
        // The origin tracks GPS only while it is unset or still the "Current location"
        // placeholder. A place the user chose is left alone.
        if (s.origin == null || s.origin.label == "Current location") next = next.copy(origin = here)
        _state.value = next
        if (s.phase == Phase.NAVIGATING) updateProgress(lat, lon)
        // Keep truck stops visible around the map view (browse / plan / overview / navigate).
        if (s.phase == Phase.HOME || s.phase == Phase.PLAN || s.phase == Phase.OVERVIEW || s.phase == Phase.NAVIGATING)
            refreshMapPois(lat, lon)
    }

    fun suggest(query: String) {
        // Fewer than 3 non-blank characters clears the list without a request.
        if (query.trim().length < 3) { _state.value = _state.value.copy(suggestions = emptyList()); return }
        viewModelScope.launch {
            // Bias search results toward the current origin when one exists.
            val near = _state.value.origin?.let { LngLat(it.lon, it.lat) }
            val res = withContext(Dispatchers.IO) { searchPlaces(query, near) }
            _state.value = _state.value.copy(suggestions = res)
        }
    }

    fun chooseDestination(p: Place) {
        RecentStore.add(p)
        _state.value = _state.value.copy(suggestions = emptyList(), destination = p)
        buildRoute()
    }

    fun setOrigin(p: Place) { _state.value = _state.value.copy(origin = p); buildRoute() }
    fun setDestination(p: Place) { _state.value = _state.value.copy(destination = p); buildRoute() }

    private fun buildRoute() {
        val s = _state.value
        // Routing needs both endpoints. With either missing this does nothing and leaves busy
        // untouched.
        val o = s.origin ?: return
        val d = s.destination ?: return
        set(true, null)
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { fetchRoute(o, d) }
            if (r == null) { set(false, "No route found."); return@launch }
            _state.value = _state.value.copy(
                busy = false, phase = Phase.OVERVIEW, route = r,
                remainingMeters = r.distanceMeters, remainingMillis = r.timeMillis,
                etaText = etaFor(d, r.timeMillis),
            )
        }
    }

    // IFTA: the state is the last comma-separated token of the location label (2–3 letters),
    // resolved off the main thread.
    private fun sampleState(lat: Double, lon: Double) {
        viewModelScope.launch {
            val label = withContext(Dispatchers.IO) { sampleStateLabel(lat, lon) }
            // Take the text after the last comma, e.g. "Springfield, IL" gives "IL". Labels that
            // don't yield 2–3 letters leave the current state unchanged.
            val code = label.substringAfterLast(",").trim()
            if (code.length in 2..3 && code.all { it.isLetter() }) iftaCurrentState = code.uppercase()
        }
    }

    /** Starts turn-by-turn navigation along the planned route. */
    fun startNavigation() {
        val s = _state.value
        if (s.route == null) return
        val startLat = s.currentLat; val startLon = s.currentLon
        // Reset all per-trip accumulators before navigation starts, so figures from a previous
        // trip never carry over.
        tripStartMillis = System.currentTimeMillis()
        tripDistanceMeters = 0.0; tripMaxSpeedMph = 0; tripSpeedSum = 0; tripSpeedCount = 0; tripOverLimit = 0
        lastTrackLat = startLat; lastTrackLon = startLon
        // With no GPS fix yet, the trip start falls back to the route origin.
        tripStartLat = startLat ?: s.origin?.lat; tripStartLon = startLon ?: s.origin?.lon
        trackPoints.clear(); if (startLat != null && startLon != null) trackPoints.add(LngLat(startLon, startLat))
        iftaAccumMeters = 0.0; iftaCurrentState = null; iftaLastSampleAt = 0L; tripStateMiles.clear()
        if (startLat != null && startLon != null) sampleState(startLat, startLon)

        _state.value = s.copy(phase = Phase.NAVIGATING)
        startStopsWatch()
        // Without a fix, progress can't be computed, so the banner is filled from the route's
        // steps instead.
        if (startLat != null && startLon != null) updateProgress(startLat, startLon) else primeManeuver()
    }

    fun cancelTrip() {
        stopStopsWatch()
        _state.value = _state.value.copy(
            phase = Phase.HOME, suggestions = emptyList(), destination = null, route = null,
            remainingMeters = 0.0, remainingMillis = 0L, maneuverText = "", maneuverDistanceMeters = 0.0, maneuverSign = 0,
            speedLimitMph = null, speedLimitIsTruck = false,
        )
    }

    /** End the trip: compute stats, show the summary, and persist it. */
    fun completeTrip() {
        stopStopsWatch()
        // Clamped at 0 in case the wall clock moved backwards during the trip.
        val durationMs = (System.currentTimeMillis() - tripStartMillis).coerceAtLeast(0L)
        val miles = tripDistanceMeters / METERS_PER_MILE
        val hours = durationMs / 3_600_000.0
        // Average speed is 0 when no time elapsed, which avoids dividing by zero.
        val avg = if (hours > 0) (miles / hours).roundToInt() else 0
        val stats = TripStats(miles, durationMs, avg, tripMaxSpeedMph, tripOverLimit, _state.value.destination?.label ?: "Destination")
        _state.value = _state.value.copy(phase = Phase.SUMMARY, tripStats = stats)

        // Snapshot trip context, then persist off the main thread.
        val dest = _state.value.destination
        // Snapshot everything before launching. A new trip started before the save runs would
        // otherwise reset these fields.
        val startLat = tripStartLat; val startLon = tripStartLon
        val planned = _state.value.route?.points.orEmpty()
        val polyline = encodePolyline(planned, 400)
        val trackPolyline = encodePolyline(trackPoints.toList(), 600)
        // Per-state miles in first-visited order, e.g. "TX:120.4;OK:35.0".
        val stateMiles = tripStateMiles.entries.joinToString(";") { "${it.key}:${"%.1f".format(Locale.US, it.value)}" }
        viewModelScope.launch {
            val title = withContext(Dispatchers.IO) { tripTitle(startLat, startLon, dest, stats) }
            // Apply the title only if the summary still shows this exact stats object. If the
            // summary was dismissed (tripStats null) or another trip finished meanwhile, the stale
            // title is dropped, but the trip is still saved with it.
            if (_state.value.tripStats === stats) {
                _state.value = _state.value.copy(tripStats = stats.copy(title = title))
            }
            withContext(Dispatchers.IO) {
                saveCompletedTrip(title, stats, durationMs, polyline, trackPolyline, stateMiles)
            }
        }
    }

    fun openTrips() {
        _state.value = _state.value.copy(showTrips = true, tripsLoading = true)
        viewModelScope.launch {
            val list = withContext(Dispatchers.IO) { loadTrips() }
            _state.value = _state.value.copy(trips = list, tripsLoading = false)
        }
    }
    fun closeTrips() { _state.value = _state.value.copy(showTrips = false) }
    fun openTripDetail(trip: TripRecord) { _state.value = _state.value.copy(tripDetail = trip) }
    fun closeTripDetail() { _state.value = _state.value.copy(tripDetail = null) }
    fun dismissSummary() {
        _state.value = _state.value.copy(
            phase = Phase.HOME, tripStats = null, suggestions = emptyList(), destination = null, route = null,
            remainingMeters = 0.0, remainingMillis = 0L, maneuverText = "", maneuverDistanceMeters = 0.0, maneuverSign = 0,
            speedLimitMph = null, speedLimitIsTruck = false,
        )
    }

    /** Back to the plan to change origin/destination. */
    fun editEndpoints() { _state.value = _state.value.copy(phase = Phase.PLAN) }
    fun openSettings() { _state.value = _state.value.copy(showSettings = true) }
    fun closeSettings() { _state.value = _state.value.copy(showSettings = false) }
    fun openHos() { _state.value = _state.value.copy(showHos = true) }
    fun closeHos() { _state.value = _state.value.copy(showHos = false) }
    fun openIfta() { _state.value = _state.value.copy(showIfta = true) }
    fun closeIfta() { _state.value = _state.value.copy(showIfta = false) }
    fun openFuel() { _state.value = _state.value.copy(showFuel = true); loadFuel() }
    fun closeFuel() { _state.value = _state.value.copy(showFuel = false) }
    fun loadFuel() {
        _state.value = _state.value.copy(fuelLoading = true)
        viewModelScope.launch {
            val list = withContext(Dispatchers.IO) { loadFuelList() }
            _state.value = _state.value.copy(fuel = list, fuelLoading = false)
        }
    }
    fun saveFuel(gallons: Double, priceTotal: Double) {
        val s = _state.value
        val lat = s.currentLat; val lon = s.currentLon
        _state.value = s.copy(fuelSaving = true)
        viewModelScope.launch { saveFuelAndReload(lat, lon, gallons, priceTotal) }
    }

    // Nearby services
    fun openServices() { _state.value = _state.value.copy(showServices = true); loadServices(_state.value.servicesKind) }
    fun closeServices() { _state.value = _state.value.copy(showServices = false) }
    fun loadServices(kind: String) {
        // Fall back to the route origin when there's no GPS fix yet.
        val s = _state.value
        // Coordinates are taken before the list is cleared. Without any position, busy is reset
        // and nothing is fetched.
        val lat = s.currentLat ?: s.origin?.lat; val lon = s.currentLon ?: s.origin?.lon
        _state.value = s.copy(servicesLoading = true, servicesKind = kind, services = emptyList())
        if (lat == null || lon == null) { _state.value = _state.value.copy(servicesLoading = false); return }
        viewModelScope.launch {
            loadServices(kind, lat, lon)
        }
    }

    /** Route straight to a tapped POI (e.g. a truck stop), placing it as the destination. */
    fun navigateToPoi(poi: Poi) {
        // Fall back to the brand, then a generic label, when the POI has no name.
        val name = poi.name.ifBlank { poi.brand.ifBlank { "Truck stop" } }
        val dest = Place(poi.lat, poi.lon, name)
        RecentStore.add(dest)
        _state.value = _state.value.copy(suggestions = emptyList(), destination = dest, showServices = false)
        buildRoute()
    }

    /** Fill the banner with the first real instruction so it isn't blank before the next fix. */
    private fun primeManeuver() {
        val steps = _state.value.route?.steps ?: return
        // Prefer the second step. If it is missing, use the first step with non-blank text.
        val first = steps.getOrNull(1) ?: steps.firstOrNull { it.text.isNotBlank() }
        _state.value = _state.value.copy(
            maneuverText = first?.text ?: "Continue on route",
            maneuverDistanceMeters = first?.distanceMeters ?: 0.0,
            maneuverSign = first?.sign ?: 0,
        )
    }

    // Truck stops around the current position for map markers, refreshed after ~24 km of movement.
    private var lastMapPoiLat: Double? = null; private var lastMapPoiLon: Double? = null
    private var mapPoisJob: Job? = null
    private fun refreshMapPois(lat: Double, lon: Double) {
        val lastLat = lastMapPoiLat; val lastLon = lastMapPoiLon
        // Skip the fetch while markers exist and we are still within 24 km of the last fetch
        // point. An empty result keeps the old markers, and with none shown the next fix retries.
        if (_state.value.mapPois.isNotEmpty() && lastLat != null && lastLon != null &&
            haversine(lastLat, lastLon, lat, lon) < 24_000.0) return
        // Only one fetch is in flight at a time. The anchor point is recorded only when a fetch
        // actually starts.
        if (mapPoisJob?.isActive == true) return
        lastMapPoiLat = lat; lastMapPoiLon = lon
        mapPoisJob = viewModelScope.launch {
            val pois = withContext(Dispatchers.IO) { refreshMapPoisList(lat, lon) }
            if (pois.isNotEmpty()) _state.value = _state.value.copy(mapPois = pois)
        }
    }

    // --- "Stops ahead": POIs near the current position, refreshed every minute and scanned
    //     for the nearest match in the direction of travel. ---
    private var stopsJob: Job? = null
    private var nearbyStops: List<Poi> = emptyList()

    private fun startStopsWatch() {
        // Cancel any running loop first, so only one refresh loop ever runs.
        stopsJob?.cancel()
        stopsJob = viewModelScope.launch {
            while (isActive) {
                // With no fix, the fetch is skipped but the loop still waits a minute before
                // trying again.
                _state.value.currentLat?.let { lat ->
                    _state.value.currentLon?.let { lon ->
                        nearbyStops = withContext(Dispatchers.IO) { loadNearbyStops(lat, lon) }
                    }
                }
                delay(60_000) // refresh ~every minute
            }
        }
    }
    /**
     * Clearing the list means a later trip never scans the previous trip's stops.
     */
    private fun stopStopsWatch() { stopsJob?.cancel(); stopsJob = null; nearbyStops = emptyList() }

    private fun computeUpcomingStop(lat: Double, lon: Double, heading: Float) {
        var best: Poi? = null
        var bestMi = Double.MAX_VALUE
        for (p in nearbyStops) {
            val mi = haversine(lat, lon, p.lat, p.lon) / METERS_PER_MILE
            if (mi > 8.0) continue
            val brg = bearingBetween(lat, lon, p.lat, p.lon)
            // Smallest angle between the two bearings, always 0–180. For example, bearing 350 and
            // heading 10 give |340| % 360 = 340, which becomes 20.
            var delta = abs(brg - heading) % 360f; if (delta > 180f) delta = 360f - delta
            // A stop counts only if it is within 75° of the heading and within 8 miles. The
            // nearest such stop wins.
            if (delta < 75f && mi < bestMi) { bestMi = mi; best = p }
        }
        _state.value = _state.value.copy(
            upcomingStop = best,
            upcomingStopMi = if (best != null) bestMi else 0.0,
        )
    }

    internal fun updateProgress(lat: Double, lon: Double) {
        val r = _state.value.route ?: return
        if (r.points.isEmpty()) return

        // 1) Nearest polyline vertex to the current position.
        var bestIdx = 0; var bestDist = Double.MAX_VALUE
        for (i in r.points.indices) {
            val d = haversine(lat, lon, r.points[i].lat, r.points[i].lon)
            if (d < bestDist) { bestDist = d; bestIdx = i }
        }

        // 2) Off-route detection + re-route (with hysteresis to avoid flapping).
        if (bestDist > OFFROUTE_METERS) {
            // Two consecutive far samples are required. Any fix back within 70 m resets the count.
            offRouteHits++
            if (offRouteHits >= 2 && !rerouting) { reroute(lat, lon); return }
        } else offRouteHits = 0

        // 3) Remaining distance summed from the current index to the route end.
        var remaining = 0.0
        // Stops one short of the end so i + 1 stays in range. At the last vertex the remaining
        // distance is 0.
        for (i in bestIdx until r.points.size - 1) {
            remaining += haversine(r.points[i].lat, r.points[i].lon, r.points[i + 1].lat, r.points[i + 1].lon)
        }
        // The sum of vertex gaps can exceed the route's stated distance, so the fraction is capped
        // at 1. For example, 12 km left on a 40 km, 30-minute route gives 0.3, which is 9 minutes.
        val remainingFrac = if (r.distanceMeters > 0) minOf(1.0, remaining / r.distanceMeters) else 0.0
        val remainingMillis = (r.timeMillis * remainingFrac).toLong()

        // 4) Find the step whose interval contains bestIdx; the next step is the maneuver ahead.
        val steps = r.steps
        var maneuver = ""; var maneuverSign = 0; var maneuverMeters = 0.0
        if (steps.isNotEmpty()) {
            // Prefer the step whose [start, end] interval holds bestIdx. Otherwise take the last
            // step starting at or before it, and use step 0 if none does.
            val curStepIdx = steps.indexOfFirst { it.interval.size >= 2 && bestIdx in it.interval[0]..it.interval[1] }
                .let { if (it >= 0) it else steps.indexOfLast { s -> s.interval.isNotEmpty() && s.interval[0] <= bestIdx }.coerceAtLeast(0) }
            // Banner shows the step after the current one, since that is the next turn. On the
            // final step it falls back to the current step.
            val current = steps.getOrNull(curStepIdx + 1) ?: steps.getOrNull(curStepIdx) // the maneuver AHEAD
            // Clamp the maneuver start to a valid vertex. If it lies at or behind bestIdx, the
            // loop adds nothing and the distance is 0.
            val maneuverIdx = (current?.interval?.firstOrNull() ?: (r.points.size - 1)).coerceIn(0, r.points.size - 1)
            for (i in bestIdx until maneuverIdx) {
                maneuverMeters += haversine(r.points[i].lat, r.points[i].lon, r.points[i + 1].lat, r.points[i + 1].lon)
            }
            maneuver = current?.text ?: "Continue on route"
            maneuverSign = current?.sign ?: 0
        }

        // 5) Posted limit (km/h) for the current polyline index — prefer the TRUCK limit, else general.
        val truck = r.truckSpeedLimits.firstOrNull { bestIdx in it.from until it.to }
        val limitKph = truck?.kmh ?: r.speedLimits.firstOrNull { bestIdx in it.from until it.to }?.kmh
        // For example, 100 km/h × 0.6213712 ≈ 62 mph.
        val limitMph = limitKph?.let { kmh -> (kmh * 0.6213712).roundToInt() } // km/h → mph
        val speedMph = _state.value.currentSpeedMph
        val prevLat = lastTrackLat; val prevLon = lastTrackLon

        // --- Trip analytics accumulation (cumulative, independent of step index) ---
        if (prevLat != null && prevLon != null) tripDistanceMeters += haversine(prevLat, prevLon, lat, lon)
        lastTrackLat = lat; lastTrackLon = lon
        // Sparse GPS track for the trip-history map; skip near-duplicate fixes to cap size.
        trackPoints.lastOrNull()?.let { last ->
            if (haversine(last.lat, last.lon, lat, lon) > 40.0) trackPoints.add(LngLat(lon, lat))
        } ?: trackPoints.add(LngLat(lon, lat))
        // IFTA mileage accrual by jurisdiction: flush every ~2 miles with a throttled state lookup.
        if (prevLat != null && prevLon != null) iftaAccumMeters += haversine(prevLat, prevLon, lat, lon)
        val nowMs = System.currentTimeMillis()
        // Flush roughly every 2 miles (3200 m), at most once per 30 s. Miles are credited only
        // once a state code is known. Until then the meters keep accruing and go to the first
        // state resolved.
        if (iftaAccumMeters >= 3200.0 && nowMs - iftaLastSampleAt > 30_000L) {
            iftaCurrentState?.let { code ->
                val mi = iftaAccumMeters / METERS_PER_MILE
                IftaStore.addMiles(code, mi)
                tripStateMiles[code] = (tripStateMiles[code] ?: 0.0) + mi
                iftaAccumMeters = 0.0
            }
            // The timestamp moves even when nothing was credited, so an unresolved state is looked
            // up at most every 30 s.
            iftaLastSampleAt = nowMs
            sampleState(lat, lon)
        }
        speedMph?.let {
            tripMaxSpeedMph = max(tripMaxSpeedMph, it)
            tripSpeedSum += it; tripSpeedCount++
            if (limitMph != null && it > limitMph) tripOverLimit++
        }

        _state.value = _state.value.copy(
            remainingMeters = remaining,
            remainingMillis = remainingMillis,
            etaText = _state.value.destination?.let { etaFor(it, remainingMillis) } ?: _state.value.etaText,
            maneuverText = maneuver,
            maneuverDistanceMeters = maneuverMeters,
            maneuverSign = maneuverSign,
            speedLimitMph = limitMph,
            speedLimitIsTruck = truck != null,
        )
        // Reads the bearing that setCurrentLocation stored just before calling here.
        computeUpcomingStop(lat, lon, _state.value.bearing)
    }

    private fun reroute(lat: Double, lon: Double) {
        val dest = _state.value.destination ?: return
        // The flag blocks further reroutes until cleared, and the hit count restarts for the new
        // route.
        rerouting = true; offRouteHits = 0
        viewModelScope.launch { rerouteTo(lat, lon, dest) }
    }

    /** Human ETA ("4:30 PM EDT") at the destination, in the destination's own timezone/DST. */
    internal fun etaFor(dest: Place, remainingMillis: Long): String {
        // The region map is built once and cached. If building or lookup fails, or the point has
        // no zone, the device zone is used, and a failed build is retried on the next call.
        val zone = runCatching {
            val map = tzMap ?: run {
                // Coarse region box (south/west/north/east bounds); any failure falls back to
                // the device zone.
                TimeZoneMap.forRegion(24.0, -170.0, 72.0, -50.0).also { tzMap = it }
            }
            map.getOverlappingTimeZone(dest.lat, dest.lon)?.zoneId?.let(java.time.ZoneId::of)
                ?: java.time.ZoneId.systemDefault()
        }.getOrDefault(java.time.ZoneId.systemDefault())
        val arrival = java.time.ZonedDateTime.ofInstant(java.time.Instant.now().plusMillis(remainingMillis), zone)
        // For example "9:05 AM CST", using the zone's abbreviation at the arrival instant.
        return arrival.format(java.time.format.DateTimeFormatter.ofPattern("h:mm a z"))
    }

    // Re-route tunables.
    private var offRouteHits = 0
    internal var rerouting = false
    private var tzMap: TimeZoneMap? = null   // lazy: built once we know we need timezone-correct ETA

    // Trip-analytics accumulators (reset when navigation starts).
    private var tripStartMillis = 0L
    private var tripDistanceMeters = 0.0
    private var tripMaxSpeedMph = 0
    private var tripSpeedSum = 0L
    private var tripSpeedCount = 0
    private var tripOverLimit = 0
    private var lastTrackLat: Double? = null
    private var lastTrackLon: Double? = null
    // Where the trip started, passed along when titling the finished trip.
    private var tripStartLat: Double? = null
    private var tripStartLon: Double? = null
    // Sparse GPS breadcrumbs for the trip-history map (at least 40 m apart).
    private val trackPoints = mutableListOf<LngLat>()

    // IFTA state mileage accumulation.
    private var iftaAccumMeters = 0.0
    private var iftaCurrentState: String? = null
    private var iftaLastSampleAt = 0L
    private val tripStateMiles = LinkedHashMap<String, Double>() // this trip's per-state miles

    private fun set(busy: Boolean, error: String?) { _state.value = _state.value.copy(busy = busy, error = error) }

    companion object {
        // Hysteresis: require 2 consecutive far-snapped samples before declaring off-route, so a
        // momentary GPS jump (or one bad fix) doesn't bounce us mid-drive.
        private const val OFFROUTE_METERS = 70.0

        /** Great-circle bearing in degrees (0–360, 0 = north) from point 1 to point 2. */
        fun bearingBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
            val dLon = Math.toRadians(lon2 - lon1)
            val y = sin(dLon) * cos(Math.toRadians(lat2))
            val x = cos(Math.toRadians(lat1)) * sin(Math.toRadians(lat2)) -
                sin(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * cos(dLon)
            // atan2 yields −180..180. Adding 360 and taking the modulus maps it to 0..360, e.g.
            // −90 becomes 270.
            return ((Math.toDegrees(atan2(y, x)) + 360.0) % 360.0).toFloat()
        }

        /** Great-circle distance in meters. */
        fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val r = 6_371_000.0
            val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
            // The atan2 form stays accurate for both tiny and near-antipodal separations.
            return 2 * r * atan2(sqrt(a), sqrt(1 - a))
        }
    }
}
