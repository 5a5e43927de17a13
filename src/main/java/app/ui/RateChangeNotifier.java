/*
 * onRateSample keeps all its state in the "rate_watch" preferences. Per direction, it stores the
 * adopted rate under "rate_" plus direction and a pending candidate with its count under the
 * "cand_" and "cand_n_" keys. It also keeps one shared banner text, its time and a dismissed flag.
 * Adopting a change rewrites the banner, logs it and posts a notification on the "rate_change"
 * channel.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.example.exchangeautomation.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

// Watches the bank's exchange rate and announces a change with a banner and its own notification.
// A new value is adopted only after it has been seen on two readings in a row.
public abstract class RateChangeNotifier {

    /**
     * Group 1 is the dollar amount and group 2 the shilling amount, which may contain commas. The
     * second pattern holds them in reverse order.
     */
    public static final Regex dollarToSlshPattern = new Regex("\\$\\s*([0-9]+(?:\\.[0-9]+)?)\\s*u\\s*sariftay\\s*SLSH\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)");
    public static final Regex slshToDollarPattern = new Regex("SLSH\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*u\\s*sariftay\\s*\\$\\s*([0-9]+(?:\\.[0-9]+)?)");
    public static final DecimalFormat wholeNumberFormat = new DecimalFormat("#,##0", new DecimalFormatSymbols(Locale.US));

    // Records one reading for a direction; only readings for exactly one unit are used.
    public static void onRateSample(Context ctx, String direction, double ratio, double rate) {
        // The 0.00001 tolerance absorbs floating error, so a ratio of 1.000004 still counts while
        // 2.0 is dropped.
        if (Math.abs(ratio - 1.0) > 0.00001) return;
        // Rates are kept as whole numbers: 8650.4 is stored as 8650 and 8650.5 as 8651.
        int raw = (int) Math.round(rate);
        SharedPreferences p = ctx.getSharedPreferences("rate_watch", Context.MODE_PRIVATE);
        // One-time switch to the dollar-only watch: clears the older stored rates and candidates.
        if (!p.getBoolean("dollar_only_v1", false)) {
            p.edit().putBoolean("dollar_only_v1", true)
                    .remove("rate_to_slsh").remove("rate_to_usd")
                    .remove("cand_to_slsh").remove("cand_to_usd")
                    .remove("cand_n_to_slsh").remove("cand_n_to_usd")
                    .putBoolean("banner_dismissed", true).apply();
        }
        int last = p.getInt("rate_".concat(direction), 0);
        // A stored 0 means no rate yet, so a reading that rounds to 0 is stored and treated as a
        // first sight again next time.
        if (last == 0) { p.edit().putInt("rate_".concat(direction), raw).apply(); return; } // first sight adopts silently
        if (raw == last) {
            // A reading equal to the adopted rate cancels any pending candidate, so a change must
            // be seen twice without the old value in between.
            p.edit().remove("cand_".concat(direction)).remove("cand_n_".concat(direction)).apply();
            return;
        }
        // Example with 8600 adopted: a reading of 8650 stores candidate 8650 with count 1, and
        // another 8650 gives count 2 and is adopted. An 8700 in between would restart the count at
        // 1 for 8700.
        int n = p.getInt("cand_".concat(direction), 0) == raw ? p.getInt("cand_n_".concat(direction), 0) + 1 : 1;
        if (n < 2) { // seen once: keep as a candidate, do not announce yet
            p.edit().putInt("cand_".concat(direction), raw).putInt("cand_n_".concat(direction), n).apply();
            return;
        }
        p.edit().putInt("rate_".concat(direction), raw)
                .remove("cand_".concat(direction)).remove("cand_n_".concat(direction)).apply();
        // Any direction other than "to_slsh" gets the shilling-to-dollar label.
        String dirLabel = direction.equals("to_slsh") ? "$ → Shilling" : "Shilling → $";
        String line = dirLabel + ": " + wholeNumberFormat.format(last) + " → " + wholeNumberFormat.format(raw);
        SharedPreferences bp = ctx.getSharedPreferences("rate_watch", Context.MODE_PRIVATE);
        String existing = bp.getString("banner", "");
        // A recent, undismissed banner keeps its other lines (minus this direction's older ones);
        // otherwise the banner is replaced.
        String kept = "";
        if (existing == null) existing = "";
        // Thirty minutes is 1,800,000 ms. An older or dismissed banner is replaced by just the new
        // line.
        if (System.currentTimeMillis() - bp.getLong("banner_at", 0) < 30 * 60 * 1000
                && !bp.getBoolean("banner_dismissed", false)) {
            Iterable<String> lines = StringsKt.lines(existing);
            ArrayList<String> kept2 = new ArrayList<>();
            for (String l : lines) if (!StringsKt.isBlank(l) && !StringsKt.startsWith(l, dirLabel, false)) kept2.add(l);
            kept = String.join("\n", kept2);
        }
        String fresh = (kept == null || kept.isEmpty()) ? line : kept + "\n" + line;
        // The banner is stored before the notification is attempted, so it survives any failure
        // below.
        bp.edit().putString("banner", fresh).putLong("banner_at", System.currentTimeMillis())
                .putBoolean("banner_dismissed", false).apply();
        AppLog.log("RATE", "bank rate changed: " + line);
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm == null) return;
            // Android fixes a channel's sound once the channel is created, so the chime is set
            // only on first creation.
            if (nm.getNotificationChannel("rate_change") == null) {
                Uri snd = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.rate_change_chime);
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                NotificationChannel ch = new NotificationChannel("rate_change", "Bank rate changes", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("When the bank changes the exchange rate. Has its own chime.");
                ch.setSound(snd, aa);
                nm.createNotificationChannel(ch);
            }
            PendingIntent pi = PendingIntent.getActivity(ctx, 7,
                    ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "rate_change");
            builder.setSmallIcon(R.drawable.ic_stat_arnab);
            builder.setContentTitle("Bank rate changed");
            builder.setContentText(fresh.replace("\n", " · "));
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(fresh);
            builder.setStyle(style);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setContentIntent(pi);
            builder.setAutoCancel(true);
            Notification n2 = builder.build();
            // The fixed id 2101 makes each new change replace the earlier notification instead of
            // stacking.
            nm.notify(2101, n2);
        } catch (Exception ignored) { /* notifying is best-effort */ }
    }

}
