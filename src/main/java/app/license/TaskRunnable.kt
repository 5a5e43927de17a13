/*
 * Runs one of several small jobs chosen by an integer kind, casting target and payload to the
 * types that job expects, so a wrong pairing fails with a ClassCastException when run. Kind 6
 * performs the online license check on the running thread. It builds a query from the device id,
 * license key, a random nonce, the version code, an optional device-key signature and the
 * signing-certificate digest, and then verifies the JSON answer against an RSA public key. It
 * records the outcome in the secure preferences store and in LicenseManager.lastConnectionStatus,
 * then posts a kind 7 TaskRunnable to the main looper so the callback runs there. The other kinds
 * show the keyboard, save an account, step an animation, look for a release, or forward a layout
 * root or a pin.
 */
package app.license

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import app.callbacks.Callback
import app.collections.Hex
import app.records.BankAccount
import app.ui.AccountSetupView
import app.ui.ActivityTask
import app.ui.AppHelpers
import app.ui.AppSettings
import app.ui.ByteFormatters
import app.ui.AppLog as DiaryLogger
import app.ui.LayoutScreen
import app.ui.LicenseManager
import app.ui.Notifications
import app.ui.PhoneCheck
import app.ui.PinDialog
import app.values.LabelledValue
import app.worker.SetFactory
import com.example.exchangeautomation.MainActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.util.UUID
import org.json.JSONObject

/**
 * Runnable that dispatches on [kind] to one of several small tasks.
 * Each construction site passes the task's [target] and its [payload].
 */
