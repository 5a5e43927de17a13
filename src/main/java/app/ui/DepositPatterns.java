/*
 * Two shared patterns for deposit texts: a "$" amount before "ku shubtey bank", and a "USD" amount
 * before "ayaa dhigatay xisaabtaada bang".
 */
package app.ui;

import kotlin.text.Regex;

// Bank deposit messages; group 1 is the dollar amount.
public abstract class DepositPatterns {

    public static final Regex kuShubtePattern = new Regex("\\$\\s*([0-9]+(?:\\.[0-9]+)?)\\s*ku\\s*shubtey\\s*bank");
    public static final Regex xisaabPattern = new Regex("USD\\s*([0-9]+(?:\\.[0-9]+)?)\\s*ayaa\\s*dhigatay\\s*xisaabtaada\\s*bang");

}
