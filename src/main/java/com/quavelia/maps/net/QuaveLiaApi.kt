/*
 * Wraps a cookie-authenticated JSON backend for place search, routing, points of interest, reverse
 * geocoding, duty-status events, trips and fuel receipts, all sent through one OkHttp client. The
 * client's cookie jar keeps cookies per host in memory and copies them into SharedPreferences once
 * init has supplied the preferences. login scrapes a CSRF token, posts the credentials and then
 * looks for a sessionid cookie. The POST methods first call ensureCsrf and send the csrftoken
 * cookie back as an X-CSRFToken header. Some methods turn failures into defaults, while search,
 * route, listFuel and listTrips let exceptions reach the caller.
 */
package com.quavelia.maps.net

import android.content.Context
import android.content.SharedPreferences
import com.quavelia.maps.SettingsStore
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Client for the backend. Session cookies are persisted so login survives restarts. */
object QuaveLiaApi {

    /**
     * Every URL and cookie host comes from this value, so a malformed "quavelia.base" property
     * makes each toHttpUrl call throw.
     */
    private val BASE = System.getProperty("quavelia.base") ?: "https://backend.example"
    /**
     * Stays null until init runs, so persist and logout skip the disk through the safe calls.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Cookies are grouped by exact host name only, with no domain or path matching, and the same
     * lists back both the jar and the cookie helper.
     */
    private val cookieStore = ConcurrentHashMap<String, MutableList<Cookie>>()

