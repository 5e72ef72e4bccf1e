/*
 * Hosts the queued downloads as a stack of QueueViewItem rows inside the boxQueue container.
 * addQueueList rebuilds the container from a list of entries, and addQueueView appends a single
 * row and records it in queueViewItems.
 */
package com.pe.downloader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pe.downloader.R;
import com.pe.downloader.db.DownloadEntry;

import java.util.ArrayList;
import java.util.List;

public class QueueView extends ITabView {
    private Context context;
    private LinearLayout boxQueue;
    private List<QueueViewItem> queueViewItems = new ArrayList<QueueViewItem>();
    boolean isEdit = false;

    public QueueView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.queue_view, this, true);
        boxQueue = view.findViewById(R.id.boxQueue);
    }

    /**
     * Each row receives this view as its third constructor argument.
     */
    public void addQueueView(DownloadEntry entry) {
        QueueViewItem queueViewItem = new QueueViewItem(context, entry, this);
        boxQueue.addView(queueViewItem);
        queueViewItems.add(queueViewItem);
    }

    /**
     * The old rows are removed first, so the container shows only the given list. A null list
     * leaves it empty.
     */
    public void addQueueList(List<DownloadEntry> data) {
        boxQueue.removeAllViews();
        if(data!=null)
        for (DownloadEntry entry : data) {
            addQueueView(entry);
        }
    }

    public void cancelSelected() {

    }

    public void deleteSelected() {

    }

}
