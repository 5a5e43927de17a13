/*
 * The start: launches MainActivity under Robolectric, on a phone stand-in with the carrier and the
 * local servers of stubs/, and takes the steps given in -Dsteps as a user would. After each step it
 * saves a PNG of the screen to target/host/ and prints the texts that show. Run it as the README
 * says; it is left out of the test run.
 *
 * Steps, separated by ";":
 *   tap:<view id>       taps a view of the screen by its id name, such as tap:toolbar_icon_button
 *   press:<text>        taps the button or view showing that text, also in dialogs and sheets
 *   type:<view id>=<t>  types t into a field; in a dialog, type:#<n>=<t> types into its n-th field
 *   swipe-edge          drags from the left edge to open the drawer
 *   wait:<seconds>      lets that much time pass, with the carrier answering
 *   sms:<sender>:<text> the carrier delivers an SMS
 *   balance:<dollars>   sets the wallet's balance at the carrier
 *   battery:<percent>[:charging]
 *   back                presses Back
 *   preset:account      enters the account as setup would (code *220, a number, PIN 1234,
 *                       destination 0634000001), so automation can be turned on at once
 *   preset:log          adds three transfers to today's log
 */
package host

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.ui.ActivityLog
import app.ui.AppSettings
import com.example.exchangeautomation.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.LocalHttps
import stubs.Phone
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class HostRun {
    private lateinit var activity: MainActivity
    private lateinit var phone: Phone

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        LocalHttps.start()
        phone = Phone(app).grantPermissions().enableAccessibility().battery(80, true)
        AppSettings.prefs(app).edit().putBoolean("onboarded", System.getProperty("onboarding") == null).apply()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        phone.tick(500)
        val out = File("target/host")
        out.deleteRecursively()
        out.mkdirs()
        shoot(File(out, "step-00-start.png"), "start")
        val steps = (System.getProperty("steps") ?: "").split(";").map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { i, step ->
            perform(step)
            phone.tick(300)
            val name = String.format("step-%02d-%s.png", i + 1, step.substringBefore(':').replace(Regex("[^a-z-]"), ""))
            shoot(File(out, name), step)
        }
    }

    private fun perform(step: String) {
        val verb = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (verb) {
            "tap" -> viewById(arg).performClick()
            "press" -> viewByText(arg).performClick()
            "type" -> {
                val (target, text) = arg.split('=', limit = 2)
                val field = if (target.startsWith("#")) fields()[target.drop(1).toInt()] else viewById(target) as EditText
                field.setText(text)
            }
            "swipe-edge" -> swipeEdge()
            "wait" -> phone.tick((arg.toDouble() * 1000).toLong())
            "sms" -> phone.carrier.sendSms(arg.substringBefore(':'), arg.substringAfter(':'))
            "balance" -> phone.carrier.balance = arg.toBigDecimal()
            "battery" -> phone.battery(arg.substringBefore(':').toInt(), arg.endsWith(":charging"))
            "back" -> {
                val dialog = ShadowDialog.getLatestDialog()
                @Suppress("DEPRECATION")
                if (dialog != null && dialog.isShowing) dialog.onBackPressed() else activity.onBackPressedDispatcher.onBackPressed()
            }
            "preset" -> preset(arg)
            else -> throw IllegalArgumentException("unknown step: $step")
        }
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

    private fun viewByText(text: String): View =
        roots().reversed().flatMap { all(it) }.firstOrNull { it is TextView && it.isShown && it.text.toString().equals(text, true) }
            ?: throw IllegalArgumentException("nothing shows \"$text\"")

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
    }
}
