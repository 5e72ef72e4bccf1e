/*
 * Declares the data operations DatabaseConnection exposes for DownloadEntry rows: reading all or
 * by download id, inserting, deleting, loads filtered by status values and optionally file type,
 * and a status update keyed by download id.
 */
package com.pe.downloader.db;

import java.util.List;

public interface DownloadDao {
    List<DownloadEntry> getAll();

    void insertAll(DownloadEntry... entries);

    void delete(DownloadEntry entry);

    DownloadEntry findDownloadEntry(long download_id);

    List<DownloadEntry> loadAllDownloading(List<Integer> status);

    List<DownloadEntry> loadAllFinished(int status);

    List<DownloadEntry> loadAllDownloadingWithFileType(List<Integer> status,int fileType);

    List<DownloadEntry> loadAllFinishedWithFileType(int status,int fileType);

    void updateDownloadFinished(long downloadId,int status);

}
