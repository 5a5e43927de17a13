/*
 * The app's Room database: the transfer log. One instance per process; queries are short, so the
 * home tab may read it on the main thread.
 */
package app.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {ActivityEntry.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;
    private static Context owner;

    public abstract AppDao appDao();

    public static AppDatabase get(Context context) {
        Context app = context.getApplicationContext();
        AppDatabase db = instance;
        if (db == null || owner != app) {
            synchronized (AppDatabase.class) {
                db = instance;
                // A new application (a new process) opens its own database.
                if (db == null || owner != app) {
                    db = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "arnab.db")
                            .allowMainThreadQueries()
                            .build();
                    instance = db;
                    owner = app;
                }
            }
        }
        return db;
    }
}
