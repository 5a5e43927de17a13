/*
 * Work posted to the main thread with a context. Kind 2 is the sound warm-up: it makes the one
 * shared SoundPool, loads the chosen sound into it once and records each sample that finished
 * loading, so that playByName can play it.
 */
package app.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock

class ContextTask(val context: Context, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            2 -> {
                val pool = SoundManager.soundPool ?: SoundPool.Builder()
                    .setMaxStreams(4)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .build()
                    .also { created ->
                        created.setOnLoadCompleteListener { _, sampleId, status ->
                            if (status == 0) SoundManager.loadedIds.add(sampleId)
                        }
                        SoundManager.soundPool = created
                    }
                val sound = SoundManager.getSelectedSound(context)
                if (!SoundManager.soundIds.containsKey(sound.id)) {
                    SoundManager.soundIds[sound.id] = pool.load(context.applicationContext, sound.rawId, 1)
                }
                SoundManager.warmedUp = true
                SoundManager.lastWarmTime = SystemClock.uptimeMillis()
            }
        }
    }
}
