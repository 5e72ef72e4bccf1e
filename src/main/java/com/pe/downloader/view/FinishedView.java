/*
 * Shows finished downloads in a swipeable list backed by FinishedAdapter and handles deleting and
 * re-downloading them. Swiping a row left reveals two buttons: delete opens a confirm dialog, and
 * re-download restarts the entry. A delete removes the row from the adapter at once, deletes the
 * database record on a background task and, if the user asks, deletes the file too. A re-download
 * removes the row and the old file, restarts the download, stores the record again with the new
 * download id and broadcasts ACTION_UPDATE_DOWLOAD_LIST. initData must run before any menu click
 * or dialog, because those use finishedAdapter, and the hosting context must be a MainTabActivity.
 */
package com.pe.downloader.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pe.downloader.DownloaderApplication;
import com.pe.downloader.MainTabActivity;
import com.pe.downloader.R;
import com.pe.downloader.Utils;
import com.pe.downloader.adapter.FinishedAdapter;
import com.pe.downloader.db.DownloadDao;
import com.pe.downloader.db.DownloadEntry;
import com.pe.downloader.enums.DownloadStatus;
import com.pe.downloader.swipemenulistview.SwipeMenu;
import com.pe.downloader.swipemenulistview.SwipeMenuItem;
import com.pe.downloader.swipemenulistview.SwipeMenuListView;
import com.pe.downloader.tool.ConstantParams;

import java.io.File;
import java.util.List;

public class FinishedView extends ITabView implements FinishedAdapter.OnEditListener {
    private Context context;
    /**
     * Stays null until the first initData call.
     */
    private FinishedAdapter finishedAdapter;
    private SwipeMenuListView boxFinished;
    private DownloadDao downloadDao;

