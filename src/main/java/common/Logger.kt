/*
 * Writes a message to the Android log at info level under one fixed tag.
 */
package common

import android.util.Log

object Logger {
    fun log(message: String) {
        Log.i("NewsFlix", message)
    }
}
