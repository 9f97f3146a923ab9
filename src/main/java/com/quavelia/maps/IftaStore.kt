package com.quavelia.maps

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * Client-side IFTA log — persistent jurisdiction → miles, stored in SharedPreferences as
 * "state:miles" rows joined by ';'.
 */
object IftaStore {
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("otk_ifta", Context.MODE_PRIVATE)
    }

    private fun read(): MutableMap<String, Double> {
        val raw = prefs?.getString("miles", "") ?: ""
        val map = linkedMapOf<String, Double>()
        if (raw.isBlank()) return map
        for (entry in raw.split(";")) {
            val p = entry.split(":")
            // Rows that don't split into exactly two parts, or whose miles don't parse, are
            // skipped.
            if (p.size == 2) p[1].toDoubleOrNull()?.let { map[p[0]] = it }
        }
        return map
    }

    private fun write(map: Map<String, Double>) {
        prefs?.edit()
            ?.putString("miles", map.entries.joinToString(";") { "${it.key}:${"%.1f".format(Locale.US, it.value)}" })
            ?.apply()
    }

    /** Add [miles] to the running total for [state]; blank states and non-positive miles are ignored. */
    fun addMiles(state: String, miles: Double) {
        if (state.isBlank() || miles <= 0.0) return
        val map = read()
        map[state] = (map[state] ?: 0.0) + miles
        write(map)
    }

    /** Per-state totals, largest first. */
    fun totals(): List<Pair<String, Double>> = read().entries.sortedByDescending { it.value }.map { it.key to it.value }

    fun total(): Double = read().values.sum()

    fun reset() {
        prefs?.edit()?.remove("miles")?.apply()
    }
}
