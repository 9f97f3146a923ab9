/*
 * Keeps up to six recent destinations in private SharedPreferences as one newline-joined string of
 * lat|lon|label lines. init must run first; until then list returns empty and add writes nothing.
 */
package com.quavelia.maps

import android.content.Context
import android.content.SharedPreferences
import com.quavelia.maps.net.Place

/** Last 6 destinations. */
object RecentStore {
    private const val CAP = 6
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("otk_recent", Context.MODE_PRIVATE)
    }

    fun list(): List<Place> {
        val raw = prefs?.getString("dests", "") ?: ""
        if (raw.isBlank()) return emptyList()
        // The split limit of 3 keeps any '|' inside a label, and malformed or blank-label lines
        // are dropped.
        return raw.split("\n").mapNotNull { line ->
            val p = line.split("|", limit = 3)
            if (p.size != 3) return@mapNotNull null
            val lat = p[0].toDoubleOrNull(); val lon = p[1].toDoubleOrNull()
            if (lat == null || lon == null || p[2].isBlank()) null else Place(lat, lon, p[2])
        }
    }

    fun add(place: Place) {
        if (place.label.isBlank() || place.label == "Current location") return
        // Newest comes first, and an older entry with the same label is removed, so adding A to
        // [B, A] gives [A, B].
        val next = (listOf(place) + list().filter { it.label != place.label }).take(CAP)
        prefs?.edit()?.putString("dests", next.joinToString("\n") { "${it.lat}|${it.lon}|${it.label}" })?.apply()
    }
}
