package com.example.exchangeautomation

import android.app.Application
import app.ui.AppSettings
import app.ui.Notifications
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubs.Phone

/** Starts the app as a user would find it, on a fresh phone stand-in. */
object TestApp {
    /** Static state that a new process would start without. */
    fun resetProcess() {
        fun clear(owner: Class<*>, field: String, value: Any?) {
            val f = owner.getDeclaredField(field)
            f.isAccessible = true
            f.set(null, value)
        }
        clear(Notifications::class.java, "prefs", null)
        clear(app.ui.AppLog::class.java, "diaryDir", null)
        clear(MainActivity::class.java, "watchdogStarted", false)
        clear(app.ui.PinLimitGuard::class.java, "pausedUntil", 0L)
        clear(app.ui.PinLimitGuard::class.java, "lastNotifiedAt", 0L)
        UssdAccessibilityService.instance = null
        UssdAccessibilityService.allowedUntil = 0L
        UssdAccessibilityService.pendingTexts.clear()
        app.ui.ReportLog.reportLogUs = null
        app.ui.SoundManager.soundPool = null
        app.ui.SoundManager.soundIds.clear()
        app.ui.SoundManager.loadedIds.clear()
        app.ui.SoundManager.nextPlayTime = 0L
        app.ui.SoundManager.warmedUp = false
        app.ui.UssdRunner.failCount = 0
        app.ui.UssdRunner.recentTries.clear()
        // The activities of earlier tests are gone with their process: AppCompat forgets them.
        val delegates = androidx.appcompat.app.AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
        delegates.isAccessible = true
        (delegates.get(null) as MutableCollection<*>).clear()
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    fun phone(permissions: Boolean = true): Phone {
        resetProcess()
        val phone = Phone(RuntimeEnvironment.getApplication())
        if (permissions) phone.grantPermissions().enableAccessibility()
        return phone.battery(80, true)
    }

    fun account(app: Application) {
        AppSettings.prefs(app).edit().putString("service_code", "*220").putString("wallet_number", "0634111222")
            .putString("wallet_pin", "1234").putString("bank_account", "4455667788")
            .putString("dest_kind", "PHONE").putString("dest_number", "0634000001").apply()
    }

    fun start(phone: Phone, withAccount: Boolean = true): MainActivity {
        if (withAccount) account(phone.app)
        AppSettings.prefs(phone.app).edit().putBoolean("onboarded", true).apply()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        phone.tick(200)
        return activity
    }

    /**
     * Lets the app's own threads (update and licence checks, uploads, SMS work) end with the test.
     * Robolectric empties the main looper between tests; what such a thread posts later would run
     * in the next test before its phone makes frames wait for the clock, and the update dot's pulse
     * would then run frame after frame for ever.
     */
    fun finish() {
        fun running() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Thread-") && it.isAlive }
        // Up to 30 s of real time: the clock that this package reads stands still here.
        repeat(300) { running().firstOrNull()?.join(100) ?: return }
        throw AssertionError("still running: " + running().map { it.stackTrace.take(3) })
    }

    /** The view and everything under it. */
    fun all(view: android.view.View): List<android.view.View> =
        listOf(view) + if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    fun texts(view: android.view.View): List<String> = all(view).filterIsInstance<android.widget.TextView>().map { it.text.toString() }
}