    private val cookieJar = object : CookieJar {
        // New cookies replace stored ones with the same name and the rest are kept, so stored
        // [a=1, b=2] plus a response setting b=3 gives [b=3, a=1].
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val list = cookieStore[url.host] ?: mutableListOf()
            val names = cookies.map { it.name }.toSet()
            cookieStore[url.host] = (cookies + list.filter { it.name !in names }).toMutableList()
            // The whole list for the host is rewritten to disk after every response that reaches
            // the jar.
            persist(url.host)
        }
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val now = System.currentTimeMillis()
            // Expired cookies are left in the store but never sent, so a server that expires a
            // cookie effectively deletes it.
            return cookieStore[url.host].orEmpty().filter { it.expiresAt > now }
        }
    }

    /**
     * Redirects are followed, so a response's request URL is the final one; loginInner relies on
     * this to see where the login POST landed.
     */
    private val client = OkHttpClient.Builder().cookieJar(cookieJar).followRedirects(true).build()

    /**
     * Call before relying on a session after a restart, because only this method restores cookies
     * and sets prefs for later writes.
     */
    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences("otk_session", Context.MODE_PRIVATE)
        prefs = p
        val host = BASE.toHttpUrl().host
        val now = System.currentTimeMillis()
        // Entries are Cookie.toString strings stored under "cookies_" plus the host, the same key
        // persist writes.
        val saved = p.getStringSet("cookies_$host", emptySet()).orEmpty()
        // Only the BASE host is restored, and strings that fail to parse or have already expired
        // are dropped.
        val restored = saved.mapNotNull { Cookie.parse(BASE.toHttpUrl(), it) }
            .filter { it.expiresAt > now }
            .toMutableList()
        if (restored.isNotEmpty()) cookieStore[host] = restored
    }

    /**
     * Clears cookies for every host and the whole preferences file, not just the session key.
     */
    fun logout() {
        cookieStore.clear()
        prefs?.edit()?.clear()?.apply()
    }

    private fun persist(host: String) {
        // Nothing is written when the host has no list.
        val list = cookieStore[host] ?: return
        prefs?.edit()?.putStringSet("cookies_$host", list.map { it.toString() }.toSet())?.apply()
    }

    /**
     * Returns the first cookie with that name whatever its expiry, unlike loadForRequest.
     */
    private fun cookie(host: String, name: String): String? =
        cookieStore[host]?.firstOrNull { it.name == name }?.value

    /**
     * Any exception, including a network failure, yields false; execute() blocks, so this must run
     * off the main thread.
     */
    fun login(username: String, password: String): Boolean = runCatching { loginInner(username, password) }.getOrDefault(false)

    private fun loginInner(username: String, password: String): Boolean {
        val loginUrl = "$BASE/login/"
        val page = client.newCall(Request.Builder().url(loginUrl).build()).execute()
        val html = page.body?.string().orEmpty()
        page.close()
        // The token comes from the hidden form field, then from the csrftoken cookie set by the
        // GET; if neither exists, login fails without posting.
        val token = Regex("""name=["']csrfmiddlewaretoken["']\s+value=["']([^"']+)["']""")
            .find(html)?.groupValues?.get(1)
            ?: cookie(loginUrl.toHttpUrl().host, "csrftoken")
            ?: return false

        val form = FormBody.Builder()
            .add("username", username)
            .add("password", password)
            .add("csrfmiddlewaretoken", token)
            .add("next", "/")
            .build()
        val resp = client.newCall(
            Request.Builder().url(loginUrl).post(form)
                .header("Referer", loginUrl).header("Origin", BASE).build()
        ).execute()
        // After redirects, a final path under /login means the server showed the form again, so
        // the credentials were rejected.
        val landedOnLogin = resp.request.url.encodedPath.startsWith("/login")
        resp.close()
        val host = BASE.toHttpUrl().host
        // Success also needs a sessionid cookie, which the jar stored while the POST and its
        // redirects ran.
        return !landedOnLogin && cookie(host, "sessionid") != null
    }

    fun isLoggedIn(): Boolean {
        val now = System.currentTimeMillis()
        // Only checks the local cookie and its expiry; the server is not asked whether the session
        // is still valid.
        return cookieStore[BASE.toHttpUrl().host]?.any { it.name == "sessionid" && it.expiresAt > now } ?: false
    }

    /**
     * Network and JSON errors are not caught here, so the caller must handle them.
     */
    fun search(query: String, near: LngLat? = null): List<Place> {
        val url = "$BASE/maps/api/search".toHttpUrl().newBuilder()
            .addQueryParameter("q", query)
            .apply {
                if (near != null) {
                    addQueryParameter("lat", near.lat.toString())
                    addQueryParameter("lon", near.lon.toString())
                }
            }
            .build()
        val resp = client.newCall(Request.Builder().url(url).build()).execute()
        // A missing body becomes "{}", which has no features and yields an empty list; a body that
        // is not JSON makes JSONObject throw.
        val text = resp.body?.string() ?: "{}"
        resp.close()
        val obj = JSONObject(text)
        val feats = obj.optJSONArray("features") ?: return emptyList()
        return (0 until feats.length()).map { i ->
            val f = feats.getJSONObject(i)
            val c = f.getJSONObject("geometry").getJSONArray("coordinates")
            val p = f.optJSONObject("properties") ?: JSONObject()
            // The label falls back from name to house number plus street to "Location"; for
            // example, no name, housenumber "12" and street "Main St" gives "12 Main St".
            val name = p.optString("name").ifBlank {
                listOf(p.optString("housenumber"), p.optString("street"))
                    .filter { it.isNotBlank() }.joinToString(" ")
            }.ifBlank { "Location" }
            val region = listOf(p.optString("city"), p.optString("state"), p.optString("postcode"))
                .filter { it.isNotBlank() }.joinToString(", ")
            // Element 1 of the coordinates is passed first and element 0 second, the reverse of
            // the array order; a region such as "Springfield, IL" is added after a comma.
            Place(c.getDouble(1), c.getDouble(0), if (region.isBlank()) name else "$name, $region")
        }
    }

    fun route(from: Place, to: Place): RouteResult? {
        // The "point" parameter is added twice, start then end, and the order is kept in the
        // query.
        val b = "$BASE/maps/api/route".toHttpUrl().newBuilder()
            .addQueryParameter("point", "${from.lat},${from.lon}")
            .addQueryParameter("point", "${to.lat},${to.lon}")
        if (SettingsStore.truckMode) {
            b.addQueryParameter("truck", "1")
            // Dimensions are sent with two decimals (a dot, whatever the device's locale) and weight
            // in whole kilograms, e.g. 4.11 m and 36287 kg.
            b.addQueryParameter("height", "%.2f".format(Locale.US, SettingsStore.heightMeters))
            b.addQueryParameter("width", "%.2f".format(Locale.US, SettingsStore.widthMeters))
            b.addQueryParameter("length", "%.2f".format(Locale.US, SettingsStore.lengthMeters))
            b.addQueryParameter("weight", "%.0f".format(Locale.US, SettingsStore.weightKg))
            // These flags are only added when set, so leaving them out means off.
            if (SettingsStore.avoidTolls) b.addQueryParameter("avoid_tolls", "1")
            if (SettingsStore.hazmat) b.addQueryParameter("hazmat", "1")
        }
        val url = b.build()
        val resp = client.newCall(Request.Builder().url(url).build()).execute()
        val text = resp.body?.string() ?: "{}"
        resp.close()
        val obj = JSONObject(text)
        // Returns null when the response has no paths or an empty list; only the first path is
        // read.
        val paths = obj.optJSONArray("paths") ?: return null
        if (paths.length() == 0) return null
        val path = paths.getJSONObject(0)

        val coords = path.getJSONObject("points").getJSONArray("coordinates")
        val pts = (0 until coords.length()).map {
            val c = coords.getJSONArray(it)
            // Unlike search, each point keeps the array order: element 0 then element 1.
            LngLat(c.getDouble(0), c.getDouble(1))
        }

        val steps = mutableListOf<Step>()
        val ins = path.optJSONArray("instructions")
        if (ins != null) for (i in 0 until ins.length()) {
            val s = ins.getJSONObject(i)
            val iv = s.optJSONArray("interval")
            steps += Step(
                text = s.optString("text"),
                distanceMeters = s.optDouble("distance", 0.0),
                sign = s.optInt("sign", 0),
                interval = if (iv != null && iv.length() >= 2)
                    listOf(iv.getInt(0), iv.getInt(1)) else emptyList()
            )
        }

        // max_speed details: [[from, to, limit or null], ...]
        val speeds = mutableListOf<SpeedSpan>()
        val details = path.optJSONObject("details")?.optJSONArray("max_speed")
        if (details != null) for (i in 0 until details.length()) {
            val a = details.optJSONArray(i) ?: continue
            // Spans with fewer than three entries or a null limit are skipped, so stretches
            // without a known limit have no SpeedSpan.
            if (a.length() < 3 || a.isNull(2)) continue
            speeds += SpeedSpan(a.getInt(0), a.getInt(1), a.getDouble(2))
        }

        // A missing distance or time becomes 0 rather than failing the route.
        return RouteResult(
            distanceMeters = path.optDouble("distance", 0.0),
            timeMillis = path.optLong("time", 0L),
            points = pts,
            steps = steps,
            speedLimits = speeds
        )
    }

    /** GET the site root once so the server sets the csrftoken cookie, and return it. */
    private fun ensureCsrf(): String? {
        val host = BASE.toHttpUrl().host
        // A known token is returned without any request.
        cookie(host, "csrftoken")?.let { return it }
        // Errors are ignored; if the cookie still isn't set, callers send their POST without the
        // X-CSRFToken header.
        runCatching {
            client.newCall(Request.Builder().url("$BASE/").build()).execute().close()
        }
        return cookie(host, "csrftoken")
    }

    /** Nearby POIs. Empty on any failure. */
    fun pois(
        lat: Double,
        lon: Double,
        kinds: List<String> = emptyList(),
        radiusMi: Double = 60.0,
        limit: Int = 50
    ): List<Poi> {
        // Any failure, including bad JSON, becomes an empty list; because runCatching is inline,
        // the return below leaves pois directly.
        return runCatching {
            val b = "$BASE/maps/api/pois".toHttpUrl().newBuilder()
                .addQueryParameter("lat", lat.toString())
                .addQueryParameter("lon", lon.toString())
                .addQueryParameter("radius", radiusMi.toString())
                .addQueryParameter("limit", limit.toString())
            // All kinds go in a single comma-joined "kind" parameter, for example "fuel,parking";
            // none at all means no filter is sent.
            if (kinds.isNotEmpty()) b.addQueryParameter("kind", kinds.joinToString(","))
            val resp = client.newCall(Request.Builder().url(b.build()).build()).execute()
            val text = resp.body?.string() ?: "{}"
            resp.close()
            val obj = JSONObject(text)
            val arr = obj.optJSONArray("pois") ?: return emptyList()
            (0 until arr.length()).map { i ->
                val p = arr.getJSONObject(i)
                // Missing lat or lon become NaN, because optDouble without a default returns NaN.
                Poi(
                    name = p.optString("name"),
                    kind = p.optString("kind"),
                    brand = p.optString("brand"),
                    lat = p.optDouble("lat"),
                    lon = p.optDouble("lon"),
                    distanceMi = p.optDouble("distance_mi", 0.0)
                )
            }
        }.getOrDefault(emptyList())
    }

    /** Save an ELD duty-status event to backend. Null on failure. */
    fun saveDuty(
        status: Int,
        atMillis: Long,
        lat: Double? = null,
        lon: Double? = null,
        special: Int = 0,
        annotation: String? = null
    ): DutyPostResult? {
        // A failure while building or sending the request returns null before any parsing.
        val resp = runCatching {
            val csrf = ensureCsrf()
            val body = JSONObject()
                .put("status", status)
                .put("at_millis", atMillis)
                .put("special", special)
                .apply {
                    if (lat != null) put("lat", lat)
                    if (lon != null) put("lon", lon)
                    // A null or blank annotation is left out of the body.
                    if (!annotation.isNullOrBlank()) put("annotation", annotation)
                }
            val req = Request.Builder()
                .url("$BASE/eld/api/duty")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .header("Referer", "$BASE/").header("Origin", BASE)
                .apply { if (csrf != null) header("X-CSRFToken", csrf) }
                .build()
            client.newCall(req).execute()
        }.getOrNull() ?: return null

        return runCatching {
            // use closes the response even if parsing throws; a parse failure also gives null.
            resp.use { r ->
                val obj = JSONObject(r.body?.string() ?: "{}")
                DutyPostResult(
                    saved = obj.optBoolean("saved", r.isSuccessful),
                    sequenceId = obj.optInt("sequence_id", -1),
                    malfunction = obj.optBoolean("malfunction", false),
                    diagnostic = obj.optBoolean("diagnostic", false)
                )
            }
        }.getOrNull()
    }

    /**
     * Unknown codes map to 0, the same as "OFF"; for example "D" gives 2 and "X" gives 0.
     */
    private fun dutyOrdinal(code: String): Int = when (code) {
        "OFF" -> 0; "SB" -> 1; "D" -> 2; "ON" -> 3; else -> 0
    }

    /** Current duty log: server events mapped to status ordinals and at_millis; null when it can't be fetched. */
    fun listDuty(): DutyLog? {
        return runCatching {
            val resp = client.newCall(
                Request.Builder().url("$BASE/eld/api/duty").build()
            ).execute()
            val text = resp.body?.string() ?: "{}"
            resp.close()
            val obj = JSONObject(text)
            val arr = obj.optJSONArray("events")
            // With no events array the range is empty, so arr!! is never evaluated.
            val events = (0 until (arr?.length() ?: 0)).map { i ->
                val e = arr!!.getJSONObject(i)
                // A missing status counts as OFF and a missing at_millis becomes 0.
                dutyOrdinal(e.optString("status", "OFF")) to e.optLong("at_millis")
            }
            DutyLog(events, obj.optBoolean("malfunction", false), obj.optBoolean("diagnostic", false))
        }.getOrNull()
    }

    /** Reverse-geocode a coordinate to a human label. Empty string on any failure. */
    fun reverse(lat: Double, lon: Double): String {
        return runCatching {
            val url = "$BASE/maps/api/reverse".toHttpUrl().newBuilder()
                .addQueryParameter("lat", lat.toString())
                .addQueryParameter("lon", lon.toString())
                .build()
            val resp = client.newCall(Request.Builder().url(url).build()).execute()
            val text = resp.body?.string() ?: "{}"
            resp.close()
            val obj = JSONObject(text)
            // A missing label gives an empty string, the same as a failure.
            obj.optString("label")
        }.getOrDefault("")
    }

    /** Save a trip. Returns true on 2xx, false on any failure. */
    fun saveTrip(
        title: String,
        destination: String,
        distanceMiles: Double,
        durationSeconds: Long,
        avgSpeedMph: Int,
        maxSpeedMph: Int,
        overLimitCount: Int,
        plannedPolyline: String = "",
        actualPolyline: String = "",
        stateMiles: String = ""
    ): Boolean {
        // Works like saveDuty, but a failed request gives false instead of null.
        val r = runCatching {
            val csrf = ensureCsrf()
            val body = JSONObject()
                .put("title", title)
                .put("destination", destination)
                .put("distance_miles", distanceMiles)
                .put("duration_seconds", durationSeconds)
                .put("avg_speed_mph", avgSpeedMph)
                .put("max_speed_mph", maxSpeedMph)
                .put("over_limit_count", overLimitCount)
                .put("planned_polyline", plannedPolyline)
                .put("actual_polyline", actualPolyline)
                .put("state_miles", stateMiles)
                .toString()
            val req = Request.Builder()
                .url("$BASE/maps/api/trips")
                .post(body.toRequestBody("application/json".toMediaType()))
                .header("Referer", "$BASE/").header("Origin", BASE)
                .apply { if (csrf != null) header("X-CSRFToken", csrf) }
                .build()
            client.newCall(req).execute()
        }.getOrNull() ?: return false
        // isSuccessful covers HTTP 200 to 299; the body is never read, and use closes the
        // response.
        return runCatching { r.use { it.isSuccessful } }.getOrDefault(false)
    }

    /** Save a fuel-purchase receipt. Returns true on 2xx, false on any failure. */
    fun saveFuel(gallons: Double, priceTotal: Double, state: String, locationLabel: String): Boolean {
        // Uses the same CSRF and header pattern as saveTrip.
        val r = runCatching {
            val csrf = ensureCsrf()
            val body = JSONObject()
                .put("gallons", gallons)
                .put("price_total", priceTotal)
                .put("state", state)
                .put("location_label", locationLabel)
                .toString()
            val req = Request.Builder()
                .url("$BASE/maps/api/fuel")
                .post(body.toRequestBody("application/json".toMediaType()))
                .header("Referer", "$BASE/").header("Origin", BASE)
                .apply { if (csrf != null) header("X-CSRFToken", csrf) }
                .build()
            client.newCall(req).execute()
        }.getOrNull() ?: return false
        return runCatching { r.use { it.isSuccessful } }.getOrDefault(false)
    }

    /** Get a list of fuel receipts. Throws on failure. */
    fun listFuel(): List<FuelRecord> {
        // Nothing is caught, so network and JSON errors reach the caller, as the doc comment says.
        val resp = client.newCall(Request.Builder().url("$BASE/maps/api/fuel").build()).execute()
        val text = resp.body?.string() ?: "{}"
        resp.close()
        val obj = JSONObject(text)
        // A response without "entries" gives an empty list, the same as having no receipts.
        val arr = obj.optJSONArray("entries") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val e = arr.getJSONObject(i)
            FuelRecord(
                created = e.optString("created"),
                gallons = e.optDouble("gallons", 0.0),
                priceTotal = e.optDouble("price_total", 0.0),
                pricePerGallon = e.optDouble("price_per_gallon", 0.0),
                state = e.optString("state"),
                locationLabel = e.optString("location_label")
            )
        }
    }

    /** Get list of saved trips. Throws on failure. */
    fun listTrips(): List<TripRecord> {
        // Parses like listFuel, but reads the "trips" array.
        val resp = client.newCall(Request.Builder().url("$BASE/maps/api/trips").build()).execute()
        val text = resp.body?.string() ?: "{}"
        resp.close()
        val obj = JSONObject(text)
        // A missing "trips" array gives an empty list; missing numbers default to 0 and missing
        // strings to empty.
        val arr = obj.optJSONArray("trips") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val t = arr.getJSONObject(i)
            TripRecord(
                created = t.optString("created"),
                title = t.optString("title"),
                destination = t.optString("destination"),
                distanceMiles = t.optDouble("distance_miles", 0.0),
                durationSeconds = t.optLong("duration_seconds", 0),
                avgSpeedMph = t.optInt("avg_speed_mph", 0),
                maxSpeedMph = t.optInt("max_speed_mph", 0),
                overLimitCount = t.optInt("over_limit_count", 0),
                plannedPolyline = t.optString("planned_polyline"),
                actualPolyline = t.optString("actual_polyline"),
                stateMiles = t.optString("state_miles")
            )
        }
    }
}
