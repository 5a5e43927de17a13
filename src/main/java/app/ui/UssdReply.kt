/*
 * What a carrier reply means once a USSD exchange has ended: a confirmed transfer (with its
 * transaction id when the reply gives one) or a failure of one ErrorKind. The PIN-limit reply is a
 * PIN failure that also pauses USSD.
 */
package app.ui

data class UssdReply(val ok: Boolean, val kind: ErrorKind?, val text: String, val tix: String?, val pinLimit: Boolean = false) {
    companion object {
        private val tixPattern = Regex("Tix[:\\s#]*([0-9]+)", RegexOption.IGNORE_CASE)
        private val lockedPattern = Regex("KAAFI.*(xiran|xirmay|locked)", RegexOption.IGNORE_CASE)
        private val wrongPinPattern = Regex("PIN.*(khalad|wrong|incorrect)", RegexOption.IGNORE_CASE)
        private val sentPattern = Regex("u dirtay|waa lagu guuleystay|successful", RegexOption.IGNORE_CASE)

        @JvmStatic
        fun failure(kind: ErrorKind, text: String) = UssdReply(false, kind, text, null)

        /** Reads a transfer's last reply. */
        @JvmStatic
        fun classify(text: String): UssdReply = when {
            PinLimitGuard.matchesPinLimit(text) -> UssdReply(false, ErrorKind.PIN, text, null, pinLimit = true)
            lockedPattern.containsMatchIn(text) -> failure(ErrorKind.LOCKED, text)
            wrongPinPattern.containsMatchIn(text) -> failure(ErrorKind.PIN, text)
            sentPattern.containsMatchIn(text) -> UssdReply(true, null, text, tixPattern.find(text)?.groupValues?.get(1))
            else -> failure(ErrorKind.OUTAGE, text)
        }
    }
}