    public FinishedView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this view, so the list is looked up inside the
        // layout just attached.
        boxFinished = inflater.inflate(R.layout.finished_view, this, true).findViewById(R.id.boxFinished);
        // Every row gets two items in this order, and the click handler below relies on it: index
        // 0 deletes and index 1 re-downloads.
        boxFinished.setMenuCreator(menu -> {
            SwipeMenuItem deleteItem = new SwipeMenuItem(context);
            deleteItem.setBackground(R.color.bg_color);
            deleteItem.setWidth(getResources().getDimensionPixelSize(R.dimen.delete_width));
            deleteItem.setIcon(R.drawable.ico_cdel);
            menu.addMenuItem(deleteItem);
            SwipeMenuItem reDownloadItem = new SwipeMenuItem(context);
            reDownloadItem.setBackground(R.color.bg_color);
            reDownloadItem.setWidth(getResources().getDimensionPixelSize(R.dimen.delete_width));
            reDownloadItem.setIcon(R.drawable.refresh_white);
            menu.addMenuItem(reDownloadItem);
        });
        boxFinished.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 opens the delete dialog; any other index is handled as a re-download.
                switch (index) {
                    case 0:
                        DownloadEntry fItem = (DownloadEntry) finishedAdapter.getItem(position);
                        showDeletePopup(fItem, position);
                        break;
                    default:
                        fItem = (DownloadEntry) finishedAdapter.getItem(position);
                        fItem.status = DownloadStatus.DOWNLOADING.ordinal();
                        ((MainTabActivity) context).showDownloadTab();
                        finishedAdapter.removeItem(position);
                        try {
                            // The earlier file is removed before the restart. A failed delete is
                            // ignored and the restart still goes ahead.
                            File file = new File(fItem.file_name);
                            if (file.exists()) file.delete();
                        } catch (Exception ex) {
                        }
                        reDownload(fItem);
                        break;
                }
                return false;
            }
        });
        boxFinished.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
    }

    /**
     * The first call creates the adapter, registers this view as its edit listener and attaches
     * it. Later calls swap the data into the same adapter and invalidate the list.
     */
    public void initData(List<DownloadEntry> listDownload) {
        if (finishedAdapter == null) {
            finishedAdapter = new FinishedAdapter(context, listDownload);
            finishedAdapter.setOnEditListener(this);
            boxFinished.setAdapter(finishedAdapter);
        } else {
            finishedAdapter.setData(listDownload);
            finishedAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            boxFinished.onTouchEvent(ev);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onTouchEvent(ev);
    }

    /**
     * pos is the adapter position from the swipe and is used unchanged when Delete is pressed.
     */
    public void showDeletePopup(DownloadEntry entry, final int pos) {
        final Dialog dialog = new Dialog(context, R.style.full_screen_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_confirm_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // Both dimensions are MATCH_PARENT, so the dialog fills the screen with its content
        // centred.
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setLayout(width, height);
        final RadioButton rdLinkOnly = dialog.findViewById(R.id.rdLinkOnly);
        final RadioButton rdFileAndLink = dialog.findViewById(R.id.rdFileAndLink);
        final TextView btnDelete = dialog.findViewById(R.id.btnDelete);
        final TextView tvHistoryAndFile = dialog.findViewById(R.id.tvHistoryAndFile);
        final TextView tvHistoryOnly = dialog.findViewById(R.id.tvHistoryOnly);
        // These two listeners keep the options exclusive: checking one unchecks the other.
        rdLinkOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    rdFileAndLink.setChecked(false);
            }
        });
        rdFileAndLink.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) rdLinkOnly.setChecked(false);
        });
        // Tapping either label checks the matching option.
        tvHistoryOnly.setOnClickListener(v -> rdLinkOnly.setChecked(true));
        tvHistoryAndFile.setOnClickListener(v -> rdFileAndLink.setChecked(true));
        // The row disappears at once while the record is deleted on a background thread. Errors
        // there are swallowed, so a failed delete leaves the record stored even though the row is
        // gone.
        btnDelete.setOnClickListener(v -> {
            finishedAdapter.removeItem(pos);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        DownloaderApplication.getInstance().getDb().downloadDao().delete(entry);
                    } catch (Exception ex) {
                    }
                    return null;
                }
            }.execute();
            // The file is removed, on the UI thread, only when the file-and-link option is
            // checked. With neither option checked, only the record is deleted.
            if (rdFileAndLink.isChecked()) {
                try {
                    // file_name already holds the folder, as in deleteSelected.
                    File file = new File(entry.file_name);
                    if (file.exists()) file.delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            dialog.dismiss();
        });
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * file_type is recomputed from the file name as an ordinal, and the entry is marked as
     * downloading. Utils.startDownload returns an id, which is then stored with the record.
     */
    private void reDownload(final DownloadEntry entry) {
        entry.file_type = Utils.getFileType(entry.file_name).ordinal();
        entry.status = DownloadStatus.DOWNLOADING.ordinal();
        final long downloadID = Utils.startDownload(context, entry);
        saveQueueDownloadToDB(entry, downloadID);
    }


    /**
     * Deleting and then inserting replaces the stored record with one carrying the new
     * download_id. onPostExecute runs on the UI thread after that write, so any receiver of the
     * broadcast reads the updated record.
     */
    private void saveQueueDownloadToDB(final DownloadEntry entry, final long downloadId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DownloaderApplication.getInstance().getDb().downloadDao().delete(entry);
                entry.download_id = downloadId;
                DownloaderApplication.getInstance().getDb().downloadDao().insertAll(entry);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Intent intent = new Intent();
                intent.setAction(ConstantParams.ACTION_UPDATE_DOWLOAD_LIST);
                context.sendBroadcast(intent);
            }
        }.execute();
    }

    /**
     * Uses the same confirm dialog as showDeletePopup, but applies it to every entry whose
     * is_selected is set.
     */
    public void deleteSelected() {
        final Dialog dialog = new Dialog(context, R.style.full_screen_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_confirm_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setLayout(width, height);
        final RadioButton rdLinkOnly = dialog.findViewById(R.id.rdLinkOnly);
        final RadioButton rdFileAndLink = dialog.findViewById(R.id.rdFileAndLink);
        final TextView btnDelete = dialog.findViewById(R.id.btnDelete);
        final TextView tvHistoryAndFile = dialog.findViewById(R.id.tvHistoryAndFile);
        final TextView tvHistoryOnly = dialog.findViewById(R.id.tvHistoryOnly);
        rdLinkOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    rdFileAndLink.setChecked(false);
            }
        });
        rdFileAndLink.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) rdLinkOnly.setChecked(false);
            }
        });
        tvHistoryOnly.setOnClickListener(v -> rdLinkOnly.setChecked(true));
        tvHistoryAndFile.setOnClickListener(v -> rdFileAndLink.setChecked(true));
        btnDelete.setOnClickListener(v -> {
            final List<DownloadEntry> data = finishedAdapter.getData();
            // Stepping i back after each removal makes the entry that slides into slot i the next
            // one checked. With A selected, B not and C selected: A goes at i=0, B is checked at
            // i=0, C goes at i=1, and only B is left.
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).is_selected) {
                    // captured now, the item is removed from the list before the task runs
                    final DownloadEntry selected = data.get(i);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                DownloaderApplication.getInstance().getDb().downloadDao().delete(selected);
                            } catch (Exception ex) {
                            }
                            return null;
                        }
                    }.execute();
                    // The file of each selected entry is deleted on the UI thread, one at a time,
                    // before its row is removed.
                    if (rdFileAndLink.isChecked()) {
                        try {
                            File file = new File(data.get(i).file_name);
                            if (file.exists()) file.delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    finishedAdapter.removeItem(i);
                    i--;
                }
            }
            // Edit mode is turned off in both the adapter and the activity once the loop ends.
            finishedAdapter.setIsEdit(false);
            ((MainTabActivity) context).showEditMode(false);
            dialog.dismiss();
        });
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Only the adapter leaves edit mode here; the activity's showEditMode(false) is not called.
     */
    public void cancelSelected() {
        finishedAdapter.setIsEdit(false);
    }

    /**
     * Called by the adapter when editing starts, so the activity shows its edit controls.
     */
    @Override
    public void onEdit() {
        ((MainTabActivity) context).showEditMode(true);
    }
}
