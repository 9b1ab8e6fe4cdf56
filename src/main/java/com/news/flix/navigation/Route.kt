/*
 * Lists every destination the app can open as a sealed set of classes, each annotated with its
 * path. NavController.navigate(Route) fills each {name} placeholder from the property of that
 * name, so every placeholder must match a property name exactly. Objects carry paths with no
 * placeholders. Routes that name no fragment fall back to RouteScreen.
 */
package com.news.flix.navigation

import com.news.flix.navigation.MyNavigator.MyNavPath
import model.Media
import vod.details.host.VodDetailsHostFragment

sealed class Route {
    @MyNavPath("home") data object Home : Route()
    @MyNavPath("add_profile") data object AddProfile : Route()
    /**
     * dialog = true asks for a dialog destination; the Notice test checks that its dialog shows.
     */
    @MyNavPath("channel_options/{channelId}", dialog = true)
    data class ChannelOptions(val channelId: Long) : Route()
    @MyNavPath("home_filter") data object HomeFilter : Route()
    @MyNavPath("search") data object Search : Route()
    @MyNavPath("favorites") data object Favorites : Route()
    @MyNavPath("catchup") data object Catchup : Route()
    @MyNavPath("movies") data object Movies : Route()
    @MyNavPath("tv_shows") data object TvShows : Route()
    @MyNavPath("downloads") data object Downloads : Route()
    @MyNavPath("settings") data object Settings : Route()
    @MyNavPath("auto_download") data object AutoDownload : Route()
    @MyNavPath("login") data object Login : Route()
    @MyNavPath("notice/{title}", dialog = true) data class Notice(val title: String) : Route()
    @MyNavPath("channel_list/{channelId}/{groupId}")
    data class ChannelList(val channelId: Long, val groupId: Long) : Route()
    /**
     * Query arguments. LiveTv() fills them all from its defaults, giving
     * live_tv?resumeLatestChannel=false&channelId=-1&categoryId=-1&profileId=-1.
     */
    @MyNavPath(
        "live_tv?resumeLatestChannel={resumeLatestChannel}&channelId={channelId}&categoryId={categoryId}&profileId={profileId}",
    )
    data class LiveTv(val resumeLatestChannel: Boolean = false, val channelId: Long = -1, val categoryId: Long = -1, val profileId: Long = -1) : Route()
    /**
     * An enum is written by its name, so FullscreenPlayer(Movies, 5, true) gives
     * fullscreen_player/Movies/5/true.
     */
    @MyNavPath("fullscreen_player/{type}/{vodId}/{withPlayback}")
    data class FullscreenPlayer(val type: Media.Type, val vodId: Long, val withPlayback: Boolean) : Route()
    @MyNavPath("actor/{actorId}") data class Actor(val actorId: Long) : Route()
    /**
     * A null profileUUID is written as the text null, because the extension calls toString on
     * every value.
     */
    @MyNavPath("profile_editor/{type}/{dialog}?profileUUID={profileUUID}")
    data class ProfileEditor(val type: String, val profileUUID: String?, val dialog: Boolean) : Route()
    @MyNavPath("epg/{channelId}") data class Epg(val channelId: Long) : Route()
    @MyNavPath("group/{groupId}/{type}") data class Group(val groupId: Long, val type: String) : Route()
    @MyNavPath("channel_info/{channelId}") data class ChannelInfo(val channelId: Long) : Route()
    /**
     * Uses the VOD_DETAILS constant so that VodDetailsFragment's back stack lookup by that string
     * finds this destination.
     */
    @MyNavPath(MyNavigator.VOD_DETAILS, VodDetailsHostFragment::class)
    data class VodDetails(val vodId: Long, val type: Media.Type) : Route()
    @MyNavPath("episode/{episodeId}") data class Episode(val episodeId: Long) : Route()
    @MyNavPath("seasons/{vodId}/{type}") data class Seasons(val vodId: Long, val type: Media.Type) : Route()
    @MyNavPath("channel_settings/{channelId}")
    data class ChannelSettings(val channelId: Long) : Route()
    @MyNavPath("edit_group/{groupId}") data class EditGroup(val groupId: Long) : Route()
}