class TaskRunnable(
    val target: Any?,
    val kind: Int,
    val payload: Any?
) : Runnable {
    /**
     * The casts to the generic Callback<Boolean> cannot be checked at run time, so the warning is
     * suppressed for the whole method.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // There is no else branch, so kinds 1 to 4 and any value above 11 do nothing.
        when (kind) {
            // The account and the number 3 are passed unchanged to the session store's save
            // method.
            0 -> (target as Session).store.save(payload as BankAccount, 3)
            // The view is focused first so that showSoftInput has a focused view to open the
            // keyboard for; the input method service is obtained from the dialog's activity.
            5 -> {
                val et = target as View
                val dlg = payload as AccountSetupView
                et.requestFocus()
                (dlg.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(et, 0)
            }
            // HttpURLConnection blocks, and Android rejects network access on the main thread, so
            // this kind must be run from a worker thread; only the callback is moved to the main
            // looper.
            6 -> {
                val ctx = target as Context
                val cb = payload as Callback<Boolean>
                // The license check. Sends the device id, license key and a fresh nonce,
                // optionally signed with the device key, and accepts the answer only when
                // the nonce and device id are echoed and the server's RSA signature verifies.
                // The callback is invoked on the main thread with whether the check succeeded.
                val deviceId = LicenseManager.getDeviceId(ctx)
                // A missing license key is sent as an empty value rather than skipping the
                // request.
                val licenseKey = AppSettings.getLicenseKey(ctx) ?: ""
                // The nonce is a random UUID with its dashes removed, giving 32 hex characters.
                // verifyResponse rejects any answer that does not echo it, which ties the answer
                // to this request.
                val nonce = UUID.randomUUID().toString().replace("-", "")
                // Encoding keeps characters such as & or = inside an id or key from splitting the
                // query string.
                val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
                val encodedKey = URLEncoder.encode(licenseKey, "UTF-8")
                // If the package info cannot be read, version 0 is sent.
                val versionCode: Long = try {
                    SetFactory.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
                } catch (e: Exception) { 0L }
                val baseUrl = "https://acmesoft.example/license/clientone?deviceId=$encodedDeviceId" +
                    "&key=$encodedKey&nonce=$nonce&v=$versionCode"

                // Device-bound key: send its public key and a signature over
                // (nonce | key | deviceId) when both are available.
                val signer = Notifications.signer
                // pkB64 stays null when the key cannot be ensured or the keystore lookup throws,
                // and that drops the pk and sig pair from the query.
                var pkB64: String? = null
                try {
                    if (signer.ensureSigningKey()) {
                        val ks = KeyStore.getInstance("AndroidKeyStore")
                        // The AndroidKeyStore instance must be loaded, with a null parameter,
                        // before any certificate can be read from it.
                        ks.load(null)
                        val cert = ks.getCertificate("sarifkaab_device_key")
                        pkB64 = Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
                    }
                } catch (e: Exception) {
                    pkB64 = null
                }
                // The signed text joins nonce, key and device id with "|". For nonce "ab", key
                // "K1" and id "D9" it is "ab|K1|D9".
                val sigB64 = signer.signMessage("$nonce|$licenseKey|$deviceId")
                // Both values are required. If either is null, neither parameter is sent.
                val authSuffix = if (pkB64 != null && sigB64 != null)
                    "&pk=${URLEncoder.encode(pkB64, "UTF-8")}&sig=${URLEncoder.encode(sigB64, "UTF-8")}"
                else ""

                // SHA-256 hex of the certificate the APK is signed with; empty when it
                // cannot be read.
                val ourAppChainDigestHex: String = try {
                    @Suppress("PackageManagerGetSignatures")
                    val pm = ctx.packageManager
                    // On API 28 and above the first APK content signer is read through
                    // signingInfo; older versions use the deprecated signatures array. In both
                    // cases only the first certificate is hashed.
                    val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        pm.getPackageInfo(ctx.packageName,
                            PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                            ?.apkContentsSigners?.firstOrNull()?.toByteArray()
                    else @Suppress("DEPRECATION")
                        pm.getPackageInfo(ctx.packageName,
                            PackageManager.GET_SIGNATURES)
                            .signatures?.firstOrNull()?.toByteArray()
                    if (sigs != null) {
                        val d = MessageDigest.getInstance("SHA-256").digest(sigs)
                        Hex.join(d, ByteFormatters.hexByte)
                    } else ""
                } catch (e: Throwable) { "" }
                // The ac parameter is always appended after the auth suffix, with an empty value
                // when the digest could not be computed.
                val appChainParam = "${authSuffix}&ac=" + ourAppChainDigestHex

                val store = Notifications.secureStore

                // Parses and verifies the server's answer. Any failure while handling
                // the answer is recorded as a server error.
                fun verifyResponse(conn: HttpURLConnection, code: Int): LabelledValue? {
                    try {
                        // A non-200 code is treated as a server error without reading the body.
                        // Every rejection path below repeats the same pair of writes: the status
                        // string and a trustedNow timestamp under last_server_error_millis.
                        if (code != 200) {
                            LicenseManager.lastConnectionStatus = "server_error"
                            val now = LicenseManager.trustedNow(ctx)
                            store.getPreferences(ctx).edit().putLong("last_server_error_millis", now).apply()
                            return null
                        }
                        // The whole body is read as UTF-8 before parsing, so a truncated or
                        // non-JSON body throws and lands in the outer catch.
                        val body = SetFactory.readAll(BufferedReader(
                            InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192))
                        val json = JSONObject(body)
                        // Missing fields fall back to defaults. An empty nonce or device id then
                        // fails the echo check, and an empty signature fails the check after it.
                        val status = json.optString("status", "unknown")
                        val daysRemaining = json.optInt("daysRemaining", 0)
                        val serverNonce = json.optString("nonce", "")
                        val serverDeviceId = json.optString("deviceId", "")
                        val rsaSig = json.optString("rsaSignatureV3", "")
                        val expiresAtMillis = json.optLong("expiresAtMillis", 0L)

                        // The nonce and device id must be echoed back unchanged.
                        if (serverNonce != nonce || serverDeviceId != deviceId) {
                            LicenseManager.lastConnectionStatus = "server_error"
                            val now = LicenseManager.trustedNow(ctx)
                            store.getPreferences(ctx).edit().putLong("last_server_error_millis", now).apply()
                            return null
                        }
                        // An empty signature is rejected before any Base64 decoding is tried.
                        if (rsaSig.isEmpty()) {
                            DiaryLogger.init(ctx)
                            DiaryLogger.log("LICENSE", "answer from server rejected: signature missing or wrong")
                            LicenseManager.lastConnectionStatus = "server_error"
                            val now = LicenseManager.trustedNow(ctx)
                            store.getPreferences(ctx).edit().putLong("last_server_error_millis", now).apply()
                            return null
                        }
                        // The verified text is the five parsed fields joined by "|" in this exact
                        // order. For example, "D9", "active", 30 days, nonce "ab" and expiry 0
                        // give "D9|active|30|ab|0". Absent fields appear with their defaults, so
                        // the server must sign those same values.
                        val toSign = "$serverDeviceId|$status|$daysRemaining|$serverNonce|$expiresAtMillis"
                        // If the lazy value is not a PublicKey, the cast throws and the outer
                        // catch records a server error.
                        val publicKey = LicenseManager.lazyInstance.value as PublicKey
                        // Bad Base64, a key or algorithm error, and a failed verify all come out
                        // as false.
                        val verified = try {
                            val sig = Base64.decode(rsaSig, Base64.DEFAULT)
                            val s = Signature.getInstance("SHA256withRSA")
                            s.initVerify(publicKey)
                            s.update(toSign.toByteArray(Charsets.UTF_8))
                            s.verify(sig)
                        } catch (e: Exception) {
                            e.message
                            false
                        }
                        if (!verified) {
                            DiaryLogger.init(ctx)
                            DiaryLogger.log("LICENSE", "answer from server rejected: signature missing or wrong")
                            LicenseManager.lastConnectionStatus = "server_error"
                            val now = LicenseManager.trustedNow(ctx)
                            store.getPreferences(ctx).edit().putLong("last_server_error_millis", now).apply()
                            return null
                        }
                        // rate_limited is honoured only after the signature has verified, so an
                        // unsigned answer cannot set this status.
                        if (status == "rate_limited") {
                            LicenseManager.lastConnectionStatus = "rate_limited"
                            val now = LicenseManager.trustedNow(ctx)
                            store.getPreferences(ctx).edit().putLong("last_server_error_millis", now).apply()
                            return null
                        }
                        // Only known status values are accepted.
                        if (status !in LicenseManager.VALID_STATUSES) {
                            // A signed but unrecognised status is labelled server_busy rather than
                            // server_error.
                            LicenseManager.lastConnectionStatus = "server_busy"
                            val now = LicenseManager.trustedNow(ctx)
                            store.getPreferences(ctx).edit().putLong("last_server_error_millis", now).apply()
                            return null
                        }
                        // Stores the update hint sent by the server.
                        val latestCode = json.optInt("latestVersionCode", 0)
                        val updateUrl = json.optString("updateUrl", "")
                        if (latestCode > 0) {
                            store.getPreferences(ctx).edit()
                                .putInt("latest_version_code", latestCode)
                                .putString("update_url", updateUrl)
                                .apply()
                        }
                        DiaryLogger.init(ctx)
                        DiaryLogger.log("LICENSE", "checked with server: $status, $daysRemaining days (signature OK)")
                        // Exceptions from the policy step are ignored, so they cannot turn a
                        // verified answer into a failure.
                        try { PhoneCheck.applyPolicy(ctx, json, status) } catch (e: Exception) {}
                        // The expiry is written only when positive; otherwise the stored value is
                        // left as it was.
                        if (expiresAtMillis > 0L) {
                            store.getPreferences(ctx).edit().putLong("expires_at_millis", expiresAtMillis).apply()
                        }
                        // "none" marks a check that passed every step.
                        LicenseManager.lastConnectionStatus = "none"
                        // The status becomes the label and the day count becomes the value; the
                        // success block below casts them back to String and Number.
                        return LabelledValue(status, daysRemaining)
                    } catch (e: Exception) {
                        e.message
                        LicenseManager.lastConnectionStatus = "server_error"
                        val now = LicenseManager.trustedNow(ctx)
                        store.getPreferences(ctx).edit().putLong("last_server_error_millis", now).apply()
                        return null
                    }
                }

                // Connecting is tried twice; once a response code has been read, the
                // answer is handled without another attempt.
                var conn: HttpURLConnection? = null
                // code stays 0 when no attempt reaches a response.
                var code = 0
                var lastError: Exception? = null
                // Only an exception while opening the connection or reading the response code
                // leads to a second try, and there is no delay before it. Each try opens a new
                // connection.
                for (attempt in 1..2) {
                    try {
                        val url = URL(baseUrl + appChainParam)
                        val connection = url.openConnection() as HttpURLConnection
                        connection.connectTimeout = 10000
                        connection.readTimeout = 15000
                        connection.requestMethod = "GET"
                        // Reading responseCode sends the request. A 4xx or 5xx code is returned
                        // rather than thrown, so it is not retried.
                        code = connection.responseCode
                        conn = connection
                        break
                    } catch (e: Exception) {
                        lastError = e
                    }
                }

                val connection = conn
                // The status network is set only when both attempts threw.
                val result: LabelledValue? = if (connection != null) {
                    verifyResponse(connection, code)
                } else {
                    lastError?.message
                    LicenseManager.lastConnectionStatus = "network"
                    null
                }

                // On success, stores the confirmed status and reseeds the integrity
                // seal and the clock anchor.
                if (result != null) {
                    // An accepted answer clears the error timestamp back to 0.
                    store.getPreferences(ctx).edit().putLong("last_server_error_millis", 0L).apply()
                    // Only trial and active clear expired_arrival_total and set
                    // license_ever_activated; other accepted statuses leave both untouched.
                    if (result.label == "trial" || result.label == "active") {
                        store.getPreferences(ctx).edit()
                            .remove("expired_arrival_total").apply()
                        store.getPreferences(ctx).edit().putBoolean("license_ever_activated", true).apply()
                    }
                    val resolvedStatus = result.label as String
                    val resolvedDays = (result.value as Number).toInt()
                    store.getPreferences(ctx).edit()
                        .putString("license_status", resolvedStatus)
                        .putInt("license_days_remaining", resolvedDays)
                        .putLong("license_last_check_success", System.currentTimeMillis())
                        .apply()
                    // The integrity value is computed from the same status and day count that were
                    // just stored, and it is saved beside them.
                    val integrity = LicenseManager.signLicense(resolvedDays, ctx, resolvedStatus)
                    store.getPreferences(ctx).edit().putString("license_integrity_hmac", integrity).apply()
                    // Both clock readings are taken together. elapsedRealtime counts from boot and
                    // does not change when the wall clock is set, so the pair records both clocks
                    // at one moment.
                    val nowMs = System.currentTimeMillis()
                    val nowEs = SystemClock.elapsedRealtime()
                    store.getPreferences(ctx).edit()
                        .putLong("clock_anchor_wall", nowMs)
                        .putLong("clock_anchor_elapsed", nowEs)
                        .apply()
                }
                // The kind 7 task is posted on every path, including failure, in which case it
                // carries a null result.
                Handler(Looper.getMainLooper()).post(
                    TaskRunnable(cb, 7, result)
                )
            }
            7 -> {
                // Reports whether the license check produced a result.
                val cb = target as Callback<Boolean>
                // The callback gets true for any accepted status, not only trial or active, and
                // false when the check gave no result.
                cb.onResult(payload as LabelledValue? != null)
            }
            8 -> {
                // Runs the activity task on the UI thread when a release is found.
                val url = target as String
                val ma = payload as MainActivity
                // The lookup runs on whatever thread executes this task; only the follow-up
                // ActivityTask is moved to the UI thread, and only when a release is found.
                val release = AppHelpers.findLatestRelease(url, false)
                if (release != null) ma.runOnUiThread(ActivityTask(ma, 0))
            }
            9 -> {
                // Update dot pulse animation, continued by the end action.
                val ma = target as MainActivity
                val updateDot = payload as ImageView
                // Clearing isUpdateDotPulsing stops new steps from starting here; a step that is
                // already running still finishes and fires its end action.
                if (ma.isUpdateDotPulsing) {
                    // Each step animates the dot back to full opacity and normal scale over 750
                    // ms.
                    updateDot.animate()
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(750L)
                        .withEndAction(
                            ActivityTask(ma, 2)
                        )
                        .start()
                }
            }
            10 -> {
                val screen = target as LayoutScreen
                val root = payload as LinearLayout
                // The root layout is handed to the screen's onRootReady callback.
                screen.onRootReady.onResult(root)
            }
            11 -> {
                val dlg = target as PinDialog
                val pin = payload as String
                // The dialog passes itself to its own onComplete together with the entered pin.
                dlg.onComplete(dlg, pin)
            }
        }
    }
}
