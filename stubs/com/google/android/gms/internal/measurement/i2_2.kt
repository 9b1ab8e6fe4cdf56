// Stand-in for outside code that no package serves: LegacyActivity's key-event checks.
package com.google.android.gms.internal.measurement

import android.view.KeyEvent

object i2_2 {
    // Down events (first and repeated) of a key handled elsewhere
    fun H(event: KeyEvent) = event.action == KeyEvent.ACTION_DOWN

    // Its up event
    fun J(event: KeyEvent) = event.action == KeyEvent.ACTION_UP
}
