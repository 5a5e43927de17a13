/*
 * The diary: a plain text log of what the app did, one file a day in files/diary, also known as
 * Diary and DiaryLogger. log() works before init() too, then only to logcat. The first init of a
 * process prunes the folder to its newest files (Uploader task 0).
 */
package app.ui

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppLog {
    @JvmStatic
    @Volatile
    var diaryDir: File? = null

    @JvmStatic
    fun init(context: Context) {
        if (diaryDir != null) return
        val dir = File(context.applicationContext.filesDir, "diary")
        dir.mkdirs()
        diaryDir = dir
        Thread(Uploader(0)).start()
    }

    @JvmStatic
    @Synchronized
    fun log(tag: String, message: String) {
        Log.i("Arnab", "$tag $message")
        val dir = diaryDir ?: return
        val now = Date()
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(now)
        try {
            File(dir, "diary-$day.txt").appendText("$time $tag $message\n")
        } catch (e: Exception) {
            Log.w("Arnab", "diary not written: ${e.message}")
        }
    }
}
