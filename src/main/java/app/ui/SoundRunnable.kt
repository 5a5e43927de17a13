/*
 * One queued sound play: kind 0 plays the sound with the given id, if it has loaded.
 */
package app.ui

import android.content.Context

class SoundRunnable(val kind: Int, val context: Context, val id: String) : Runnable {
    override fun run() {
        when (kind) {
            0 -> SoundManager.playByName(context, id)
        }
    }
}
