/*
 * The start: launches MainActivity under Robolectric, on a phone stand-in with the carrier and the
 * local servers of stubs/, and takes the steps given in -Dsteps as a user would. After each step it
 * saves a PNG of the screen to target/host/ and prints the texts that show. Run it as the README
 * says; it is left out of the test run.
 *
 * Steps, separated by ";":
 *   tap:<view id>       taps a view of the screen by its id name, such as tap:toolbar_icon_button
 *   press:<text>        taps the button or view showing that text (or starting with it), also in
 *                       dialogs and sheets; an item of a list gets its item click, and a text that
 *                       no view shows picks that choice of a spinner (the card style in Settings)
 *   type:<view id>=<t>  types t into a field; in a dialog, type:#<n>=<t> types into its n-th field
 *   swipe-edge          drags from the left edge to open the drawer
 *   wait:<seconds>      lets that much time pass, with the carrier answering; background work
 *                       (downloads, uploads, the licence check) gets 10 ms of real time per 100 ms
 *   sms:<sender>:<text> the carrier delivers an SMS
 *   balance:<dollars>   sets the wallet's balance at the carrier
 *   battery:<percent>[:charging]
 *   back                presses Back
 *   allow               answers the app's permission request as a user allowing it
 *   accessibility       switches Arnab's service on in Accessibility settings
 *   pin-limit:on|off    Telesom answers every PIN with "pin limit reached", or stops doing so
 *   unlock-bank         Telesom lifts the bank (KAAFI) lock, as after the customer called 333
 *   preset:account      enters the account as setup would (code *220, a number, PIN 1234,
 *                       destination 0634000001), so automation can be turned on at once
 *   preset:log          adds three transfers to today's log
 *
 * -Dfresh=1 starts as on a new phone: no permission granted and the accessibility service off.
 * After each step it also prints what else a user would notice: the latest toast, notifications
 * posted, activities started, codes dialled, sounds played and what the local servers received.
 */
