/*
 * Gets the device's coordinates and turns coordinates into a short place name. fetchLocation runs
 * on the main thread and moves through a chain of stages: permission and service checks, the
 * freshest cached fix, a live multi-provider request that also polls the cache, a second cache
 * pass, and then a short single-request attempt. Whenever a stage cannot give a fix, or anything
 * throws, it returns a fixed default pair. The two private request helpers wrap LocationManager
 * listener callbacks in suspendCancellableCoroutine, and each uses a once-only finish that clears
 * handler callbacks and listeners before resuming. getAddressFromLocation tries the platform
 * Geocoder first, then an HTTP reverse-geocode call through httpGet, and returns an empty string
 * if both yield nothing.
 */
package com.example.chatapp.utils

import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 位置工具类
 */
object LocationUtils {

    /**
     * Fallback (latitude, longitude) that fetchLocation returns whenever no usable fix is
     * obtained; callers receive it exactly like a real fix.
     */
    private val defaultLocation = Pair(39.9042, 116.4074)

    /**
     * Runs on Dispatchers.Main because the listeners are registered on the main Looper and
     * startActivity and Toast are called from here. Either fine or coarse permission is enough to
     * go on; fine permission only raises the criteria accuracy.
     */
    suspend fun fetchLocation(context: Context): Pair<Double, Double> = withContext(Dispatchers.Main) {
        try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            val hasFine = ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val hasCoarse = ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

            if (!hasFine && !hasCoarse) return@withContext defaultLocation

            // When location services are off, it opens the system settings screen and shows a
            // toast, then returns the default at once without waiting for the user. NEW_TASK is
            // set because the context may not be an Activity, and any failure to launch is
            // swallowed.
            if (!lm.isLocationEnabled) {
                try {
                    val intent = android.content.Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    Toast.makeText(context, "请开启系统定位服务", Toast.LENGTH_LONG).show()
                } catch (_: Exception) {}
                return@withContext defaultLocation
            }

            // getProviders(true) lists only enabled providers; if it throws, the empty list skips
            // straight to the criteria stage.
            val providers = try { lm.getProviders(true) } catch (_: Exception) { emptyList() }

            // Pick the most recent last-known fix across all enabled providers
            var latest: Location? = null
            for (provider in providers) {
                try {
                    val loc = lm.getLastKnownLocation(provider)
                    // A fix at exactly (0.0, 0.0) counts as empty. The newest by Location.time
                    // wins: a gps fix at time 1000 and a network fix at 1500 give the network one.
                    if (loc != null && !(loc.latitude == 0.0 && loc.longitude == 0.0)) {
                        if (latest == null || loc.time > latest.time) latest = loc
                    }
                } catch (_: Exception) {}
            }
            if (latest != null) return@withContext Pair(latest.latitude, latest.longitude)

            // Asks for the best enabled provider, with accuracy matching the permission held, low
            // power preferred and no altitude, bearing or speed needed.
            val criteria = Criteria().apply {
                accuracy = if (hasFine) Criteria.ACCURACY_FINE else Criteria.ACCURACY_COARSE
                isAltitudeRequired = false
                isBearingRequired = false
                isSpeedRequired = false
                powerRequirement = Criteria.POWER_LOW
                isCostAllowed = true
            }

            val bestProvider = try {
                lm.getBestProvider(criteria, true)
            } catch (_: Exception) { null }

            // A set, so a best provider that is also gps or network is not added twice; iteration
            // later follows insertion order. Each isProviderEnabled check is guarded on its own,
            // so one failure does not drop the others.
            val providersToUse = mutableSetOf<String>()
            if (bestProvider != null && !bestProvider.isNullOrBlank()) providersToUse.add(bestProvider)
            try { if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) providersToUse.add(LocationManager.GPS_PROVIDER) } catch (_: Exception) {}
            try { if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) providersToUse.add(LocationManager.NETWORK_PROVIDER) } catch (_: Exception) {}
            try { if (lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) providersToUse.add(LocationManager.PASSIVE_PROVIDER) } catch (_: Exception) {}

            if (providersToUse.isEmpty()) return@withContext defaultLocation

            @Suppress("NAME_SHADOWING")
            val providers2 = providersToUse.toList()

            // Poller passed to the live request. It returns the first cached fix in set order that
            // is not (0,0) and whose latitude lies outside ±0.001, so a fix at latitude 0.0005 is
            // skipped here.
            val lastCheck: () -> Location? = lastCheck@{
                for (p in providersToUse) {
                    try {
                        val loc = lm.getLastKnownLocation(p)
                        if (loc != null && !(loc.latitude == 0.0 && loc.longitude == 0.0) && (loc.latitude > 0.001 || loc.latitude < -0.001)) return@lastCheck loc
                    } catch (_: Exception) {}
                }
                null
            }

            // Waits up to 10 s for a live fix, with the poller run each second and once more at
            // the timeout.
            val requestLoc = requestMultiProviderUpdate(lm, providers2, timeoutMs = 10000, intermediateChecker = lastCheck)
            if (requestLoc != null) return@withContext Pair(requestLoc.latitude, requestLoc.longitude)

            // After the live request yields null, accepts any cached fix other than exact (0,0), a
            // looser test than lastCheck.
            for (p in providersToUse) {
                try {
                    val loc = lm.getLastKnownLocation(p)
                    if (loc != null && !(loc.latitude == 0.0 && loc.longitude == 0.0)) return@withContext Pair(loc.latitude, loc.longitude)
                } catch (_: Exception) {}
            }

            @Suppress("NAME_SHADOWING")
            val providersFinal = providersToUse.toList()
            // Last attempt: 5 s of updates at a 500 ms interval, with a cache fallback at the
            // timeout.
            val single = tryRequestSingleUpdate(lm, providersFinal, timeoutMs = 5000)
            if (single != null) return@withContext Pair(single.latitude, single.longitude)

        } catch (e: Exception) {
            // Any exception escaping the stages above, such as a failed cast of the system
            // service, ends with the default.
            return@withContext defaultLocation
        }
        return@withContext defaultLocation
    }

    /**
     * Registers one listener per provider on the main Looper, with zero minimum time and distance.
     * It resumes with the first acceptable fix, a poller result, or null at the timeout.
     */
    private suspend fun requestMultiProviderUpdate(
        lm: LocationManager,
        providers: List<String>,
        timeoutMs: Long,
        intermediateChecker: (() -> Location?)? = null
    ): Location? = suspendCancellableCoroutine { cont ->
        val mainHandler = Handler(Looper.getMainLooper())
        val listeners = HashMap<String, LocationListener>()
        // finished makes finish idempotent: whichever of listener, poller, timeout or cancellation
        // calls it first wins, and later calls return early, so cont.resume runs once.
        var finished = false

        fun finish(loc: Location?) {
            if (finished) return
            finished = true
            // Passing null clears every runnable posted on this handler, both the timeout and the
            // repeating poller.
            mainHandler.removeCallbacksAndMessages(null)
            listeners.forEach { (_, l) -> try { lm.removeUpdates(l) } catch (_: Exception) {} }
            cont.resume(loc)
        }

        try {
            for (provider in providers) {
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        if (location.latitude == 0.0 && location.longitude == 0.0) return
                        // Besides exact zero, rejects fixes within 0.0001 degrees of (0,0) on both
                        // axes, e.g. (0.00005, -0.00002).
                        if (kotlin.math.abs(location.latitude) < 0.0001 && kotlin.math.abs(location.longitude) < 0.0001) return
                        finish(location)
                    }
                    @Suppress("DEPRECATION") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                    override fun onProviderEnabled(provider: String) {}
                    override fun onProviderDisabled(provider: String) {}
                }
                // Stored before the request, so finish removes it even if registration threw. A
                // failure for one provider is ignored and the rest still register.
                listeners[provider] = listener
                try {
                    lm.requestLocationUpdates(provider, 0, 0f, listener, Looper.getMainLooper())
                } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            finish(null)
            return@suspendCancellableCoroutine
        }

        // Timeout: runs the poller one last time and finishes with its result, which may be null.
        mainHandler.postDelayed({ if (!finished) { val fb = intermediateChecker?.invoke(); finish(fb) } }, timeoutMs)
        if (intermediateChecker != null) {
            val checkInterval = 1000L
            // Reposts itself every second until the cache yields a fix or finished is set; with a
            // 10000 ms timeout it runs up to about ten times.
            mainHandler.postDelayed(object : Runnable {
                override fun run() {
                    if (finished) return
                    val loc = intermediateChecker()
                    if (loc != null) { finish(loc) } else { mainHandler.postDelayed(this, checkInterval) }
                }
            }, checkInterval)
        }
        // When the caller is cancelled, listeners and callbacks are removed; a resume on an
        // already cancelled continuation is ignored by kotlinx.coroutines.
        cont.invokeOnCancellation { finish(null) }
    }

    /**
     * Same once-only structure as requestMultiProviderUpdate, but it asks for updates every 500
     * ms, rejects only exact (0,0) and has no poller.
     */
    private suspend fun tryRequestSingleUpdate(
        lm: LocationManager,
        providers: List<String>,
        timeoutMs: Long
    ): Location? = suspendCancellableCoroutine { cont ->
        val mainHandler = Handler(Looper.getMainLooper())
        val listeners = HashMap<String, LocationListener>()
        var finished = false

        fun finish(loc: Location?) {
            if (finished) return
            finished = true
            mainHandler.removeCallbacksAndMessages(null)
            listeners.forEach { (_, l) -> try { lm.removeUpdates(l) } catch (_: Exception) {} }
            cont.resume(loc)
        }

        try {
            for (provider in providers) {
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        if (location.latitude == 0.0 && location.longitude == 0.0) return
                        finish(location)
                    }
                    @Suppress("DEPRECATION") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                    override fun onProviderEnabled(provider: String) {}
                    override fun onProviderDisabled(provider: String) {}
                }
                listeners[provider] = listener
                try { lm.requestLocationUpdates(provider, 500, 0f, listener, Looper.getMainLooper()) } catch (_: Exception) {}
            }
        } catch (e: Exception) { finish(null); return@suspendCancellableCoroutine }

        mainHandler.postDelayed({
            if (!finished) {
                for (p in providers) {
                    try {
                        val loc = lm.getLastKnownLocation(p)
                        // This fallback needs both coordinates nonzero, so a cached fix with
                        // latitude exactly 0.0 is rejected here though accepted in fetchLocation.
                        if (loc != null && loc.latitude != 0.0 && loc.longitude != 0.0) { finish(loc); return@postDelayed }
                    } catch (_: Exception) {}
                }
                finish(null)
            }
        }, timeoutMs)
        cont.invokeOnCancellation { finish(null) }
    }

    /**
     * Runs on Dispatchers.IO because the pre-33 Geocoder call and httpGet block. Coordinates
     * within 0.0001 of (0,0) return "" without any lookup.
     */
    suspend fun getAddressFromLocation(context: Context, lat: Double, lng: Double): String = withContext(Dispatchers.IO) {
        if (kotlin.math.abs(lat) < 0.0001 && kotlin.math.abs(lng) < 0.0001) return@withContext ""
        try {
            val geocoder = Geocoder(context, Locale.getDefault())
            // Below API 33 the blocking getFromLocation is used. From 33 on, the listener overload
            // is wrapped in a coroutine, so both branches produce a list, with errors mapped to
            // empty.
            val addresses = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                try { geocoder.getFromLocation(lat, lng, 1) ?: emptyList() }
                catch (_: Exception) { emptyList() }
            } else {
                suspendCancellableCoroutine<List<Address>> { continuation ->
                    try {
                        val listener = object : Geocoder.GeocodeListener {
                            override fun onGeocode(addresses: List<Address>) { continuation.resume(if (addresses.isEmpty()) emptyList() else addresses) }
                            override fun onError(errorMessage: String?) { continuation.resume(emptyList()) }
                        }
                        geocoder.getFromLocation(lat, lng, 1, listener)
                    } catch (_: Exception) { continuation.resume(emptyList()) }
                }
            }
            if (addresses.isNotEmpty()) return@withContext buildAddress(addresses[0])
        } catch (_: Exception) {}

        // Online fallback through the BigDataCloud client reverse-geocode endpoint, asking for
        // Chinese names. Any network or JSON failure is logged and the method returns "".
        try {
            val url = "https://api.bigdatacloud.net/data/reverse-geocode-client?latitude=$lat&longitude=$lng&localityLanguage=zh"
            val resp = httpGet(url)
            if (resp.isNotEmpty()) {
                val json = JSONObject(resp)
                val country = json.optString("countryName", "")
                val province = json.optString("principalSubdivision", "")
                val city = json.optString("city", "")
                val locality = json.optString("locality", "")
                val sb = StringBuilder()
                if (province.isNotEmpty()) sb.append(province)
                // Parts are joined with single spaces, skipping empty ones and repeats: province
                // "A", city "A", locality "B" gives "A B".
                if (city.isNotEmpty() && city != province) { if (sb.isNotEmpty()) sb.append(" "); sb.append(city) }
                if (locality.isNotEmpty() && locality != city && locality != province) { if (sb.isNotEmpty()) sb.append(" "); sb.append(locality) }
                if (sb.isNotEmpty()) return@withContext sb.toString()
            }
        } catch (e: Exception) {
            android.util.Log.e("LocationUtils", "BigDataCloud API failed: ${e.message}")
        }
        return@withContext ""
    }

    /**
     * Returns the whole body with line breaks dropped, or "" on any error, including an HTTP error
     * status, for which inputStream throws.
     */
    private fun httpGet(urlStr: String): String {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.instanceFollowRedirects = true
            val reader = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8"))
            val sb = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) { sb.append(line); }
            reader.close()
            return sb.toString()
        } catch (e: Exception) {
            android.util.Log.e("LocationUtils", "httpGet failed: ${e.message}")
        } finally {
            // Runs on both the success and the error path, so the connection is released either
            // way.
            try { conn?.disconnect() } catch (_: Exception) {}
        }
        return ""
    }

    /**
     * Locality comes from subLocality and is appended even if it equals city or province. For
     * example, adminArea "X" with locality null and subLocality "Y" gives "X Y".
     */
    private fun buildAddress(address: Address): String {
        val province = address.adminArea ?: ""
        val city = address.locality ?: ""
        val locality = address.subLocality ?: ""
        val sb = StringBuilder()
        if (province.isNotEmpty()) sb.append(province)
        if (city.isNotEmpty() && city != province) { if (sb.isNotEmpty()) sb.append(" "); sb.append(city) }
        if (locality.isNotEmpty()) { if (sb.isNotEmpty()) sb.append(" "); sb.append(locality) }
        return sb.toString()
    }
}
