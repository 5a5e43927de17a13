/*
 * Stand-in for the update server: it describes one release (latest.json) and serves its file,
 * target/stubs/arnab-2.apk, which stubs/make-keys.sh builds as this app at version 2. With
 * wrongFingerprint set the description names a SHA-256 the file does not have.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

class UpdateServer {
    @Volatile
    var wrongFingerprint = false
    @Volatile
    var offer = true

    private fun file() = File(System.getProperty("stubs.dir", "target/stubs"), "arnab-2.apk")

    fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.endsWith("/latest.json") && offer) {
            val bytes = file().readBytes()
            val sha = MessageDigest.getInstance("SHA-256").digest(if (wrongFingerprint) bytes + 1 else bytes)
                .joinToString("") { String.format("%02x", it.toInt() and 0xFF) }
            val json = JSONObject().put("versionCode", 2).put("versionName", "2.0")
                .put("pageUrl", "https://updates.example/arnab/")
                .put("apkUrl", "https://updates.example/arnab/arnab-2.apk")
                .put("sha256", sha).put("size", (bytes.size / 1024 + 1).toString() + " KB")
                .put("notes", JSONArray().put("Faster balance checks").put("Clearer reports"))
            LocalHttps.reply(exchange, 200, json.toString().toByteArray())
        } else if (path.endsWith("/arnab-2.apk")) {
            LocalHttps.reply(exchange, 200, file().readBytes(), "application/vnd.android.package-archive")
        } else {
            LocalHttps.reply(exchange, 404, "{}".toByteArray())
        }
    }
}
