/*
 * Reads and writes the transfer log.
 */
package app.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AppDao {
    @Insert
    long insert(ActivityEntry entry);

    /**
     * Newest first: rows with the same time put the later insert, the higher id, first.
     */
    @Query("SELECT * FROM activity ORDER BY time DESC, id DESC")
    List<ActivityEntry> entries();

    /**
     * SQL's "tix = NULL" matches no row, so a null tix always counts 0.
     */
    @Query("SELECT COUNT(*) FROM activity WHERE tix = :tix")
    int countTix(String tix);

    /**
     * Overwrites four columns of the row with this id; an id with no row changes nothing.
     */
    @Query("UPDATE activity SET status = :status, amount = :amount, detail = :detail, tix = :tix WHERE id = :id")
    void finish(long id, String status, String amount, String detail, String tix);

    /** Marks transfers that an interrupted session left "sending" as failed. */
    @Query("UPDATE activity SET status = :failed, detail = :detail WHERE status = :sending AND time < :before")
    int failStale(String failed, String detail, String sending, long before);

    /**
     * Deletes every row of the log.
     */
    @Query("DELETE FROM activity")
    void clear();
}
