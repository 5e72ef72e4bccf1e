/*
 * Room database holding download entries, opened once per process under the name f_downloader.db
 * and shared through a lazily built singleton.
 */
package com.pe.downloader.db;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

public abstract class DatabaseConnection extends RoomDatabase {
    public abstract DownloadDao downloadDao();

    /**
     * volatile makes a fully built instance visible to threads that skip the lock.
     */
    private static volatile DatabaseConnection INSTANCE;

    public static DatabaseConnection getDatabase(Context context) {
        // Double-checked locking: only the first caller builds the database, and contexts passed
        // in later calls are ignored.
        if (INSTANCE == null) {
            synchronized (DatabaseConnection.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context, DatabaseConnection.class, "f_downloader.db")
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
