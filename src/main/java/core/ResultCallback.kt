/*
 * Where a foreground USSD request's outcome goes: kind 0 finishes a recipient's transfer.
 */
package core

import app.ui.UssdReply

class ResultCallback(val kind: Int, val completion: TransferCompletion) {
    fun onReply(reply: UssdReply, amount: String?) {
        when (kind) {
            0 -> completion.finish(reply, amount)
        }
    }
}
