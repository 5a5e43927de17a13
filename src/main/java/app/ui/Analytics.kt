/*
 * Speed summaries: the balance checks' timings (the service's speed samples) are rolled into
 * ten-minute buckets, queued in pending (oldest first, at most 200) and uploaded by Uploader task
 * 1, at most once every ten minutes and not before retryAt after a failure.
 */
package app.ui

import android.content.Context
import com.example.exchangeautomation.UssdAccessibilityService
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object Analytics {
    const val SPEED_URL = "https://reports.example/license/client/speed"
    private const val BUCKET_MS = 10 * 60_000L

    @Volatile
    var appContext: Context? = null
    val pending = ArrayList<JSONObject>()
    @Volatile
    var sending = false
    @Volatile
    var lastSentAt = 0L
    @Volatile
    var retryAt = 0L
    private var rolledUntil = 0L

    /** Rolls finished buckets into the queue and starts an upload when one is due. */
    fun maybeSend(context: Context) {
        appContext = context.applicationContext
        val now = System.currentTimeMillis()
        roll(now)
        synchronized(this) {
            if (sending || pending.isEmpty() || now < retryAt || now - lastSentAt < BUCKET_MS) return
            sending = true
        }
        Thread(Uploader(1)).start()
    }

    fun roll(now: Long) {
        val current = now / BUCKET_MS * BUCKET_MS
        val samples = synchronized(UssdAccessibilityService.pendingTexts) {
            UssdAccessibilityService.pendingTexts.filter { it.second in rolledUntil until current }
        }
        synchronized(this) {
            samples.groupBy { it.second / BUCKET_MS }.toSortedMap().forEach { (bucket, list) ->
                val seconds = list.map { it.first }
                pending.add(JSONObject().put("at", (bucket + 1) * BUCKET_MS).put("n", list.size)
                    .put("avg", seconds.average()).put("max", seconds.maxOrNull() ?: 0.0))
            }
            while (pending.size > 200) pending.removeAt(0)
            rolledUntil = maxOf(rolledUntil, current)
        }
    }

    /** Posts the summaries; null when the server took them, else why not. */
    fun postPayload(json: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(SPEED_URL).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code != 200) "server answered $code"
            else {
                val answer = conn.inputStream.bufferedReader().readText()
                if (answer.contains("\"ok\": true")) null else "server said " + answer.take(120)
            }
        } catch (e: Exception) {
            "no answer (" + e.javaClass.simpleName + ")"
        } finally {
            conn?.disconnect()
        }
    }
}
