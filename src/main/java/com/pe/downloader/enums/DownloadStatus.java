package com.pe.downloader.enums;

/**
 * Stored by ordinal in download_entry.status.
 */
public enum DownloadStatus {
    DOWNLOADING, FINISHED
}
