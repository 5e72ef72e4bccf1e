package com.pe.downloader.swipemenulistview;

/**
 * Fills the menu shown beside each row.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
