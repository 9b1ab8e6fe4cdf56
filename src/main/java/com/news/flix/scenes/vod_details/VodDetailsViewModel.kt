/*
 * Holds the details of the title on the VOD details screen, along with a history of earlier
 * titles. load decides whether to switch to a new title. It then fetches that title's JSON on the
 * IO dispatcher and publishes the title and poster URL through details, from which posterUrl is
 * derived. Each call to load cancels the previous fetch job before it starts a new one.
 */
package com.news.flix.scenes.vod_details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import common.AppConfig
import dependencies.injection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.kodein.di.instance
import vod.VodLoadRequest

class VodDetailsViewModel : ViewModel() {
    class Details(val request: VodLoadRequest, val title: String?, val posterUrl: String?)

    private val config by injection.di.instance<AppConfig>()
    /**
     * The request last asked for. It can be ahead of details until its fetch has ended.
     */
    private var current: VodLoadRequest? = null
    private val history = ArrayList<VodLoadRequest>()

    val details = MutableStateFlow<Details?>(null)
    val posterUrl = details.map { it?.posterUrl }
    val historySize = MutableStateFlow(0)
    val overlayVisible = MutableStateFlow(false)
    var pendingJob: Job? = null

    // A different title goes to the front, keeping the current one in the history unless it
    // replaces it; the same title again loads only when its last load didn't finish.
    fun load(request: VodLoadRequest, replaceCurrent: Boolean) {
        val previous = current
        // Trace with current A: load(B, false) pushes A, so historySize is 1. load(B, false) again
        // returns early only if details already hold B. load(C, true) replaces B without pushing
        // it.
        if (previous != request) {
            if (previous != null && !replaceCurrent) history += previous
            current = request
            historySize.value = history.size
        } else if (details.value?.request == request) {
            return
        }
        pendingJob?.cancel()
        pendingJob = viewModelScope.launch(Dispatchers.IO) {
            // The path uses the enum name, for example vod/Movies/1.json. No response (fetch gives
            // null, so !! throws) or unparsable JSON leaves json a failure.
            val json = runCatching { JSONObject(String(config.fetch("vod/${request.type}/${request.vodId}.json")!!)) }
            val poster = json.map { config.url(it.getString("poster")).toString() }
            // On a failure, map skips both lookups, so details still get a value, with a null
            // title and a null poster. Collectors can therefore tell a finished load from a
            // pending one.
            details.value = Details(request, json.map { it.getString("title") }.getOrNull(), poster.getOrNull())
        }
    }
}
