/*
 * The licence state around the server check (TaskRunnable kind 6), also called LicenceChecker:
 * the device id sent to the server, why the last connection failed, a clock that a changed phone
 * time can't move, the statuses the server may answer, and the integrity seal over the stored
 * status. The server's public key is not part of this build, so no answer can be verified here.
 */
package app.ui

import android.content.Context
import android.os.SystemClock
import app.collections.Hex
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object LicenseManager {
    /** "none" after a verified answer; otherwise "network", "server_error", "rate_limited" or "server_busy". */
    @JvmStatic
    @Volatile
    var lastConnectionStatus = "none"

    @JvmField
    val VALID_STATUSES = setOf("trial", "active", "expired", "blocked")

    /** The licence server's RSA public key. */
    @JvmField
    val lazyInstance: Lazy<Any?> = lazy {
        throw IllegalStateException("the licence server's public key is not part of this build")
    }

    @JvmStatic
    @Synchronized
    fun getDeviceId(context: Context): String {
        val prefs = Notifications.secureStore.getPreferences(context)
        prefs.getString("device_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", id).apply()
        return id
    }

    /**
     * Wall time carried forward from the last verified answer by the time since boot, so moving
     * the phone's clock does not move it; without an anchor from this boot it is the phone's time.
     */
    @JvmStatic
    fun trustedNow(context: Context): Long {
        val prefs = Notifications.secureStore.getPreferences(context)
        val wall = prefs.getLong("clock_anchor_wall", 0L)
        val elapsed = prefs.getLong("clock_anchor_elapsed", 0L)
        val now = SystemClock.elapsedRealtime()
        return if (wall > 0L && now >= elapsed) wall + (now - elapsed) else System.currentTimeMillis()
    }

    /** HMAC-SHA256 over status, days and device id, with a secret made once on this phone. */
    @JvmStatic
    fun signLicense(days: Int, context: Context, status: String): String {
        val prefs = Notifications.secureStore.getPreferences(context)
        var secret = prefs.getString("integrity_secret", null)
        if (secret == null) {
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            secret = Hex.join(bytes, ByteFormatters.hexByte)
            prefs.edit().putString("integrity_secret", secret).apply()
        }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return Hex.join(mac.doFinal("$status|$days|${getDeviceId(context)}".toByteArray(Charsets.UTF_8)), ByteFormatters.hexByte)
    }
}
