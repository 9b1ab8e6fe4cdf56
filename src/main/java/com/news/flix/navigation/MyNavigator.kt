/*
 * Declares the annotation that ties a route class to its path, its screen and its dialog flag, and
 * holds the VOD details path that two classes share.
 */
package com.news.flix.navigation

import androidx.fragment.app.Fragment
import entities.Category
import vod.details.host.VodDetailsHostFragment
import kotlin.reflect.KClass

object MyNavigator {
    /**
     * VodDetailsFragment looks up the back stack entry by this exact string, so it must stay equal
     * to the path on Route.VodDetails.
     */
    const val VOD_DETAILS = "vod_details/{vodId}/{type}"

    // A destination: its route path with {arguments}, its screen, and whether it shows as a dialog
    @Target(AnnotationTarget.CLASS)
    annotation class MyNavPath(
        val path: String,
        val fragment: KClass<out Fragment> = RouteScreen::class,
        val dialog: Boolean = false,
    )

    /**
     * Carries the same path and screen as Route.VodDetails.
     */
    @MyNavPath(VOD_DETAILS, VodDetailsHostFragment::class)
    data class VodDetailsRequest(val vodId: Long, val type: Category.Type)
}
