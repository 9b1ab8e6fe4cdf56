/*
 * Drives the whole app under Robolectric against a local HTTP server. It checks navigation, deep
 * links, key handling, the session, logging, the display mode, updates and the VOD details
 * screens. The @Before hook points AppConfig at the server and serves an update.json without a
 * version, so no update dialog appears unless a test asks for one. Each test then builds
 * LegacyActivity with start(). settle polls because fetches run on real background threads while
 * Robolectric's main looper runs only when told.
 */
package com.news.flix

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import com.news.flix.navigation.MyNavigator
import com.news.flix.navigation.Route
import com.news.flix.scenes.vod_details.VodDetailsViewModel
import com.news.flix.scenes.vod_list.CategoriesBackgroundView
import com.sun.net.httpserver.HttpServer
import common.AppConfig
import common.SessionManager
import dependencies.injection
import model.Media
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import player.DisplayModeSwitcher
import profiles.currentProfile
import vod.VodLoadRequest
import vod.details.host.VodDetailsHostFragment
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

// Runs the main looper, letting background work finish, until done or two seconds have passed.
fun settle(done: () -> Boolean = { false }) {
    // done is checked after each idle round, so the default lambda runs all 40 rounds.
    repeat(40) {
        // Advances the looper's clock and runs the tasks that are due, such as results posted back
        // to Main.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        // The real sleep gives IO threads time to finish their fetches.
        Thread.sleep(50)
    }
}

/**
 * Records every key code it is handed. The key test adds it to the nav host's child fragments to
 * see which keys reach a screen.
 */
