/*
 * Builds the app's dependency container at start and delivers requested routes to the activity
 * that is in front. onCreate fills injection.di before any activity exists. It then registers the
 * application for activity callbacks, which keep resumed set to the activity between its resume
 * and its pause. startRouting takes routes from the channel one at a time and navigates the
 * resumed activity's nav_host controller through the NavController.navigate(Route) extension
 * below. It suspends while the channel is empty and returns only if the channel is closed.
 */
package com.news.flix

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.news.flix.navigation.MyNavigator
import com.news.flix.navigation.Route
import com.news.flix.utils.Updater
import common.AppConfig
import common.SessionManager
import dependencies.injection
import kotlinx.coroutines.channels.Channel
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance
import profiles.ProfileResolver
import kotlin.reflect.full.memberProperties

class NexTvApplication : Application(), Application.ActivityLifecycleCallbacks {

    // Routes the app was asked to open; each waits here until an activity is resumed to take it.
    val routes = Channel<Route>(Channel.UNLIMITED)
    private var resumed: Activity? = null

    override fun onCreate() {
        super.onCreate()
        // bindSingleton builds each object on its first request and then reuses it. instance()
        // hands the same AppConfig to Updater and ProfileResolver.
        injection.di = DI {
            bindSingleton { AppConfig(this@NexTvApplication) }
            bindSingleton { Updater(instance()) }
            bindSingleton { ProfileResolver(instance()) }
            bindSingleton { SessionManager() }
        }
        registerActivityLifecycleCallbacks(this)
    }

    suspend fun startRouting() {
        for (route in routes) resumed?.findNavController(R.id.nav_host)?.navigate(route)
    }

    override fun onActivityResumed(activity: Activity) { resumed = activity }
    override fun onActivityPaused(activity: Activity) { resumed = null }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

// Navigates to the route's MyNavPath path with each {argument} filled in from the route's properties.
fun NavController.navigate(route: Route) {
    // Takes the class's first annotation, so every Route class must carry MyNavPath first. Each
    // property then replaces its {name} with its URI-encoded text. For example, Notice("a b")
    // gives notice/a%20b, ChannelList(3, 9) gives channel_list/3/9, and a null value becomes the
    // text null.
    val navPath = route::class.annotations.first() as MyNavigator.MyNavPath
    navigate(route::class.memberProperties.fold(navPath.path) { path, property ->
        path.replace("{${property.name}}", Uri.encode(property.getter.call(route).toString()))
    })
}
