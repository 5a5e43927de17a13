/*
 * Downloads an offered release and checks it before it may be installed: its SHA-256 must be the
 * one the release names, and the file must be this app (package), newer (version) and signed by
 * the same keys. The result goes back to the screen through BackgroundTask mode 0; a file that
 * fails is deleted there.
 */
package app.ui

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.widget.TextView
import androidx.core.content.pm.PackageInfoCompat
import com.example.exchangeautomation.MainActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object UpdateDownloader {
    @JvmStatic
    fun start(activity: MainActivity, info: Info, button: TextView, status: TextView) {
        Thread {
            val dir = File(activity.cacheDir, "updates")
            dir.mkdirs()
            val file = File(dir, "arnab-" + (info.versionName ?: "update") + ".apk")
            val error = try {
                download(info.apkUrl, file)
                check(activity, file, info)
            } catch (e: Exception) {
                "The download failed (" + e.javaClass.simpleName + ")."
            }
            activity.runOnUiThread(BackgroundTask(error, file, activity, button, status))
        }.start()
    }

    private fun download(url: String, file: File) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15000
            conn.readTimeout = 60000
            if (conn.responseCode != 200) throw IllegalStateException("server answered " + conn.responseCode)
            conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        } finally {
            conn.disconnect()
        }
    }

    /** Null when the file passes every check, else the reason it fails. */
    @JvmStatic
    fun check(context: Context, file: File, info: Info): String? {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        if (!digest.digest().joinToString("", transform = ByteFormatters.hexByte).equals(info.sha256.trim(), true)) {
            return "The file's fingerprint doesn't match the release: it was not installed."
        }
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val flags = PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
        val archive = pm.getPackageArchiveInfo(file.path, flags) ?: return "The file is not an app."
        if (archive.packageName != context.packageName) return "The file is another app (" + archive.packageName + ")."
        val installed = pm.getPackageInfo(context.packageName, flags)
        if (PackageInfoCompat.getLongVersionCode(archive) <= PackageInfoCompat.getLongVersionCode(installed)) return "The file is not newer than this app."
        if (signers(archive) != signers(installed)) return "The file is signed with another key."
        return null
    }

    /** SHA-256 of each signing certificate; the older signatures field where signingInfo is missing. */
    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): Set<String> =
        ((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else null) ?: info.signatures ?: emptyArray()).map {
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("", transform = ByteFormatters.hexByte)
        }.toSet()
}