class KeyScreen : Fragment(), View.OnKeyListener {
    val keys = ArrayList<Int>()
    /**
     * Returns add's result, which is always true for an ArrayList, so every key is reported as
     * handled.
     */
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent) = keys.add(keyCode)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    // Serves the files that a test puts in, else the stand-in's
    private val files = HashMap<String, String>()
    /**
     * Port 0 lets the system choose a free port; tests read it back from server.address. JUnit
     * builds a new instance for each test, so each test gets its own server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            val path = it.requestURI.path.drop(1)
            // A test's files entry wins; otherwise a file under stubs/server, relative to the
            // working directory, is served. With neither, the answer is 404.
            val body = files[path]?.toByteArray() ?: File("stubs/server/$path").takeIf(File::isFile)?.readBytes()
            // A length of -1 tells HttpExchange there is no response body.
            it.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            it.responseBody.use { out -> body?.let(out::write) }
        }
        start()
    }

    @Before
    fun pointAtServerWithoutUpdate() {
        // NexTvApplication has already filled the container. AppConfig is a singleton, so the new
        // URL holds for the app as well.
        val config by injection.di.instance<AppConfig>()
        config.serverUrl = "http://127.0.0.1:${server.address.port}/"
        // {} has no versionCode, so check gives null and no dialog shows.
        files["update.json"] = "{}"
    }

    /**
     * setup runs create, start, postCreate, resume and visible; settle then lets the startup
     * fetches finish.
     */
    private fun start() = Robolectric.buildActivity(LegacyActivity::class.java).setup().also { settle() }
    private val LegacyActivity.nav get() = findNavController(R.id.nav_host)
    /**
     * The arguments of the top back stack entry; !! fails the test when there are none.
     */
    private val LegacyActivity.args get() = nav.currentBackStackEntry!!.arguments!!
    /**
     * The nav host's child fragment manager, where destination screens live.
     */
    private val LegacyActivity.screens get() = supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager
    /**
     * A null query gives an intent with no data.
     */
    private fun link(query: String?) = Intent(Intent.ACTION_VIEW, query?.let { Uri.parse("tvapp://watch?$it") })

    @Test
    fun startsOnHomeAndOpensEveryKindOfRoute() {
        val activity = start().get()
        assertEquals("home", activity.nav.currentDestination?.route)
        // 27 matches the number of Route classes.
        assertEquals(27, activity.nav.graph.count())
        // Navigates by a plain route string with no query, so channelId is expected to read its
        // default of -1.
        activity.nav.navigate("live_tv")
        assertEquals(-1L, activity.args.getLong("channelId"))
        // Goes through the extension, giving notice/Hello. settle lets the dialog show.
        activity.nav.navigate(Route.Notice("Hello"))
        settle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Hello", activity.args.getString("title"))
    }

    @Test
    fun routeAskedWhilePausedIsTakenOnResume() {
        // A route sent while paused must leave home showing. After resume it must be taken, which
        // the settle condition waits for through channelId 4.
        val controller = start().pause()
        (controller.get().application as NexTvApplication).routes.trySend(Route.Epg(4))
        settle()
        assertEquals("home", controller.get().nav.currentDestination?.route)
        controller.resume()
        settle { controller.get().args.getLong("channelId") == 4L }
        assertEquals(4L, controller.get().args.getLong("channelId"))
    }

    @Test
    fun deepLinkSwitchesProfileAndOpensPlayer() {
        val controller = start()
        // The profiles come from the served profiles.json. A movie link with a known uuid is
        // expected to switch to that profile and open the player for movie 5 with playback on.
        val movie = link("type=movie&movieId=5&profileUUID=a1b2c3d4-0000-4000-8000-000000000002")
        controller.newIntent(movie)
        settle { currentProfile != null }
        assertEquals("Ben", currentProfile!!.name)
        // Reads the current entry's type, vodId and withPlayback, in the order of
        // FullscreenPlayer's path.
        val player = { controller.get().args.run { listOf(get("type"), get("vodId"), get("withPlayback")) } }
        assertEquals(listOf(Media.Type.Movies, 5L, true), player())
        // Handling the link is expected to clear the intent's data.
        assertNull(movie.data)
        // An unknown uuid is expected to clear the profile but still open episode 7 as Series.
        controller.newIntent(link("type=series&episodeId=7&profileUUID=nobody"))
        settle { currentProfile == null }
        assertEquals(listOf(Media.Type.Series, 7L, true), player())
    }

    @Test
    fun deepLinksWithoutAPlayableTitleNavigateNowhere() {
        val controller = start()
        // Covers a missing id, a non-numeric id, an unknown type and no data at all. The query is
        // the assert message, so a failure names its case.
        for (query in listOf("type=movie", "type=movie&movieId=abc", "type=music&movieId=1", null)) {
            controller.newIntent(link(query))
            settle()
            assertEquals(query, "home", controller.get().nav.currentDestination?.route)
        }
    }

    @Test
    fun pendingKeySwallowsItsDownsAndOneUpThenScreenGetsKeys() {
        val controller = start()
        val activity = controller.get()
        val screen = KeyScreen().also { activity.screens.beginTransaction().add(it, null).commitNow() }
        val center = KeyEvent.KEYCODE_DPAD_CENTER
        // Builds a KeyEvent with the given action, code and repeat count, and dispatches it to the
        // activity.
        val press = { action: Int, code: Int, repeat: Int -> activity.dispatchKeyEvent(KeyEvent(0, 0, action, code, repeat)) }
        // While center is pending, its first and repeated downs are swallowed and it stays
        // pending. Its next up is swallowed too.
        activity.pendingKeyCode = center
        assertTrue(press(KeyEvent.ACTION_DOWN, center, 0) && press(KeyEvent.ACTION_DOWN, center, 1))
        assertEquals(center, activity.pendingKeyCode)
        assertTrue(press(KeyEvent.ACTION_UP, center, 0))
        // A second up is no longer swallowed and reaches the screen as its first recorded key.
        press(KeyEvent.ACTION_UP, center, 0)
        activity.pendingKeyCode = center
        // With center pending again, another key is not swallowed: DPAD_DOWN reaches the screen.
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0)
        assertEquals(listOf(center, KeyEvent.KEYCODE_DPAD_DOWN), screen.keys)
        activity.pendingKeyCode = center
        // Pausing is expected to drop the pending key code.
        controller.pause()
        assertNull(activity.pendingKeyCode)
    }

    @Test
    fun sessionRunsWhileResumed() {
        // The same singleton the activity uses; its flag must follow the activity's resume and
        // pause.
        val session by injection.di.instance<SessionManager>()
        val controller = start()
        assertTrue(session.active)
        controller.pause()
        assertFalse(session.active)
        controller.resume()
        assertTrue(session.active)
    }

    @Test
    fun memoryCallsAreLogged() {
        val activity = start().get()
        activity.onLowMemory()
        // The level is expected to appear in the logged text.
        activity.onTrimMemory(20)
        assertTrue(ShadowLog.getLogs().map { it.msg }.containsAll(listOf("onLowMemory", "TRIM MEMORY LEVEL 20")))
    }

    @Test
    fun firstDisplayModeIsKeptOnce() {
        // Reset, since this object's value can remain from an earlier test in the same process.
        DisplayModeSwitcher.initialModeId = null
        val activity = start().get()
        assertEquals(activity.windowManager.defaultDisplay.mode.modeId, DisplayModeSwitcher.initialModeId)
        // A start must leave an already-set value unchanged; the second assert checks that this
        // value survives.
        DisplayModeSwitcher.initialModeId = -5
        start()
        assertEquals(-5, DisplayModeSwitcher.initialModeId)
    }

    @Test
    fun newerVersionOffersUpdateAndOkInstallsIt() {
        // The text of the latest AlertDialog's message view.
        val message = { (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text }
        // Version 3 with no changelog: the dialog is expected to show the plain update_message
        // string.
        files["update.json"] = """{"versionCode": 3, "apk": "update.apk"}"""
        start()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_message), message())
        // Without the entry, update.json is served from stubs/server, and its changelog appears in
        // the second dialog.
        files.remove("update.json")
        val activity = start().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Changelog:\nFaster start and a new details screen.", message())
        // Back and OK must both leave the dialog open, and OK starts the installer; only Cancel
        // closes it, as the later asserts check.
        dialog.onBackPressed()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the installer intent, which starts only after the APK has been downloaded on
        // IO.
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val apk = shadowOf(activity).nextStartedActivity.data!!
        // The content URI must read back exactly the served APK bytes.
        assertArrayEquals(File("stubs/server/update.apk").readBytes(), activity.contentResolver.openInputStream(apk)!!.readBytes())
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle { !dialog.isShowing }
        assertFalse(dialog.isShowing)
    }

    @Test
    fun noUpdateDialogWithoutANewerVersion() {
        // Version 1 is expected to be no newer than the installed build. null stops the server so
        // that check fails.
        for (update in listOf("""{"versionCode": 1, "apk": "update.apk"}""", null)) {
            // The server is stopped last, because a stopped HttpServer can't be reused.
            if (update == null) server.stop(0) else files["update.json"] = update
            val shown = ShadowDialog.getShownDialogs().size
            start()
            // The number of shown dialogs must not grow.
            assertEquals(update, shown, ShadowDialog.getShownDialogs().size)
        }
    }

    @Test
    fun vodDetailsShowPosterBlurredCopyAndTitle() {
        val activity = start().get()
        activity.nav.navigate(Route.VodDetails(1, Media.Type.Movies))
        // The drawables of the poster and its blurred copy, present once both images have loaded.
        val posters = { listOf(R.id.posterView, R.id.posterBlur).mapNotNull { activity.findViewById<ImageView>(it)?.drawable } }
        settle { posters().size == 2 }
        assertEquals(2, posters().size)
        val host = activity.screens.fragments.last() as VodDetailsHostFragment
        // The title comes from the served vod/Movies/1.json and is shown by the child in the
        // host's R.id.host container.
        assertEquals("The Long Night", (host.childFragmentManager.findFragmentById(R.id.host)!!.view as TextView).text.toString())
        activity.nav.navigate(Route.Search)
        settle()
        // Going to Search and back gives the same host instance a new view. Its child back stack
        // must still be tracked afterwards.
        activity.nav.popBackStack()
        settle()
        host.childFragmentManager.beginTransaction().addToBackStack("x").commit()
        settle()
        // backStackName is expected to hold the name of the latest child back stack entry.
        assertEquals("x", host.backStackName.value)
    }

    @Test
    fun vodDetailsHistoryShowsOverlayAndMissingTitleShowsNoPoster() {
        val activity = start().get()
        // No file is expected for this id, so details end with a null poster URL and posterView
        // gets no drawable.
        activity.nav.navigate(Route.VodDetails(404, Media.Type.Movies))
        // The same view model that VodDetailsFragment uses, keyed by the back stack entry.
        val viewModel = ViewModelProvider(activity.nav.getBackStackEntry(MyNavigator.VOD_DETAILS))[VodDetailsViewModel::class.java]
        settle { viewModel.details.value != null }
        assertNull(activity.findViewById<ImageView>(R.id.posterView)!!.drawable)
        val overlay = activity.findViewById<View>(R.id.blurredBg)!!
        // Trace from current 404. Loading 1 with keep pushes 404, so the size is 1. Loading 1
        // again matches current and pushes nothing. Loading 2 with replace swaps out 1, and the
        // size stays 1.
        viewModel.load(VodLoadRequest(1, Media.Type.Movies), replaceCurrent = false)
        viewModel.load(VodLoadRequest(1, Media.Type.Movies), replaceCurrent = false)
        viewModel.load(VodLoadRequest(2, Media.Type.Series), replaceCurrent = true)
        assertEquals(1, viewModel.historySize.value)
        // Loading 3 with keep pushes 2, so the size is 2.
        viewModel.load(VodLoadRequest(3, Media.Type.Movies), replaceCurrent = false)
        assertEquals(2, viewModel.historySize.value)
        // A non-empty history is expected to fade the blurredBg overlay in fully.
        settle { overlay.alpha == 1f }
        assertEquals(1f, overlay.alpha)
    }

    @Test
    fun categoriesBackgroundKeepsOnlyTheMaskedPart() {
        val view = CategoriesBackgroundView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build())
        view.setBackgroundColor(Color.RED)
        // A clamped gradient from opaque black at x 50 to transparent at x 51: the left half is
        // masked in and the right half out.
        view.maskPaint.shader = LinearGradient(50f, 0f, 51f, 0f, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP)
        view.layout(0, 0, 100, 10)
        val bitmap = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Pixel 10 keeps the red background and pixel 90 is cleared, so drawing keeps only the
        // area under the opaque mask.
        assertEquals(listOf(Color.RED, Color.TRANSPARENT), listOf(bitmap.getPixel(10, 5), bitmap.getPixel(90, 5)))
    }
}
