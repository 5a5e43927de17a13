/*
 * A transfer to a recipient in background mode: the accessibility service checks the balance,
 * then dials the transfer with the PIN in the code, so no popup needs answering.
 */
package core

import app.ui.AccountInput
import app.ui.ErrorKind
import app.ui.RateParser
import app.ui.UssdReply
import com.example.exchangeautomation.MainActivity
import com.example.exchangeautomation.UssdAccessibilityService

class DirectTransfer(
    val activity: MainActivity,
    val number: String,
    val params: AccountInput,
    val isMerchant: Boolean,
    val completion: TransferCompletion
) : (Boolean) -> Unit {
    /** retry marks a second attempt after the first found the service busy. */
    override fun invoke(retry: Boolean) {
        val service = UssdAccessibilityService.instance
        if (service == null) {
            completion.finish(UssdReply.failure(ErrorKind.OUTAGE, "the accessibility service is off"), null)
            return
        }
        if (service.busy) {
            if (retry) completion.finish(UssdReply.failure(ErrorKind.OUTAGE, "USSD stayed busy"), null)
            else activity.handler.postDelayed({ invoke(true) }, 5000L)
            return
        }
        UssdAccessibilityService.allowedUntil = maxOf(UssdAccessibilityService.allowedUntil, System.currentTimeMillis() + 5 * 60_000L)
        service.checkBalance { balance ->
            val amount = balance?.let { RateParser.formatRate(it) }
            if (amount == null) {
                completion.finish(UssdReply.failure(ErrorKind.OUTAGE, "nothing to send"), null)
                return@checkBalance
            }
            val code = MainActivity.resolveCode(params.serviceCode, isMerchant)
            val recipient = AccountInput.copy(params, code, number, null, null, 12)
            service.transfer(recipient, amount, isMerchant, inline = true) { reply -> completion.finish(reply, amount) }
        }
    }
}
