/*
 * State of a screen that a balance check woke: whether Arnab turned it on (screenOff: to be turned
 * off again), when, the wake lock that holds it, and the application context to use.
 */
package app.ui

import android.content.Context
import android.os.PowerManager

object TelesomSms {
    @Volatile
    var screenOff = false

    @Volatile
    var screenEventTime = 0L

    @Volatile
    var appContext: Context? = null

    @Volatile
    var wakeLock: PowerManager.WakeLock? = null
}
