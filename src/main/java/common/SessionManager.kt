/*
 * Keeps one flag that resume sets and pause clears; only this class can change it.
 */
package common

// The app's session runs while an activity is in front.
class SessionManager {
    var active = false
        private set

    fun resume() {
        active = true
    }

    fun pause() {
        active = false
    }
}
