/*
 * Posts the app's notifications on three channels, signs messages with a hardware-backed EC key,
 * and lazily opens the app's shared preferences. Every posting path first calls createChannels,
 * then builds a notification that opens the app's launch activity, then hands it to
 * postNotification, which quietly drops it on Android 13+ when POST_NOTIFICATIONS is not granted.
 * The preferences cache and its fallback flag live in the companion object, so the signer,
 * secureStore and notifier instances all share one SharedPreferences. Fixed notification ids
 * decide which alerts replace one another, because a second post with the same id updates the
 * first.
 */
package app.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.example.exchangeautomation.R
import com.example.exchangeautomation.SmsReceiver
import com.example.exchangeautomation.UssdAccessibilityService
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class Notifications {
    /**
     * Double-checked lazy init. The unlocked read serves the common case, and the second read
     * inside the lock stops two threads that both missed from each opening preferences. The lock
     * is the companion object that holds the cache, so callers through signer, secureStore and
     * notifier wait on the same one.
     */
    fun getPreferences(context: Context): SharedPreferences {
        prefs?.let { return it }
        synchronized(Companion) {
            prefs?.let { return it }
            // Falls back to plain preferences when encrypted storage can't be set up.
            val preferences = try {
                val applicationContext = context.applicationContext
                val masterKeyBuilder = MasterKey.Builder(applicationContext, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                val masterKey = masterKeyBuilder.build()
                EncryptedSharedPreferences.create(
                    context.applicationContext, "exchange_automation_prefs", masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (exception: Exception) {
                // The fallback file is private to the app but is ordinary, unencrypted
                // preferences. Nothing here clears the flag again.
                usingFallbackPrefs = true
                context.applicationContext.getSharedPreferences(
                    "exchange_automation_prefs_fallback",
                    Context.MODE_PRIVATE
                )
            }
            // Both outcomes are cached, so a failed encrypted setup is not retried on later calls.
            prefs = preferences
            return preferences
        }
    }

    /**
     * Both branches post under id 2019, so an urgent notice and a normal one replace each other
     * instead of stacking.
     */
    fun showNotice(context: Context, title: String, message: String, urgent: Boolean) {
        if (urgent) {
            showUrgentAlert(context, 2019, title, message, fullScreenPopup = true)
        } else {
            postNotification(context, 2019, buildNotification(context, title, message, loud = true))
        }
    }

    /**
     * Uses id 2001, so a newer failure replaces the previous one. For amount "25" and reason
     * "timeout" the text reads "$25 — timeout". The dollar sign is added here, so callers pass the
     * bare number.
     */
    fun showTransferFailed(context: Context, amount: String, reason: String) {
        postNotification(
            context,
            2001,
            buildNotification(context, "A transfer needs attention", "$" + amount + " — " + reason, loud = true)
        )
    }

    @Synchronized
    fun ensureSigningKey(): Boolean {
        return try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // The AndroidKeyStore provider has to be loaded with a null parameter before aliases
            // can be looked up.
            keyStore.load(null)
            if (!keyStore.containsAlias("sarifkaab_device_key")) {
                val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                generator.initialize(
                    KeyGenParameterSpec.Builder(
                        "sarifkaab_device_key",
                        KeyProperties.PURPOSE_SIGN
                    )
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build()
                )
                generator.generateKeyPair()
            }
            true
        } catch (exception: Exception) {
            false
        }
    }

    /**
     * Signs the UTF-8 bytes with SHA256withECDSA and returns the signature as Base64 without line
     * breaks. It returns null when the key can't be created or used, and the uploader then sends
     * its payload without a sig field.
     */
    fun signMessage(message: String): String? {
        return try {
            if (!ensureSigningKey()) return null
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            // Keystore entries take no password, hence null.
            val privateKey = keyStore.getKey("sarifkaab_device_key", null) as PrivateKey
            val signature = Signature.getInstance("SHA256withECDSA")
            signature.initSign(privateKey)
            signature.update(message.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
        } catch (exception: Exception) {
            null
        }
    }

    companion object {
        val signer: Notifications = Notifications()
        val secureStore: Notifications = Notifications()
        val notifier: Notifications = Notifications()

        /**
         * Set when getPreferences had to open the plain fallback file.
         */
        @Volatile
        private var usingFallbackPrefs: Boolean = false

        @Volatile
        private var prefs: SharedPreferences? = null

        /**
         * Strips everything but letters and digits and upper-cases before comparing, so " ab-12 "
         * becomes "AB12". The trusted list must hold ids in that same normalized form to match.
         */
        fun isAllowedCode(senderId: String): Boolean {
            val normalized = senderId.filter { it.isLetterOrDigit() }.uppercase()
            return normalized in SmsReceiver.trustedSenderIds
        }

        /**
         * True only while the current time is before both deadlines. Whichever deadline comes
         * first ends the window.
         */
        fun isWithinWindow(): Boolean {
            val now = System.currentTimeMillis()
            return now < UssdAccessibilityService.activeUntil && now < UssdAccessibilityService.allowedUntil
        }

        /**
         * Priority only matters before Android 8; from then on the channel's importance decides.
         * An ongoing notification is also not auto-cancelled on tap.
         */
        fun buildNotification(
            context: Context,
            title: String,
            message: String,
            loud: Boolean,
            ongoing: Boolean = false,
            channelOverride: String = "arnab_alerts"
        ): Notification {
            createChannels(context)
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // Request code 0 with the same launch intent means every notification here shares one
            // PendingIntent that opens the app's launcher activity.
            val contentIntent =
                PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE)
            return NotificationCompat.Builder(context, channelOverride)
                .setSmallIcon(R.drawable.ic_stat_arnab)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(if (loud) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(!ongoing)
                .setOngoing(ongoing)
                .setContentIntent(contentIntent)
                .build()
        }

        /**
         * Posts an ongoing, alarm-category notification on the urgent channel, with the full text
         * expandable. When fullScreenPopup is false it is silent and alerts only once, so
         * reposting the same id updates the text without sounding again.
         */
        fun showUrgentAlert(
            context: Context,
            id: Int,
            title: String,
            message: String,
            fullScreenPopup: Boolean
        ) {
            createChannels(context)
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val contentIntent =
                PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE)
            val notification = NotificationCompat.Builder(context, "arnab_urgent")
                .setSmallIcon(R.drawable.ic_stat_arnab)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(!fullScreenPopup)
                .setSilent(!fullScreenPopup)
                .setContentIntent(contentIntent)
                .build()
            postNotification(context, id, notification)
        }

        /**
         * Can be called before every post, because each channel is created only when it is
         * missing. Android fixes a channel's sound, vibration and importance once the channel
         * exists, so changing them here has no effect on devices that already have it.
         */
        fun createChannels(context: Context) {
            // Returns without creating anything when the service is unavailable.
            val notificationManager =
                context.getSystemService(NotificationManager::class.java) ?: return
            if (notificationManager.getNotificationChannel("arnab_alerts") == null) {
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        "arnab_alerts",
                        "Arnab alerts",
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        description = "Failed transfers and license warnings that need your attention."
                    }
                )
            }
            if (notificationManager.getNotificationChannel("arnab_quiet") == null) {
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        "arnab_quiet",
                        "Arnab updates",
                        NotificationManager.IMPORTANCE_LOW
                    ).apply {
                        description =
                            "Routine status updates that don't need a sound or a popup — e.g. balance check timing adjusting itself."
                    }
                )
            }
            if (notificationManager.getNotificationChannel("arnab_urgent") == null) {
                // Prefers the user's alarm tone and falls back to the default notification sound
                // when no alarm tone is set.
                val ringtoneUri =
                    RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
                        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val attributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        "arnab_urgent",
                        "Arnab urgent",
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        description =
                            "The carrier's popup couldn't be read — the screen may be stuck showing a garbled response. Deliberately loud."
                        setSound(ringtoneUri, attributes)
                        enableVibration(true)
                        // Wait and vibrate times alternate, in milliseconds: no delay, then three
                        // 400 ms buzzes separated by 200 ms pauses.
                        vibrationPattern = longArrayOf(0, 400, 200, 400, 200, 400)
                    }
                )
            }
        }

        /**
         * Ongoing alert under id 2007 on the alerts channel; message comes before title in the
         * parameters. When loud is false, alert-once keeps a repost of an already-showing alert
         * from sounding again.
         */
        fun showAlert(context: Context, message: String, title: String, loud: Boolean) {
            createChannels(context)
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val contentIntent =
                PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE)
            val notification = NotificationCompat.Builder(context, "arnab_alerts")
                .setSmallIcon(R.drawable.ic_stat_arnab)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(!loud)
                .setContentIntent(contentIntent)
                .build()
            postNotification(context, 2007, notification)
        }

        /**
         * From Android 13 the runtime POST_NOTIFICATIONS permission is required. Without it the
         * notification is dropped with no error; older versions always post.
         */
        fun postNotification(context: Context, id: Int, notification: Notification) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            NotificationManagerCompat.from(context).notify(id, notification)
        }

        /**
         * Ongoing urgent notification under id 2011. The dual-SIM hint is appended only when at
         * least two SIMs are ready; with one ready SIM only the first part is shown.
         */
        fun showPinRejectedAlert(context: Context) {
            val message =
                "The carrier says the PIN is wrong. Arnab has switched off to avoid locking your account. Check the PIN in Account Info, then turn automation back on." +
                    if (DestinationStore.countReadySims(context) >= 2) " This phone has two SIMs: also check it calls with the exchange SIM (phone Settings › Connections › SIM manager › Calls)." else ""
            postNotification(
                context,
                2011,
                buildNotification(
                    context,
                    "Stopped — PIN rejected",
                    message,
                    loud = true,
                    ongoing = true,
                    channelOverride = "arnab_urgent"
                )
            )
        }

        /**
         * Locks the shared list itself, so other code touching it must synchronize on the same
         * object. Entries whose timestamp is more than 24 hours old are pruned first. The
         * (seconds, now) pair is then appended once per retry: retries = 3 adds three identical
         * entries, and retries = 0 adds none.
         */
        fun recordSpeedSample(seconds: Double, retries: Int) {
            synchronized(UssdAccessibilityService.pendingTexts) {
                val now = System.currentTimeMillis()
                val cutoff = now - 24L * 60L * 60L * 1000L
                UssdAccessibilityService.pendingTexts.removeAll { it.second < cutoff }
                repeat(retries) {
                    UssdAccessibilityService.pendingTexts.add(Pair(seconds, now))
                }
            }
        }
    }
}
