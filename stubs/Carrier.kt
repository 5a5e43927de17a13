/*
 * Stand-in for the carrier (Telesom) and the phone's dialer, for runs under Robolectric: a device
 * and a network that can't be had here. It answers the USSD codes the app dials with popups that
 * the app's accessibility service reads, keeps a wallet balance that transfers really move, and
 * sends its SMS as SMS_RECEIVED broadcasts with real PDUs.
 *
 * Codes: "<code>#" answers the balance ("Hadhaag: $12.34"); "<code>*<number>*<amount>#" asks for
 * the PIN, then sends; with "*<pin>" before the "#" it sends at once; "*883*<merchant>*<amount>#"
 * pays a merchant through the bank (KAAFI): it asks for the bank account, then the PIN, and locks
 * after three wrong PINs. pinLimit makes every PIN answer "pin limit reached".
 */
package stubs

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class Carrier(val app: Application, var pin: String = "1234", balance: String = "12.34") {
    /** The wallet's balance in dollars. */
    var balance: BigDecimal = BigDecimal(balance)
    /** What each number received through this carrier. */
    val received = HashMap<String, BigDecimal>()
    /** Every code dialled, in order. */
    val dialled = ArrayList<String>()
    var pinLimit = false
    var bankAccount = "4455667788"
    var bankFails = 0
    var kaafiLocked = false
    private var tix = 70010000

    private class Popup(val text: String, val input: Boolean, val onAnswer: ((String) -> Popup)?)

    private var showing: Popup? = null
    private var due: Popup? = null
    private var typed = ""
    private val money = DecimalFormat("0.00", DecimalFormatSymbols(Locale.US))

    /** Answers what was dialled and what the service typed since the last call. */
    fun pump() {
        // Only calls are the dialer's; any other started activity stays for whoever looks.
        while (true) {
            val intent = shadowOf(app).peekNextStartedActivity() ?: break
            if (intent.action != Intent.ACTION_CALL || intent.data?.scheme != "tel") break
            shadowOf(app).nextStartedActivity
            due = answer(Uri.decode(intent.data!!.schemeSpecificPart))
        }
        val next = due ?: return
        due = null
        show(next)
    }

    private fun money(amount: BigDecimal) = "$" + money.format(amount)

    private fun final(text: String) = Popup(text, false, null)

    private fun answer(code: String): Popup {
        dialled.add(code)
        val parts = code.removeSuffix("#").split("*").drop(1)
        if (parts.size == 1) return final("ZAAD: Hadhaag: " + money(balance))
        if (parts.size < 3) return final("Code-kan lama garanayo (unknown code).")
        val number = parts[1]
        val amount = parts[2].toBigDecimalOrNull() ?: return final("Lacagta waa khalad (wrong amount).")
        if (parts[0] == "883") {
            if (kaafiLocked) return final("KAAFI: adeegga bangiga waa xiran (locked). Wac 333.")
            return Popup("KAAFI: Geli lambarka xisaabta bangiga", true) { account ->
                Popup("KAAFI: Geli PIN-ka bangiga si aad " + money(amount) + " u bixiso", true) { typedPin -> bankPay(account, typedPin, number, amount) }
            }
        }
        if (parts.size >= 4) return send(parts[3], number, amount)
        return Popup("ZAAD: Geli PIN-kaaga si aad " + money(amount) + " ugu dirto " + number, true) { typedPin -> send(typedPin, number, amount) }
    }

    private fun send(typedPin: String, number: String, amount: BigDecimal): Popup {
        if (pinLimit) return final("Telesom: pin limit reached. Isku day mar dambe.")
        if (typedPin != pin) return final("ZAAD: PIN-ka waa khalad (wrong PIN).")
        if (amount > balance) return final("ZAAD: Haraagaagu kuma filna (not enough balance).")
        balance -= amount
        received[number] = (received[number] ?: BigDecimal.ZERO) + amount
        tix++
        return final("ZAAD: Waxaad " + money(amount) + " u dirtay " + number + ". Tix: " + tix + ". Hadhaag: " + money(balance))
    }

    private fun bankPay(account: String, typedPin: String, merchant: String, amount: BigDecimal): Popup {
        if (pinLimit) return final("Telesom: pin limit reached. Isku day mar dambe.")
        if (account != bankAccount || typedPin != pin) {
            bankFails++
            if (bankFails >= 3) {
                kaafiLocked = true
                return final("KAAFI: adeegga bangiga waa xiran (locked) PIN khalad awgeed. Wac 333.")
            }
            return final("KAAFI: PIN-ka bangiga waa khalad (wrong PIN).")
        }
        bankFails = 0
        return send(pin, merchant, amount)
    }

    /** Telesom lifts the bank lock (the customer called 333). */
    fun unlockKaafi() {
        kaafiLocked = false
        bankFails = 0
    }

    private fun show(popup: Popup) {
        val service = com.example.exchangeautomation.UssdAccessibilityService.instance ?: return
        showing = popup
        typed = ""
        val root = AccessibilityNodeInfo.obtain()
        root.packageName = "com.android.phone"
        root.className = "android.app.AlertDialog"
        val message = AccessibilityNodeInfo.obtain()
        message.className = "android.widget.TextView"
        message.text = popup.text
        shadowOf(root).addChild(message)
        if (popup.input) {
            val field = AccessibilityNodeInfo.obtain()
            field.className = "android.widget.EditText"
            field.isEditable = true
            shadowOf(field).setOnPerformActionListener { action, args -> onField(action, args) }
            shadowOf(root).addChild(field)
            shadowOf(root).addChild(button("Cancel") { close() })
            shadowOf(root).addChild(button("Send") { submit() })
        } else {
            shadowOf(root).addChild(button("OK") { close() })
        }
        shadowOf(service).setRootInActiveWindow(root)
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        event.packageName = "com.android.phone"
        service.onAccessibilityEvent(event)
    }

    private fun button(label: String, onClick: () -> Unit): AccessibilityNodeInfo {
        val node = AccessibilityNodeInfo.obtain()
        node.className = "android.widget.Button"
        node.text = label
        node.isClickable = true
        shadowOf(node).setOnPerformActionListener { action, _ ->
            if (action == AccessibilityNodeInfo.ACTION_CLICK) onClick()
            true
        }
        return node
    }

    private fun onField(action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
            typed = args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.toString() ?: ""
        }
        return true
    }

    private fun submit() {
        val popup = showing ?: return
        close()
        popup.onAnswer?.let { due = it(typed) }
    }

    private fun close() {
        showing = null
        com.example.exchangeautomation.UssdAccessibilityService.instance?.let { shadowOf(it).setRootInActiveWindow(null) }
    }

    /** A popup the user left open, which the app must wait for. */
    fun showForeignPopup(text: String) {
        show(final(text))
    }

    /** Delivers an SMS from sender to the phone as the radio would. */
    fun sendSms(sender: String, text: String) {
        val pdus = SmsPdu.deliver(sender, text)
        val intent = Intent("android.provider.Telephony.SMS_RECEIVED")
        intent.putExtra("pdus", pdus.toTypedArray<Any>())
        intent.putExtra("format", "3gpp")
        app.sendBroadcast(intent)
    }
}
