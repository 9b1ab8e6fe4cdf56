package com.news.flix.scenes.vod_list

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.widget.FrameLayout

class CategoriesBackgroundView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs, 0) {

    /**
     * DST_IN keeps already drawn pixels only where this paint has alpha, so the paint's alpha or
     * shader decides what shows.
     */
    @JvmField
    val maskPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }

    init {
        // Hardware layer so the DST_IN mask composes against this view's own content
        setLayerType(LAYER_TYPE_HARDWARE, null)

        // Redraw after any layout change so the mask rectangle tracks the new bounds.
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            invalidate()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // Apply the DST_IN mask over the view's bounds
        canvas.drawRect(0f, 0f, right.toFloat(), bottom.toFloat(), maskPaint)
    }
}
