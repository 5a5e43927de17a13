/*
 * Deferred call to UssdAccessibilityService.send with the stored amount and reason, passing the
 * stored delay plus 150; a delay of 300 reaches send as 450.
 */
package app.ui;

import com.example.exchangeautomation.UssdAccessibilityService;

public final class DelayedSendRunnable implements Runnable {
    public final UssdAccessibilityService service;
    public final String amount;
    public final String reason;
    public final long delay;

    public DelayedSendRunnable(UssdAccessibilityService service, String amount, String reason, long delay) {
        this.service = service;
        this.amount = amount;
        this.reason = reason;
        this.delay = delay;
    }

    @Override
    public final void run() {
        service.send(delay + 150L, amount, reason);
    }
}
