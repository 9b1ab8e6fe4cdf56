/*
 * Holds the views of the VOD details host layout so callers can reach them without further
 * lookups. inflate builds the view tree and wraps it, and the constructor looks each view up once.
 * An id that is absent from the layout fails at construction, because a null from findViewById
 * can't be assigned to these non-null fields.
 */
package com.news.flix.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewbinding.ViewBinding
import com.news.flix.R

// Written by hand for layout/fragment_vod_details_host, as view binding would generate it
class FragmentVodDetailsHostBinding(private val rootView: View) : ViewBinding {
    val blurredBg: FrameLayout = rootView.findViewById(R.id.blurredBg)
    val posterView: ImageView = rootView.findViewById(R.id.posterView)
    val posterBlur: ImageView = rootView.findViewById(R.id.posterBlur)

    override fun getRoot() = rootView

    companion object {
        /**
         * attachToParent is normally false: the fragment manager adds the root to the container
         * itself.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentVodDetailsHostBinding(inflater.inflate(R.layout.fragment_vod_details_host, parent, attachToParent))
    }
}
