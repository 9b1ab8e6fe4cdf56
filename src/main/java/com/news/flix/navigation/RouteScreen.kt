/*
 * Shows, for every route without a screen of its own, a text view with the current destination's
 * route pattern and its arguments. Because it is a DialogFragment, the same class can serve dialog
 * routes too.
 */
package com.news.flix.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController

// The one plain screen of every route whose own screen the app lacks: shows the route and its arguments.
class RouteScreen : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(inflater.context).apply {
            // Keeps argument keys that don't contain nav: and puts each on its own line. With no
            // arguments at all the result is null, and orEmpty shows nothing for it.
            val args = arguments?.run { keySet().filter { "nav:" !in it }.joinToString("") { "\n$it = ${get(it)}" } }
            // For example, epg/{channelId} with channelId 4 shows the pattern followed by a line
            // reading channelId = 4.
            text = "${findNavController().currentDestination?.route}${args.orEmpty()}"
            textSize = 24f
            setPadding(48, 48, 48, 48)
        }
}
