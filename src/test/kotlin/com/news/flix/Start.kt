/*
 * Runs the app once with no screen and saves a picture of what it shows. It launches
 * LegacyActivity with the launcher intent. Then it opens the deep link from the link system
 * property, if any, and after that the route string from the route property. Finally it prints the
 * final route and its arguments, and draws the top dialog, or else the activity's window, into
 * target/start.png.
 */
package com.news.flix

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.navigation.findNavController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

// The README's start command, not a test.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(LegacyActivity::class.java, launcher).setup()
        val navController = controller.get().findNavController(R.id.nav_host)
        settle()
        // The link comes before the route, so when both are given, the route ends up on top.
        System.getProperty("link")?.let { controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        System.getProperty("route")?.let { navController.navigate(it) }
        settle()
        val entry = navController.currentBackStackEntry!!
        println("Route: ${entry.destination.route} ${entry.arguments}")
        // A dialog that is still showing has its own window, so it is drawn in place of the
        // activity.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val view = (dialog?.window ?: controller.get().window).decorView
        // createBitmap throws if the view was never laid out to a non-zero size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect. The target directory must already
        // exist.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
