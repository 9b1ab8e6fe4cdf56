/*
 * Holds the installed version code and the server's base URL, and fetches server files relative to
 * that base.
 */
package common

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.news.flix.R
import java.net.URL

class AppConfig(context: Context) {
    val versionCode = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    // The provider and update server, from the setting R.string.server_url
    var serverUrl: String = context.getString(R.string.server_url)

    /**
     * Resolves path relative to the base: with a base ending in /api/, update.json lands under
     * /api/; without the trailing slash, api itself is replaced.
     */
    fun url(path: String) = URL(URL(serverUrl), path)

    // The bytes at path on the server, or null when it can't be reached or has none
    fun fetch(path: String): ByteArray? = runCatching { url(path).readBytes() }.getOrNull()
}
