/*
 * Reads the release description at the update address. A release counts when its version code
 * is above this app's (or always, with any). The last one found stays in latest.
 */
package app.ui

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object AppHelpers {
    @Volatile
    var latest: Info? = null

    /** This app's version code, set at start; the release must be newer. */
    @Volatile
    var currentVersion = 0L

    fun init(context: Context) {
        currentVersion = try {
            PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        } catch (e: Exception) {
            0L
        }
    }

    @JvmStatic
    fun findLatestRelease(url: String, any: Boolean): Info? {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            if (conn.responseCode != 200) {
                AppLog.log("UPDATE", "release check: server answered " + conn.responseCode)
                return null
            }
            val json = JSONObject(conn.inputStream.bufferedReader().readText())
            val code = json.optLong("versionCode", 0L)
            if (!any && code <= currentVersion) return null
            val notes = json.optJSONArray("notes")
            val info = Info(
                json.optString("pageUrl"), json.getString("apkUrl"), json.getString("sha256"),
                json.optString("versionName", null), json.optString("size", null),
                (0 until (notes?.length() ?: 0)).map { notes!!.getString(it) }
            )
            latest = info
            AppLog.log("UPDATE", "release " + info.versionName + " offered")
            return info
        } catch (e: Exception) {
            AppLog.log("UPDATE", "release check failed: " + e.javaClass.simpleName)
            return null
        } finally {
            conn?.disconnect()
        }
    }
}
