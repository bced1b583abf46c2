/*
 * Checks at most once a day whether a newer Android version is listed in a remote JSON catalogue.
 * checkIfNeeded gates on a timestamp in private shared preferences, fetches the catalogue on the
 * IO dispatcher, and passes the text to findUpdate. findUpdate picks this app's Android
 * distribution and compares versions with isNewerVersion. Any failure yields null.
 */
package com.norveren.mandaza

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

object UpdateChecker {
    private const val preferencesName = "mandaza_update_check"
    private const val lastCheckKey = "last_check_ms"
    private const val catalogUrl = "https://updates.example/downloads/catalog.json"
    const val downloadPage = "https://updates.example/downloads/apps/mandaza/"
    private const val checkIntervalMs = 24L * 60L * 60L * 1000L

    suspend fun checkIfNeeded(context: Context): AvailableUpdate? {
        val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A missing key reads as 0, so the first call always fetches.
        if (now - preferences.getLong(lastCheckKey, 0) < checkIntervalMs) return null
        return withContext(Dispatchers.IO) {
            runCatching {
                val connection = URL(catalogUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                connection.setRequestProperty("Accept", "application/json")
                try {
                    val json = connection.inputStream.bufferedReader().use { it.readText() }
                    // The timestamp is saved only after the body has been read, so a failed fetch
                    // is retried on the next call.
                    preferences.edit().putLong(lastCheckKey, now).apply()
                    findUpdate(json, installedVersion(context))
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
        }
    }

    internal fun findUpdate(catalog: String, installedVersion: String): AvailableUpdate? {
        val apps = JSONArray(catalog)
        val mandaza = (0 until apps.length())
            .map { apps.getJSONObject(it) }
            .firstOrNull { it.optString("slug") == "mandaza" } ?: return null
        // A missing distributions array throws, which the caller's runCatching turns into null.
        val distributions = mandaza.getJSONArray("distributions")
        val android = (0 until distributions.length())
            .map { distributions.getJSONObject(it) }
            .firstOrNull { it.optString("platform") == "Android" } ?: return null
        val available = android.optString("version")
        return available.takeIf { isNewerVersion(it, installedVersion) }
            ?.let { AvailableUpdate(it, downloadPage) }
    }

    internal fun isNewerVersion(available: String, installed: String): Boolean {
        // Text after '-' is dropped and non-numeric segments count as 0, so "1.10.0-beta" gives
        // [1, 10, 0].
        fun parts(value: String) = value.substringBefore('-').split('.')
            .map { it.toIntOrNull() ?: 0 }
        val lhs = parts(available)
        val rhs = parts(installed)
        // The shorter list is padded with zeros, so "1.2" against "1.2.0" is not newer, while
        // "1.10" against "1.9" is, because 10 > 9.
        for (index in 0 until maxOf(lhs.size, rhs.size)) {
            val delta = lhs.getOrElse(index) { 0 }.compareTo(rhs.getOrElse(index) { 0 })
            if (delta != 0) return delta > 0
        }
        return false
    }

    private fun installedVersion(context: Context): String =
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
}
