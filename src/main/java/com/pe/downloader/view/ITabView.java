/*
 * Common LinearLayout base type shared by the tab views and their rows.
 */
package com.pe.downloader.view;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class ITabView extends LinearLayout {
    public ITabView(Context context) {
        super(context);
    }
}
