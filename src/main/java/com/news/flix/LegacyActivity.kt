/*
 * Hosts the navigation host fragment. It builds the navigation graph from the MyNavPath
 * annotations on Route types, passes key events to a child fragment, opens a player route from an
 * intent's URI, and offers an update dialog. onCreate records the initial display mode, builds the
 * graph with the route helper, then starts a routing loop tied to the RESUMED state and a one-off
 * update check. onNewIntent turns the URI into a Route through getStartRoute and navigates on the
 * main thread. pendingKeyCode is shared by dispatchKeyEvent and onPause, and the session manager
 * is paused and resumed alongside the activity.
 */
package com.news.flix

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.hardware.display.DisplayManagerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.createGraph
import androidx.navigation.fragment.DialogFragmentNavigator
import androidx.navigation.fragment.DialogFragmentNavigatorDestinationBuilder
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.FragmentNavigatorDestinationBuilder
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.internal.measurement.i2_2
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.news.flix.navigation.MyNavigator
import com.news.flix.navigation.Route
import com.news.flix.utils.Updater
import com.news.flix.utils.withMain
import common.AppConfig
import common.Logger
import common.SessionManager
import dependencies.injection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Media
import org.kodein.di.instance
import player.DisplayModeSwitcher
import profiles.ProfileResolver
import profiles.setCurrentProfile
import kotlin.reflect.KClass

class LegacyActivity : AppCompatActivity(R.layout.activity_legacy) {

    /**
     * Public so RecyclerViews can share cached item views; it is cleared in onDestroy.
     */
    val viewPool = RecyclerView.RecycledViewPool()
    private val navHostFragment get() =
        supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
    /**
     * Key code whose events dispatchKeyEvent may consume; null means none. It is public and
     * writable, and within this class it is only cleared.
     */
    var pendingKeyCode: Int? = null
    var job: Job? = null

