/*
 * One row of the transfer log: when, what state it reached, which channel it came through, the
 * dollar amount as text, a short detail and the carrier's transaction id when one was given.
 */
package app.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "activity")
public class ActivityEntry {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long time;
    /** "sending" while a transfer runs, then "success" or "failed". */
    @NonNull
    public String status = "";
    /** The channel: "ussd", "sms", "bank" or "web". */
    @NonNull
    public String source = "";
    @NonNull
    public String amount = "";
    @NonNull
    public String detail = "";
    public String tix;
}
