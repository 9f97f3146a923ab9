/*
 * Holds user settings as properties backed by private SharedPreferences. Each getter falls back to
 * its default, and each setter does nothing, until init has run. Every numeric setting is stored
 * as a float, so Int and Double values are converted on each read and write and can come back
 * slightly off, such as 16.3 reading back as about 16.2999. The metric values are derived from the
 * stored imperial ones rather than saved.
 */
package com.quavelia.maps

import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted user settings (SharedPreferences): zoom/tilt, truck limits, voice, etc.
 * The nav camera zoom/tilt read/write live here.
 */
object SettingsStore {
    private var prefs: SharedPreferences? = null
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("otk_settings", Context.MODE_PRIVATE)
    }

    /**
     * Returns def both when the key is missing and when prefs is still null.
     */
    private fun getF(key: String, def: Float): Float = prefs?.getFloat(key, def) ?: def

    private fun setF(key: String, v: Float) {
        // apply writes to disk in the background, but the next getter already sees the new value.
        prefs?.edit()?.putFloat(key, v)?.apply()
    }

    // ── Nav camera ─────────
    var navZoom: Double
        get() = getF("nav_zoom", 16f).toDouble()
        set(v) = setF("nav_zoom", v.toFloat())
    var navTilt: Double
        get() = getF("nav_tilt", 55f).toDouble()
        set(v) = setF("nav_tilt", v.toFloat())

    // ── Voice / truck / map toggles ─
    var maxSpeedMph: Int
        get() = getF("max_speed_mph", 70f).toInt()
        set(v) = setF("max_speed_mph", v.toFloat())
    var voiceEnabled: Boolean
        get() = prefs?.getBoolean("voice_enabled", true) ?: true
        set(v) { prefs?.edit()?.putBoolean("voice_enabled", v)?.apply() }
    var autoNightMap: Boolean
        get() = prefs?.getBoolean("auto_night_map", true) ?: true
        set(v) { prefs?.edit()?.putBoolean("auto_night_map", v)?.apply() }
    var truckMode: Boolean
        get() = prefs?.getBoolean("truck_mode", true) ?: true
        set(v) { prefs?.edit()?.putBoolean("truck_mode", v)?.apply() }
    // Vehicle dimensions in feet, with metric conversions below.
    var heightFt: Double
        get() = getF("veh_height_ft", 13.5f).toDouble()
        set(v) = setF("veh_height_ft", v.toFloat())
    var widthFt: Double
        get() = getF("veh_width_ft", 8.5f).toDouble()
        set(v) = setF("veh_width_ft", v.toFloat())
    var lengthFt: Double
        get() = getF("veh_length_ft", 70f).toDouble()
        set(v) = setF("veh_length_ft", v.toFloat())
    var weightKlbs: Double
        get() = getF("veh_weight_klbs", 80f).toDouble()
        set(v) = setF("veh_weight_klbs", v.toFloat())
    /**
     * There are 0.3048 metres per foot, so the 13.5 ft default height gives 4.1148 m.
     */
    val heightMeters: Double get() = heightFt * 0.3048
    val widthMeters: Double get() = widthFt * 0.3048
    val lengthMeters: Double get() = lengthFt * 0.3048
    /**
     * The 80 klbs default gives 80 × 1000 × 0.45359237 ≈ 36,287 kg.
     */
    val weightKg: Double get() = weightKlbs * 1000 * 0.45359237   // klbs → lb → kg
    // Route preferences: avoid tolls / hazmat.
    var avoidTolls: Boolean
        get() = prefs?.getBoolean("avoid_tolls", false) ?: false
        set(v) { prefs?.edit()?.putBoolean("avoid_tolls", v)?.apply() }
    var hazmat: Boolean
        get() = prefs?.getBoolean("hazmat", false) ?: false
        set(v) { prefs?.edit()?.putBoolean("hazmat", v)?.apply() }
}
