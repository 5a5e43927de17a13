/*
 * Reads the carrier's and the bank's SMS. Only messages from a trusted sender id count. A payment
 * confirmation (amount, payer, Tix) is handled off the main thread through BackgroundTask and goes
 * to the log as received money and to the count of today's customers. A bank deposit goes to the
 * log as collected through the bank. An exchange-rate notice for one dollar is a rate sample for
 * RateChangeNotifier.
 */
package com.example.exchangeautomation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import app.data.AppDatabase
import app.ui.ActivityLog
import app.ui.AppLog
import app.ui.BackgroundTask
import app.ui.DepositPatterns
import app.ui.Notifications
import app.ui.RateChangeNotifier
import app.ui.SoundManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        if (messages.isEmpty()) return
        val sender = messages[0].originatingAddress ?: return
        AppLog.init(context)
        if (!Notifications.isAllowedCode(sender)) {
            AppLog.log("SMS", "ignored a message from an untrusted sender")
            return
        }
        val body = messages.joinToString("") { it.messageBody ?: "" }
        val confirmation = confirmationPattern.matcher(body)
        if (confirmation.find()) {
            val pending = goAsync()
            Thread(BackgroundTask(this, context, confirmation, body, pending)).start()
            return
        }
        val deposit = DepositPatterns.kuShubtePattern.find(body) ?: DepositPatterns.xisaabPattern.find(body)
        if (deposit != null) {
            val amount = deposit.groupValues[1]
            ActivityLog.record(context, "success", "bank", amount, "bank deposit", null)
            AppLog.log("SMS", "bank deposit of $$amount")
            return
        }
        RateChangeNotifier.dollarToSlshPattern.find(body)?.let {
            RateChangeNotifier.onRateSample(context, "to_slsh", number(it.groupValues[1]), number(it.groupValues[2]))
            return
        }
        RateChangeNotifier.slshToDollarPattern.find(body)?.let {
            RateChangeNotifier.onRateSample(context, "to_usd", number(it.groupValues[2]), number(it.groupValues[1]))
        }
    }

    companion object {
        /** Sender ids in the normalized form of Notifications.isAllowedCode. */
        @JvmField
        val trustedSenderIds = setOf("TELESOM", "ZAAD", "KAAFI")

        /** "Waxaad $5.00 ka heshay 252634567890 ... Tix: 1234": amount, payer and Tix. */
        @JvmField
        val confirmationPattern: Pattern =
            Pattern.compile("Waxaad\\s*\\$\\s*([0-9]+(?:\\.[0-9]+)?)\\s*ka\\s*heshay\\s*([0-9]{4,15}).*?Tix[:\\s#]*([0-9]+)", Pattern.DOTALL)

        private fun number(text: String): Double = text.replace(",", "").toDouble()

        /** Records a confirmed payment once (by its Tix) and counts its payer among today's customers. */
        @JvmStatic
        fun handleConfirmationSms(context: Context, amount: String, payer: String, tix: String, body: String) {
            if (AppDatabase.get(context).appDao().countTix(tix) > 0) {
                AppLog.log("SMS", "payment Tix $tix was already logged")
                return
            }
            ActivityLog.record(context, "received", "sms", amount, "from $payer", tix)
            AppLog.log("SMS", "received $$amount (Tix $tix): " + body.length + " characters")
            val prefs = context.applicationContext.getSharedPreferences("customers_today", Context.MODE_PRIVATE)
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            synchronized(this) {
                val seen = if (prefs.getString("day", "") == today) HashSet(prefs.getStringSet("seen", emptySet())!!) else HashSet()
                seen.add(payer)
                prefs.edit().putString("day", today).putStringSet("seen", seen).apply()
            }
            SoundManager.playAway(context)
        }
    }
}
