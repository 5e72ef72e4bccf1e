package com.pe.downloader.enums;

/**
 * Tab pages in pager order: Queue is page 0, Finished page 1.
 */
public enum TabType {
    Queue, Finished
}
