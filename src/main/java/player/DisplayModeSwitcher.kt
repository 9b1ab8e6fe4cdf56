/*
 * Keeps one value for the whole process, null until something records a display mode.
 */
package player

object DisplayModeSwitcher {
    // The display mode before any switch, kept once a process
    var initialModeId: Int? = null
}
