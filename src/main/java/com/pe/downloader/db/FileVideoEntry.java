package com.pe.downloader.db;

import java.io.File;

/**
 * A media store row: its id and the file at its data path.
 */
public class FileVideoEntry {
    private long id;
    private File file;

    public FileVideoEntry(long id, File file) {
        this.id = id;
        this.file = file;
    }

    public long getId() {
        return id;
    }

    public File getFile() {
        return file;
    }
}
