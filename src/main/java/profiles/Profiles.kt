/*
 * Loads the provider's profiles from the server and keeps the one in use in a top-level variable
 * that only setCurrentProfile writes.
 */
package profiles

import common.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class Profile(val uuid: String, val name: String)

class ProfileResolver(private val config: AppConfig) {
    // The provider's profiles; none when it can't be reached or answers nonsense
    suspend fun getProfiles(): List<Profile> = withContext(Dispatchers.IO) {
        // Runs on IO because fetch blocks. A missing file, bad JSON or any entry without uuid or
        // name gives an empty list for the whole call, not a partial one.
        runCatching {
            val profiles = JSONArray(String(config.fetch("profiles.json")!!))
            List(profiles.length()) { profiles.getJSONObject(it).run { Profile(getString("uuid"), getString("name")) } }
        }.getOrDefault(emptyList())
    }
}

/**
 * Null until a profile is set, and set back to null by setCurrentProfile(null).
 */
var currentProfile: Profile? = null
    private set

fun setCurrentProfile(profile: Profile?) {
    currentProfile = profile
}
