/*
 * parseRate picks a number out of reply text with two patterns and prefers the Hadhaag-anchored
 * one. Separately, formatRate rounds a rate to whole cents and steps it down one cent through the
 * shared US-symbol amountFormat.
 */
package app.ui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

// Reads the exchange rate out of a USSD reply and formats it for display.
public abstract class RateParser {

    public static final DecimalFormat amountFormat =
            new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));

    // The rate in cents minus one cent, formatted; null when the rounded rate is below 21 cents.
    public static String formatRate(double rate) {
        // Example: 0.855 becomes 85.5 cents, rounds to 86, drops to 85 and prints "0.85". 0.21
        // gives 21, then 20, printed "0.2" because "0.##" trims the zero. 0.204 rounds to 20 and
        // returns null.
        long n = Math.round(rate * 100);
        if (n < 21) return null;
        long beforeStep = n - 1;
        if (beforeStep <= 0) return null;
        return amountFormat.format(beforeStep / 100.0);
    }

    public static final Regex hadhaagPattern = new Regex(
            "Hadhaag\\w*\\s*(?:waa|:)?\\s*\\$?\\s*([0-9]+(?:\\.[0-9]{1,4})?)");
    /**
     * Unlike the Hadhaag pattern, this one requires a decimal point, so "$5" alone never matches.
     */
    public static final Regex dollarPattern = new Regex("\\$\\s*([0-9]+\\.[0-9]{1,4})");

    // The amount after "Hadhaag" first; otherwise the last "$x.xx" in the reply.
    public static Double parseRate(String resp) {
        MatchResult anchored = hadhaagPattern.find(resp, 0);
        String anchoredAmount = anchored != null ? anchored.getGroupValues().get(1) : null;
        if (anchoredAmount != null) {
            Double a = StringsKt.toDoubleOrNull(anchoredAmount);
            if (a != null) return a;
        }
        List ms = SequencesKt.toList(dollarPattern.findAll(resp, 0));
        if (ms.isEmpty()) return null;
        MatchResult last = (MatchResult) ms.get(ms.size() - 1);
        String v = last.getGroupValues().get(1);
        return v != null ? StringsKt.toDoubleOrNull(v) : null;
    }

}