    /**
     * Any failure inside the block becomes a null result rather than an exception. For example,
     * type=movie&movieId=42 yields FullscreenPlayer(Movies, 42, true).
     */
    private suspend fun getStartRoute(intent: Intent?): Route? = runCatching {
        val uri = intent?.data ?: throw Exception("null data")
        val profileResolver by injection.di.instance<ProfileResolver>()
        // The data is cleared so the same URI is not turned into a route again.
        intent.data = null

        val profileUuid = uri.getQueryParameter("profileUUID")
        // If profileUUID is absent or matches no profile, null is passed to setCurrentProfile.
        val profile = profileResolver.getProfiles()
            .firstOrNull { it.uuid == profileUuid }
        withMain { setCurrentProfile(profile) }

        when (val type = uri.getQueryParameter("type")) {
            "series", "movie" -> {
                // A missing id parameter fails the !! check, and a non-numeric one fails toLong;
                // either way runCatching makes the result null.
                val id = uri.getQueryParameter(
                    if (type == "movie") "movieId" else "episodeId",
                )!!.toLong()

                val watchType = if (type == "movie") {
                    Media.Type.Movies
                } else {
                    Media.Type.Series
                }

                Route.FullscreenPlayer(watchType, id, true)
            }

            else -> {
                // Any type other than series or movie throws here, so the method returns null.
                error("Invalid data")
            }
        }
    }.getOrNull()

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Events of a key that was already handled elsewhere are swallowed
        val pending = pendingKeyCode
        // On this path pendingKeyCode stays set, so later events of the same key face the same
        // check.
        if (pending != null && event.keyCode == pending && i2_2.H(event)) {
            return true
        }
        // Every event that gets past the first check clears the pending key, whether or not it is
        // consumed below.
        pendingKeyCode = null
        if (pending != null && event.keyCode == pending && i2_2.J(event)) {
            return true
        }
        // This takes the first child fragment that implements OnKeyListener, in fragment manager
        // order; it is called with a null view.
        val visibleFragment = navHostFragment
            .childFragmentManager
            .fragments
            .firstOrNull { it is View.OnKeyListener } as? View.OnKeyListener
        return if (visibleFragment != null && visibleFragment.onKey(
                null,
                event.keyCode,
                event,
            )
        ) {
            true
        } else {
            // The event reaches the default dispatch only when no listener exists or the listener
            // returns false.
            super.dispatchKeyEvent(event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val app = application as NexTvApplication
        // The mode is recorded only once, before any switch, and only on API 23+, because
        // Display.getMode needs that level. The last display in the list is used.
        if (DisplayModeSwitcher.initialModeId == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DisplayManagerCompat.getInstance(this).displays.lastOrNull()?.mode?.let {
                DisplayModeSwitcher.initialModeId = it.modeId
            }
        }
        super.onCreate(savedInstanceState)
        val navController = ActivityCompat.requireViewById<FragmentContainerView>(this, R.id.nav_host)
            .getFragment<NavHostFragment>()
            .navController
        // This needs MyNavPath to be the first annotation on Route.Home; otherwise the cast throws
        // and onCreate fails.
        val startDestination = (Route.Home::class.annotations.first() as MyNavigator.MyNavPath).path
        // Each route call registers one destination under its annotated path. Typed arguments must
        // match the placeholders that path declares.
        navController.graph = navController.createGraph(startDestination = startDestination) {
            route<Route.Home>()
            route<Route.AddProfile>()
            route<Route.ChannelOptions>(mapOf("channelId" to { type = NavType.LongType }))
            route<Route.HomeFilter>()
            route<Route.Search>()
            route<Route.Favorites>()
            route<Route.Catchup>()
            route<Route.Movies>()
            route<Route.TvShows>()
            route<Route.Downloads>()
            route<Route.Settings>()
            route<Route.AutoDownload>()
            route<Route.Login>()
            route<Route.Notice>(mapOf("title" to { type = NavType.StringType }))
            route<Route.ChannelList>(
                mapOf(
                    "channelId" to { type = NavType.LongType },
                    "groupId" to { type = NavType.LongType },
                ),
            )
            // The defaults let LiveTv be opened without arguments, where -1 marks an id as not
            // given.
            route<Route.LiveTv>(
                mapOf(
                    "resumeLatestChannel" to {
                        type = NavType.BoolType
                        defaultValue = false
                    },
                    "channelId" to {
                        type = NavType.LongType
                        defaultValue = -1L
                    },
                    "categoryId" to {
                        type = NavType.LongType
                        defaultValue = -1L
                    },
                    "profileId" to {
                        type = NavType.LongType
                        defaultValue = -1L
                    },
                ),
            )
            route<Route.FullscreenPlayer>(
                mapOf(
                    "type" to { type = NavType.EnumType(Media.Type::class.java) },
                    "vodId" to { type = NavType.LongType },
                    "withPlayback" to { type = NavType.BoolType },
                ),
            )
            route<Route.Actor>(mapOf("actorId" to { type = NavType.LongType }))
            // profileUUID is the only nullable argument, so a ProfileEditor route may omit it.
            route<Route.ProfileEditor>(
                mapOf(
                    "type" to { type = NavType.StringType },
                    "profileUUID" to {
                        type = NavType.StringType
                        nullable = true
                    },
                    "dialog" to { type = NavType.BoolType },
                ),
            )
            route<Route.Epg>(mapOf("channelId" to { type = NavType.LongType }))
            route<Route.Group>(
                mapOf(
                    "groupId" to { type = NavType.LongType },
                    "type" to { type = NavType.StringType },
                ),
            )
            route<Route.ChannelInfo>(mapOf("channelId" to { type = NavType.LongType }))
            route<Route.VodDetails>(
                mapOf(
                    "vodId" to { type = NavType.LongType },
                    "type" to { type = NavType.EnumType(Media.Type::class.java) },
                ),
            )
            route<Route.Episode>(mapOf("episodeId" to { type = NavType.LongType }))
            route<Route.Seasons>(
                mapOf(
                    "vodId" to { type = NavType.LongType },
                    "type" to { type = NavType.EnumType(Media.Type::class.java) },
                ),
            )
            route<Route.ChannelSettings>(mapOf("channelId" to { type = NavType.LongType }))
            route<Route.EditGroup>(mapOf("groupId" to { type = NavType.LongType }))
        }

        // startRouting runs each time the activity reaches RESUMED and is cancelled when it leaves
        // that state.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                app.startRouting()
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            val updater by injection.di.instance<Updater>()
            val appConfig by injection.di.instance<AppConfig>()
            // The check runs on the IO dispatcher; a null result ends the coroutine without
            // showing a dialog.
            val newVersion = withContext(Dispatchers.IO) { updater.check() } ?: return@launch
            // The dialog appears only when the offered versionCode is strictly greater than the
            // installed one, for example 105 against 104.
            if (newVersion.versionCode > appConfig.versionCode) {
                val builder = MaterialAlertDialogBuilder(
                    this@LegacyActivity,
                    R.style.MaterialAlertDialog_Material3,
                )
                builder.setTitle(R.string.an_update_is_available)
                // If there is no changelog, the generic update message from resources is shown.
                val message = if (newVersion.changelog == null) {
                    getString(R.string.update_message)
                } else {
                    "Changelog:\n${newVersion.changelog}"
                }
                builder.setMessage(message)
                builder.setPositiveButton(R.string.ok) { _, _ -> }
                builder.setNegativeButton(R.string.later) { _, _ -> }
                // The dialog cannot be dismissed with back or an outside touch, so only the two
                // buttons close it.
                builder.setCancelable(false)
                builder.setOnCancelListener { finish() }
                val dialog = builder.create()
                // Replacing the positive button's listener after show stops the automatic dismiss.
                // The dialog stays open while install runs, and OK can be pressed again.
                dialog.setOnShowListener {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                        updater.install(this@LegacyActivity, newVersion)
                    }
                }
                dialog.show()
            }
        }
    }

    // Adds the fragment or dialog destination described by the route's MyNavPath annotation
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T : Route> NavGraphBuilder.route(
        arguments: Map<String, NavArgumentBuilder.() -> Unit> = emptyMap(),
    ) {
        // MyNavPath must be the first annotation on T, or the cast throws a ClassCastException.
        val navPath = T::class.annotations.first() as MyNavigator.MyNavPath
        // Dialog routes get a dialog destination, which needs the fragment class cast to a
        // DialogFragment type. The cast is unchecked, so a mismatch shows up only when the
        // destination is created.
        val builder = if (navPath.dialog) {
            DialogFragmentNavigatorDestinationBuilder(
                provider.getNavigator(DialogFragmentNavigator::class.java),
                navPath.path,
                navPath.fragment as KClass<out DialogFragment>,
            )
        } else {
            FragmentNavigatorDestinationBuilder(
                provider.getNavigator(FragmentNavigator::class.java),
                navPath.path,
                navPath.fragment,
            )
        }
        // Each entry configures one named argument, such as its type, default value or
        // nullability.
        for ((name, argument) in arguments) {
            builder.argument(name, argument)
        }
        destination(builder)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the pool drops cached views that hold this activity's context.
        viewPool.clear()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Glide.get(this).clearMemory()
        Logger.log("onLowMemory")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        lifecycleScope.launch {
            // Intents whose URI yields no route are ignored.
            val route = getStartRoute(intent) ?: return@launch
            withMain { navHostFragment.navController.navigate(route) }
        }
    }

    override fun onPause() {
        // The pending key is dropped so that no key event is consumed after the activity comes
        // back.
        pendingKeyCode = null
        // The session is paused before super.onPause, and resumed before super.onResume.
        val manager by injection.di.instance<SessionManager>()
        manager.pause()
        super.onPause()
    }

    override fun onResume() {
        val manager by injection.di.instance<SessionManager>()
        manager.resume()
        super.onResume()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Glide's memory cache is cleared at every trim level, not only at the levels Glide itself
        // acts on.
        Glide.get(this).clearMemory()
        Glide.get(this).onTrimMemory(level)
        Logger.log("TRIM MEMORY LEVEL $level")
    }
}
