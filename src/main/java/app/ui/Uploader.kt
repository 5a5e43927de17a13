/*
 * Runs one of three background jobs chosen by the task id. Task 0 prunes old diary files, task 1
 * uploads queued speed summaries, and any other value tries to turn the screen back off after a
 * check. The upload job snapshots the Analytics queue under its lock and sends it without holding
 * the lock. It then locks again to drop what was sent or to schedule a retry, and it clears
 * Analytics.sending in every outcome. The screen job reads and resets TelesomSms flags, and it
 * locks the device through the accessibility service only when no check argues for leaving the
 * screen on.
 */
package app.ui

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.core.content.pm.PackageInfoCompat
import app.ui.LicenseManager as LicenceChecker
import com.example.exchangeautomation.UssdAccessibilityService
import org.json.JSONArray
import org.json.JSONObject

class Uploader(private val taskId: Int) : Runnable {

    override fun run() {
        when (taskId) {
            0 -> {
                val dir = AppLog.diaryDir ?: return
                // Keeps the last seven files in name order and deletes the rest. With ten files
                // the first three by name go; with seven or fewer, nothing is deleted. The kept
                // files are the newest only if the names sort by date.
                dir.listFiles(DiaryFileFilter())?.sortedBy { it.name }?.dropLast(7)?.forEach { it.delete() }
            }
            1 -> {
                var latestSeq = 0L
                var sent = false
                try {
                    val context = Analytics.appContext ?: return
                    // Copies the queue under the Analytics lock, so events can still be queued
                    // while the network call runs.
                    val drained = synchronized(Analytics) { Analytics.pending.toList() }
                    if (drained.isEmpty()) {
                        // An empty queue counts as sent, so finally records lastSentAt instead of
                        // scheduling a retry.
                        sent = true
                        return
                    }
                    // The last bucket's "at" value marks how far this upload reaches. Finally
                    // removes only buckets up to it, so anything queued during the send survives.
                    latestSeq = drained.last().optLong("at")
                    val key = AppSettings.getLicenseKey(context)
                    if (key.isNullOrEmpty()) {
                        // Returning here leaves sent false, so finally schedules a retry five
                        // minutes later.
                        return
                    }
                    val deviceId = LicenceChecker.getDeviceId(context)
                    val payload = JSONObject()
                    payload.put("key", key)
                    payload.put("deviceId", deviceId)
                    // The signed string ties together the key, device id, bucket count and last
                    // "at" value. If signing fails, the payload goes without a sig field.
                    Notifications.signer.signMessage("speed|" + key + "|" + deviceId + "|" + drained.size + "|" + latestSeq)?.let { payload.put("sig", it) }
                    val version = try {
                        PackageInfoCompat.getLongVersionCode(
                            context.packageManager.getPackageInfo(context.packageName, 0)
                        ).toString()
                    } catch (exception: Exception) {
                        ""
                    }
                    payload.put("v", version)
                    payload.put("buckets", JSONArray(drained))
                    val error = Analytics.postPayload(payload.toString())
                    // A null result from postPayload is treated as success; anything else is the
                    // error text logged below.
                    sent = error == null
                    if (!sent) {
                        AppLog.log("SPEED", "" + drained.size + " speed summary(ies) not sent: " + error + " — trying again in 5 min")
                    }
                } catch (exception: Exception) {
                    // Unsent buckets stay queued for the next attempt.
                } finally {
                    // On success drop the sent buckets; otherwise try again in five minutes.
                    synchronized(Analytics) {
                        if (sent) {
                            Analytics.lastSentAt = System.currentTimeMillis()
                            while (true) {
                                val first = Analytics.pending.firstOrNull()
                                // Walks from the front while "at" is at most latestSeq. With
                                // latestSeq 500 and a queue of 300, 500, 620, the first two are
                                // removed and 620 stays. This assumes the queue is in ascending
                                // "at" order.
                                if (first == null || first.optLong("at") > latestSeq) {
                                    break
                                }
                                Analytics.pending.removeFirst()
                            }
                        } else {
                            Analytics.retryAt = System.currentTimeMillis() + 300000L
                        }
                        // Cleared on every path, including early returns and exceptions, so a
                        // later upload can start.
                        Analytics.sending = false
                    }
                }
            }
            else -> {
                // Reset first, so the screen event is consumed even when one of the checks below
                // returns early.
                TelesomSms.screenEventTime = 0L
                if (!TelesomSms.screenOff) return
                val context = TelesomSms.appContext ?: return
                // A held wake lock leaves the screen alone and keeps screenOff set for a later
                // run.
                if (TelesomSms.wakeLock?.isHeld == true) return
                if (AppSettings.getStep(context) != 0) return
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                // The screen is already off, so the flag is just cleared.
                if (!powerManager.isInteractive) {
                    TelesomSms.screenOff = false
                    return
                }
                // After two or more popup dials the screen is deliberately left on.
                if (DestinationStore.popupDialCount >= 2) {
                    TelesomSms.screenOff = false
                    AppLog.log("USSD", "screen left on after the check (popups not being seen: it stays on to help)")
                    return
                }
                val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                if (!keyguard.isKeyguardLocked) {
                    TelesomSms.screenOff = false
                    AppLog.log("USSD", "screen left on after the check (phone unlocked or no lock screen)")
                    return
                }
                val service = UssdAccessibilityService.instance
                if (service == null) return
                // A failed lookup counts as a popup still showing, so the screen is not locked
                // when the state is uncertain.
                val popupStillShowing = try {
                    service.findActiveRoot() != null
                } catch (exception: Exception) {
                    true
                }
                if (popupStillShowing) return
                // GLOBAL_ACTION_LOCK_SCREEN exists only from Android 9 (API 28), so older devices
                // just drop the request.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    TelesomSms.screenOff = false
                    return
                }
                // Cleared before the action, so the flag is consumed even when locking fails.
                TelesomSms.screenOff = false
                if (service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)) {
                    AppLog.log("USSD", "screen back off after the check")
                }
            }
        }
    }
}
