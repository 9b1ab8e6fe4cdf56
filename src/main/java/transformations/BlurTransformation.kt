/*
 * Blurs images for Glide. Each bitmap is first shrunk by the sampling factor and then blurred at
 * that smaller size.
 */
package transformations

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import jp.wasabeef.glide.transformations.internal.FastBlur
import java.security.MessageDigest

// Scales the image down by sampling, then blurs it by radius.
data class BlurTransformation(val radius: Int, val sampling: Int) : BitmapTransformation() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // Integer division: a 1000×600 image with sampling 4 gives 250×150. coerceAtLeast keeps
        // tiny images at 1×1 or more. sampling must be positive.
        val width = (toTransform.width / sampling).coerceAtLeast(1)
        val height = (toTransform.height / sampling).coerceAtLeast(1)
        // The result keeps the reduced size; outWidth and outHeight are not used.
        return FastBlur.blur(Bitmap.createScaledBitmap(toTransform, width, height, true), radius, true)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The data class's toString contains radius and sampling, so each setting gets its own
        // disk cache entry.
        messageDigest.update(toString().toByteArray())
    }
}
