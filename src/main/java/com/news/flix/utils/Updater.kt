/*
 * Checks the server for a newer app build and installs it. check reads update.json with a blocking
 * fetch, so it belongs off the main thread. It does no comparison with the installed version.
 * install downloads the named APK into the cache on IO, then hands it to the system installer
 * through a FileProvider content URI.
 */
package com.news.flix.utils

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import common.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

class Updater(private val config: AppConfig) {
    class Version(val versionCode: Long, val changelog: String?, val apk: String)

    // The server's newest version; null when it can't be reached or answers nonsense
    fun check(): Version? = runCatching {
        val json = JSONObject(String(config.fetch("update.json")!!))
        /**
         * versionCode and apk are required: a missing one throws, and runCatching turns that into
         * null. A missing or empty changelog becomes null. For example, {"versionCode": 3, "apk":
         * "update.apk"} gives Version(3, null, "update.apk").
         */
        Version(json.getLong("versionCode"), json.optString("changelog").ifEmpty { null }, json.getString("apk"))
    }.getOrNull()

    // Downloads the version's APK off the main thread and hands it to Android's package installer
    fun install(activity: ComponentActivity, version: Version) {
        // The job belongs to the activity's lifecycle, so an activity destroyed during the
        // download never starts the installer.
        activity.lifecycleScope.launch {
            val apk = withContext(Dispatchers.IO) {
                // Every download overwrites the same cache file. A failed download ends the job
                // quietly.
                config.fetch(version.apk)?.let { File(activity.cacheDir, "update.apk").apply { writeBytes(it) } }
            } ?: return@launch
            // getUriForFile throws unless a FileProvider with this authority exposes the cache
            // directory.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", apk)
            // The read grant lets the installer open the file through the content URI.
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }
    }
}
