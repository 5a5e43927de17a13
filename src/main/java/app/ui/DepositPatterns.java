/*
 * Two shared patterns for deposit texts: a "$" amount before "ku shubtey bank", and a "USD" amount
 * before "ayaa dhigatay xisaabtaada bang".
 */
package app.ui;

// Bank deposit messages; group 1 is the dollar amount.
public abstract class DepositPatterns {

    public static final f2.h_2 kuShubtePattern = new f2.h_2("\\$\\s*([0-9]+(?:\\.[0-9]+)?)\\s*ku\\s*shubtey\\s*bank", 0);
    public static final f2.h_2 xisaabPattern = new f2.h_2("USD\\s*([0-9]+(?:\\.[0-9]+)?)\\s*ayaa\\s*dhigatay\\s*xisaabtaada\\s*bang", 0);

}
