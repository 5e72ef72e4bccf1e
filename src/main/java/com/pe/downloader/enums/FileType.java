package com.pe.downloader.enums;

/**
 * Stored by ordinal in download_entry.file_type and passed by ordinal as the "FileType" extra.
 */
public enum FileType {
    Compressed, Document, Video, Music, Programs, Image, Others
}
