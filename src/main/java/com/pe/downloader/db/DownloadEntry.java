/*
 * One row of download_entry, which DownloadDao_Impl binds and reads field by field.
 */
package com.pe.downloader.db;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = "download_entry")
public class DownloadEntry {
    /**
     * An id of 0 asks the database to assign the next key on insert.
     */
    @PrimaryKey(autoGenerate = true) public int id;
    public String url;
    public String file_name;
    public int file_type;
    public long download_id = -1;
    public long download_time = System.currentTimeMillis();
    public int status;
    public String hash_url;
    public boolean is_selected = false;
    public boolean is_running = false;
}
