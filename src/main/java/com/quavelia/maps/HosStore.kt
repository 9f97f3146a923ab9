package com.quavelia.maps

import android.content.Context
import android.content.SharedPreferences
import com.quavelia.maps.net.QuaveLiaApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Client-side Hours-of-Service log, persisted in SharedPreferences as "ordinal,startMillis" rows joined by ';'.
 * Keeps segments from the last 9 days, counted back from the newest segment. Each status change is also
 * posted to the backend, and the ELD flags it returns are applied here.
 */
object HosStore {
    /**
     * Stays null until init; before that, reads return an empty log and writes are dropped.
     */
    private var prefs: SharedPreferences? = null

    /** Init once with a context so the log survives a cold start. */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("otk_hos", Context.MODE_PRIVATE)
    }

    private const val RETAIN_DAYS = 9

    private val _malfunction = MutableStateFlow(false)
    val malfunction = _malfunction.asStateFlow()
    private val _diagnostic = MutableStateFlow(false)
    val diagnostic = _diagnostic.asStateFlow()

    /** Special driving condition asserted for the next status change (0 = none). */
    private val _special = MutableStateFlow(0)
    val special = _special.asStateFlow()

    /** Latest known location, sent along with a status change. */
    @Volatile private var latestLat: Double? = null

    @Volatile private var latestLon: Double? = null

    fun updateLocation(lat: Double, lon: Double) {
        latestLat = lat; latestLon = lon
    }

    /** Apply the ELD flags returned by the backend on a logged status change. */
    fun updateEldFlags(malfunction: Boolean, diagnostic: Boolean) {
        _malfunction.value = malfunction; _diagnostic.value = diagnostic
    }

    /** Toggle a special-condition flag (re-tap clears). It is sent with the next status change. */
    fun toggleSpecial(mode: Int) {
        _special.value = if (_special.value == mode) 0 else mode
    }

    fun segments(): List<DutySegment> {
        val raw = prefs?.getString("segments", "") ?: ""
        if (raw.isBlank()) return emptyList()
        return raw.split(";").mapNotNull {
            val p = it.split(",")
            val sOrd = p.getOrNull(0)?.toIntOrNull()
            val ts = p.getOrNull(1)?.toLongOrNull()
            // Status is stored by enum ordinal. Rows with an unknown ordinal, a bad timestamp or
            // not exactly two fields are skipped.
            val status = sOrd?.let { DutyStatus.values().getOrNull(it) }
            if (p.size == 2 && sOrd != null && ts != null && status != null) DutySegment(status, ts) else null
        }
    }

    private fun save(list: List<DutySegment>) {
        // The window counts back from the newest segment, not the clock. Nine days is 777,600,000
        // ms, so with the newest at 1,000,000,000 any segment starting before 222,400,000 is
        // dropped.
        val cutoff = (list.lastOrNull()?.startMillis ?: 0L) - RETAIN_DAYS * 24L * 3600_000L
        val keep = list.filter { it.startMillis >= cutoff }
        prefs?.edit()?.putString("segments", keep.joinToString(";") { "${it.status.ordinal},${it.startMillis}" })?.apply()
    }

    /** Current status = newest segment (open-ended); OFF if there's no data. */
    fun current(): DutyStatus = segments().lastOrNull()?.status ?: DutyStatus.OFF

    /** Start the next segment unless the status is unchanged. Persisted immediately, then posted to the backend. */
    fun setStatus(status: DutyStatus, nowMillis: Long) {
        val list = segments()
        // A repeated status neither saves nor posts anything.
        if (list.lastOrNull()?.status == status) return
        save(list + DutySegment(status, nowMillis))
        // Stamp with the latest location + the asserted special condition, then apply the ELD flags it
        // echoes back (off the calling thread).
        val (lat, lon, specialMode) = Triple(latestLat, latestLon, _special.value)
        Thread {
            // Any failure is swallowed. The local segment stays saved and the ELD flags keep their
            // previous values.
            runCatching { QuaveLiaApi.saveDuty(status.ordinal, nowMillis, lat, lon, specialMode) }
                .getOrNull()?.let { eld -> updateEldFlags(eld.malfunction, eld.diagnostic) }
        }.start()
    }

    /** Seed the log from (status ordinal, start millis) events, only when it is still empty. */
    fun seed(events: List<Pair<Int, Long>>) {
        if (segments().isNotEmpty()) return
        val segs = events.mapNotNull { (sOrd, ts) ->
            DutyStatus.values().getOrNull(sOrd)?.let { DutySegment(it, ts) }
        }
        // Saved in the given order, so trimming counts back from the last event in the list.
        if (segs.isNotEmpty()) save(segs)
    }
}
