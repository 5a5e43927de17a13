/*
 * Stand-in for the phone the app runs on, under Robolectric: it grants the app's permissions,
 * switches its accessibility service on (and connects it, as the system would), sets the battery,
 * and lets time pass with the carrier answering in between; its audio system finishes loading
 * each sound sample the app loads. A device can't be had here.
 */
package stubs

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.SoundPool
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.SparseIntArray
import app.ui.SoundManager
import com.example.exchangeautomation.UssdAccessibilityService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

class Phone(val app: Application) {
    val carrier = Carrier(app)
    var service: UssdAccessibilityService? = null

    init {
        // Frames come with the clock, as on a phone, so an endless animation (the update dot's
        // pulse) does not keep the looper busy for ever.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // The phone's clock starts at today's time and then moves only as time is let pass.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // The app is installed signed with the release key of the update stand-in.
        val cert = File(System.getProperty("stubs.dir", "target/stubs"), "release.crt")
        if (cert.exists()) {
            val signing = SigningInfo()
            shadowOf(signing).setSignatures(arrayOf(Signature(cert.readBytes())))
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        }
    }

    fun grantPermissions(): Phone {
        shadowOf(app).grantPermissions(
            Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS
        )
        return this
    }

    /** Switches the accessibility service on in Settings and connects it. */
    fun enableAccessibility(): Phone {
        val name = ComponentName(app, UssdAccessibilityService::class.java).flattenToString()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, name)
        val created = Robolectric.buildService(UssdAccessibilityService::class.java).create().get()
        val connect = AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
        connect.isAccessible = true
        connect.invoke(created)
        service = created
        return this
    }

    fun battery(percent: Int, charging: Boolean): Phone {
        val intent = Intent(Intent.ACTION_BATTERY_CHANGED)
        intent.putExtra(BatteryManager.EXTRA_LEVEL, percent)
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100)
        intent.putExtra(BatteryManager.EXTRA_STATUS, if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING)
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, if (charging) BatteryManager.BATTERY_PLUGGED_AC else 0)
        app.sendStickyBroadcast(intent)
        return this
    }

    /** Lets millis pass in steps of 100 ms; the carrier answers between steps. */
    fun tick(millis: Long) {
        var left = millis
        while (left > 0) {
            val step = minOf(100L, left)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            carrier.pump()
            loadSamples()
            shadowOf(Looper.getMainLooper()).idle()
            left -= step
        }
    }

    private var pool: SoundPool? = null
    private val loaded = HashSet<Int>()

    /** Reports each sample that the app loaded into its SoundPool as loaded. */
    private fun loadSamples() {
        val current = SoundManager.soundPool ?: return
        if (current !== pool) {
            pool = current
            loaded.clear()
        }
        val samples = ReflectionHelpers.getField<SparseIntArray>(shadowOf(current), "idToRes")
        for (i in 0 until samples.size()) {
            if (loaded.add(samples.keyAt(i))) shadowOf(current).notifyResourceLoaded(samples.valueAt(i), true)
        }
    }
}
