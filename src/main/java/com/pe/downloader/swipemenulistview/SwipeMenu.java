package com.pe.downloader.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's menu, in the order they were added.
 */
public class SwipeMenu {
    private List<SwipeMenuItem> menuItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