package host

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.ui.ActivityLog
import app.ui.AppSettings
import app.ui.SoundManager
import com.example.exchangeautomation.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.LocalHttps
import stubs.Phone
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class HostRun {
    private lateinit var controller: ActivityController<MainActivity>
    /** The activity on screen; a theme change recreates it. */
    private val activity: MainActivity get() = controller.get()
    private lateinit var phone: Phone

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        LocalHttps.start()
        phone = Phone(app).battery(80, true)
        if (System.getProperty("fresh") == null) phone.grantPermissions().enableAccessibility()
        AppSettings.prefs(app).edit().putBoolean("onboarded", System.getProperty("onboarding") == null).apply()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        phone.tick(500)
        val out = File("target/host")
        out.deleteRecursively()
        out.mkdirs()
        shoot(File(out, "step-00-start.png"), "start")
        val steps = (System.getProperty("steps") ?: "").split(";").map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { i, step ->
            perform(step)
            pass(300)
            val name = String.format("step-%02d-%s.png", i + 1, step.substringBefore(':').replace(Regex("[^a-z-]"), ""))
            shoot(File(out, name), step)
        }
    }

    private fun perform(step: String) {
        val verb = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (verb) {
            "tap" -> viewById(arg).performClick()
            "press" -> press(arg)
            "type" -> {
                val (target, text) = arg.split('=', limit = 2)
                val field = if (target.startsWith("#")) fields()[target.drop(1).toInt()] else viewById(target) as EditText
                field.setText(text)
            }
            "swipe-edge" -> swipeEdge()
            "wait" -> pass((arg.toDouble() * 1000).toLong())
            "sms" -> phone.carrier.sendSms(arg.substringBefore(':'), arg.substringAfter(':'))
            "balance" -> phone.carrier.balance = arg.toBigDecimal()
            "battery" -> phone.battery(arg.substringBefore(':').toInt(), arg.endsWith(":charging"))
            "back" -> {
                val dialog = ShadowDialog.getLatestDialog()
                @Suppress("DEPRECATION")
                if (dialog != null && dialog.isShowing) dialog.onBackPressed() else activity.onBackPressedDispatcher.onBackPressed()
            }
            "preset" -> preset(arg)
            "allow" -> allow()
            "accessibility" -> {
                controller.pause().stop()
                phone.enableAccessibility()
                controller.restart().resume()
            }
            "pin-limit" -> phone.carrier.pinLimit = arg == "on"
            "unlock-bank" -> phone.carrier.unlockKaafi()
            else -> throw IllegalArgumentException("unknown step: $step")
        }
    }

    /** Lets millis pass as on a phone: the clock moves in steps of 100 ms, and background threads get real time. */
    private fun pass(millis: Long) {
        var left = millis
        while (left > 0) {
            try {
                phone.tick(minOf(100L, left))
            } catch (e: NullPointerException) {
                // A theme change recreates the activity; Robolectric's recreate asks for the window
                // focus before the new window had a frame, which comes with the phone's clock.
                if (e.stackTrace.none { it.methodName == "recreate" }) throw e
                phone.tick(50)
                controller.windowFocusChanged(true).topActivityResumed(true)
            }
            Thread.sleep(10)
            takeStartedActivities()
            left -= 100
        }
    }

    private fun press(text: String) {
        val shown = roots().reversed().flatMap { all(it) }.filter { it is TextView && it.isShown }
        val view = shown.firstOrNull { (it as TextView).text.toString().equals(text, true) }
            ?: shown.firstOrNull { (it as TextView).text.toString().startsWith(text, true) }
        if (view == null) {
            for (spinner in roots().flatMap { all(it) }.filterIsInstance<Spinner>().filter { it.isShown }) {
                val choice = (0 until spinner.count).firstOrNull { spinner.adapter.getItem(it).toString().equals(text, true) }
                if (choice != null) return spinner.setSelection(choice)
            }
            throw IllegalArgumentException("nothing shows \"$text\"")
        }
        var list: View? = view
        while (list != null && list !is AbsListView) list = list.parent as? View
        if (list is AbsListView) {
            val position = list.getPositionForView(view)
            list.performItemClick(view, position, list.adapter.getItemId(position))
            return
        }
        var target: View? = view
        while (target != null && !target.isClickable) target = target.parent as? View
        (target ?: view).performClick()
    }

    private var answered: Any? = null

    private fun allow() {
        val request = shadowOf(activity).lastRequestedPermission
        require(request != null && request !== answered) { "no permission request to answer" }
        answered = request
        shadowOf(phone.app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    private fun preset(what: String) {
        val prefs = AppSettings.prefs(activity)
        when (what) {
            "account" -> prefs.edit().putString("service_code", "*220").putString("wallet_number", "0634111222")
                .putString("wallet_pin", "1234").putString("bank_account", "4455667788")
                .putString("dest_kind", "PHONE").putString("dest_number", "0634000001").apply()
            "log" -> listOf("5.00", "12.50", "3.25").forEachIndexed { i, amount ->
                ActivityLog.record(activity, "success", if (i == 1) "sms" else "ussd", amount, "preset", "7000000$i")
            }
        }
        activity.refreshDashboard()
    }

    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val names = global.getMethod("getViewRootNames").invoke(instance) as Array<String>
        return names.mapNotNull { global.getMethod("getRootView", String::class.java).invoke(instance, it) as View? }
            .filter { it.isShown }
    }

    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    private fun viewById(name: String): View {
        val id = activity.resources.getIdentifier(name, "id", activity.packageName)
        return roots().reversed().firstNotNullOfOrNull { it.findViewById<View>(id) } ?: throw IllegalArgumentException("no view $name")
    }

    private fun fields(): List<EditText> = roots().last().let { all(it) }.filterIsInstance<EditText>()

    private fun swipeEdge() {
        val menu = activity.binding.slideMenu
        val y = menu.height * 0.55f
        val down = SystemClock.uptimeMillis()
        fun event(action: Int, x: Float, at: Long) = MotionEvent.obtain(down, at, action, x, y, 0)
        menu.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 4f, down))
        for (i in 1..10) menu.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 4f + i * 60f, down + i * 16L))
        menu.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 604f, down + 176L))
        phone.tick(400)
    }

    private fun shoot(file: File, step: String) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        val at = IntArray(2)
        for (root in roots()) {
            root.getLocationOnScreen(at)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = roots().flatMap { all(it) }.filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }
            .map { it.text.toString().replace('\n', ' ') }
        println("== $step -> ${file.path}")
        texts.forEach { println("   $it") }
        noticed().forEach { println("   ! $it") }
    }

    private val started = ArrayList<String>()
    private var toast: Any? = null
    private val notified = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<Notification, Boolean>())
    private val seen = HashMap<String, Int>()

    /** Takes the activities the app started, but for the carrier's calls, which the carrier answers. */
    private fun takeStartedActivities() {
        while (true) {
            val intent = shadowOf(phone.app).peekNextStartedActivity() ?: return
            if (intent.action == Intent.ACTION_CALL) return
            shadowOf(phone.app).nextStartedActivity
            started.add("started: " + intent.action + (intent.data?.let { " $it" } ?: ""))
        }
    }

    /** What else a user would notice since the last step, one line each. */
    private fun noticed(): List<String> {
        takeStartedActivities()
        val lines = ArrayList(started)
        started.clear()
        fun <T> fresh(key: String, all: List<T>): List<T> = all.drop(seen.put(key, all.size) ?: 0)
        fresh("dialled", phone.carrier.dialled.toList()).forEach { lines.add("dialled: $it") }
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let {
            toast = it
            lines.add("toast: " + ShadowToast.getTextOfLatestToast())
        }
        val manager = phone.app.getSystemService(NotificationManager::class.java)
        for (n in shadowOf(manager).allNotifications) if (notified.add(n)) {
            lines.add("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT))
        }
        SoundManager.soundPool?.let { pool ->
            for (sound in SoundManager.sounds) {
                fresh("sound " + sound.id, shadowOf(pool).getResourcePlaybacks(sound.rawId)).forEach { lines.add("sound played: " + sound.label) }
            }
        }
        fresh("licence", LocalHttps.licence.checks.toList()).forEach { lines.add("licence server got a check: " + it.take(120)) }
        fresh("reports", LocalHttps.reports.uploads.toList()).forEach { lines.add("report server got: " + it.take(160)) }
        fresh("speed", LocalHttps.speed.uploads.toList()).forEach { lines.add("speed server got: " + it.take(160)) }
        return lines
    }
}
