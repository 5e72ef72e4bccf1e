/*
 * Backs a list of finished downloads, one row per DownloadEntry, showing the file name, the size
 * while the file exists, a type icon, the download time and a selection mask. The isEdit flag and
 * each entry's is_selected field are the shared state: a long press turns edit mode on and marks
 * that row, and in edit mode a click toggles the row's selection. Outside edit mode a click opens
 * the file in another app through an ACTION_VIEW intent. setIsEdit(false) leaves edit mode and
 * clears every selection.
 */
package com.pe.downloader.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pe.downloader.DownloaderApplication;
import com.pe.downloader.R;
import com.pe.downloader.Utils;
import com.pe.downloader.db.DownloadEntry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class FinishedAdapter extends BaseAdapter {
    private Context context;
    private List<DownloadEntry> downloadEntries;
    private boolean isEdit = false;
    /**
     * One Calendar is reused by every getView call, so each row sets its time on it just before
     * formatting.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * Formats download times to minute precision, year first, with the device's default locale.
     */
    SimpleDateFormat simpleDateFormat;


    public FinishedAdapter(Context context, List<DownloadEntry> downloadEntries) {
        this.context = context;
        this.downloadEntries = downloadEntries;
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }

    @Override
    public int getCount() {
        if (downloadEntries != null) return downloadEntries.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return downloadEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id changes when an earlier item is removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // Rows reuse recycled views when given one, but no holder is kept, so every bind looks up
        // all five child views again.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.finished_view_item, parent, false);
        }

        final TextView tvName = view.findViewById(R.id.tvName);
        final ImageView imgFileType = view.findViewById(R.id.imgFileType);
        final TextView tvFileSize = view.findViewById(R.id.tvFileSize);
        final TextView tvDownloadTime = view.findViewById(R.id.tvDownloadTime);
        final TextView imgMaskSelected = view.findViewById(R.id.imgMaskSelected);

        final DownloadEntry entry = downloadEntries.get(position);
        final File file = new File(entry.file_name);
        tvName.setText(file.getName());

        // The size text is shown only while the file is still on disk.
        if (file.exists()) {
            tvFileSize.setText(Utils.getFileSize(file.length()));
        } else {
            tvFileSize.setText("");
        }

        // file_type is used as an index into the icon array, so it must lie between zero and the
        // array length minus one or this line throws.
        imgFileType.setImageResource(DownloaderApplication.imgTypeResources[entry.file_type]);

        // download_time holds epoch milliseconds; it is loaded into the shared Calendar and
        // formatted to the date-and-minute pattern.
        calendar.setTimeInMillis(entry.download_time);
        tvDownloadTime.setText(simpleDateFormat.format(calendar.getTime()));

        // The mask reflects is_selected, so changes made by setSelected or setIsEdit show up after
        // notifyDataSetChanged rebinds the rows.
        if (downloadEntries.get(position).is_selected) {
            imgMaskSelected.setVisibility(View.VISIBLE);
        } else
            imgMaskSelected.setVisibility(View.GONE);


        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press has an effect only outside edit mode; once isEdit is true, further
                // long presses are consumed and do nothing.
                if (!isEdit) {
                    isEdit = true;
                    // isEdit becomes true even when no listener is set, but the pressed row is
                    // marked and the list refreshed only when a listener exists.
                    if (onEditListener != null) {
                        onEditListener.onEdit();
                        downloadEntries.get(position).is_selected = true;
                        notifyDataSetChanged();
                    }
                }
                // Returning true consumes the long press, so the click listener does not fire for
                // the same gesture.
                return true;
            }
        });


        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isEdit()) {
                    setSelected(position);
                } else {
                    try {
                        // The file is looked up again from the entry at click time, so a file
                        // deleted after binding is caught by the exists check.
                        File file = new File(downloadEntries.get(position).file_name);
                        if (file.exists()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // getUriForFile throws IllegalArgumentException when the file lies
                                // outside the provider's configured paths; the catch below only
                                // prints it.
                                Uri contentUri = FileProvider.getUriForFile(context, "com.pe.downloader.provider", file);
                                String mime;
                                // The extension is read from the file URI; for a path ending in
                                // movie.mp4 it yields mp4, which the lookup below maps to
                                // video/mp4.
                                String mimeTypeMap = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(file.getAbsolutePath())).toString());
                                Intent nextIntent = new Intent(Intent.ACTION_VIEW);

                                // Without this grant the receiving app could not read the content
                                // URI.
                                nextIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                if ((mimeTypeMap == null) || (mimeTypeMap.equals(""))) {
                                    nextIntent.setDataAndType(contentUri, "application/*");
                                } else {
                                    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeTypeMap);
                                    nextIntent.setDataAndType(contentUri, mime);
                                }
                                context.startActivity(nextIntent);
                            } else {

                                Intent nextIntent = new Intent(Intent.ACTION_VIEW);
                                file = new File(file.getAbsolutePath());
                                String mimeTypeMap = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                                if ((mimeTypeMap == null) || (mimeTypeMap.equals(""))) {
                                    nextIntent.setDataAndType(Uri.fromFile(file), "application/*");
                                } else {
                                    mimeTypeMap = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeTypeMap);
                                    nextIntent.setDataAndType(Uri.fromFile(file), mimeTypeMap);
                                }
                                context.startActivity(nextIntent);
                            }
                        } else
                            Log.d("Video", "File not existing");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        return view;
    }

    /**
     * Turning edit mode off clears every entry's selection and redraws; turning it on changes no
     * selection and does not redraw.
     */
    public void setIsEdit(boolean isEdit) {
        this.isEdit = isEdit;
        if (!this.isEdit) {
            for (int i = 0; i < downloadEntries.size(); i++) {
                downloadEntries.get(i).is_selected = false;
            }
            notifyDataSetChanged();
        }
    }

    public boolean isEdit() {
        return this.isEdit;
    }

    /**
     * Returns the adapter's own list, so changes made to it by callers show up in this adapter.
     */
    public List<DownloadEntry> getData() {
        return downloadEntries;
    }

    /**
     * Sets one entry's selection to a given value; an out-of-range position throws inside the try
     * and is ignored without any redraw.
     */
    public void setSelected(int position, boolean state) {
        try {
            downloadEntries.get(position).is_selected = state;
            notifyDataSetChanged();
        } catch (Exception ex) {

        }
    }

    /**
     * Flips one entry's selection, so two calls leave it as it was; bad positions are swallowed
     * the same way.
     */
    public void setSelected(int position) {
        try {
            downloadEntries.get(position).is_selected = !downloadEntries.get(position).is_selected;
            notifyDataSetChanged();
        } catch (Exception ex) {

        }
    }


    /**
     * Replaces the list without notifying, so the caller must call notifyDataSetChanged for the
     * change to show.
     */
    public void setData(List<DownloadEntry> downloadEntries) {
        this.downloadEntries = downloadEntries;
    }

    public void removeItem(int position) {
        // Only positions below the current size are removed; a position at or past the end is
        // ignored.
        if (downloadEntries.size() > 0 && position < downloadEntries.size()) {
            downloadEntries.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Lets the host react when a long press first switches the adapter into edit mode.
     */
    public interface OnEditListener {
        void onEdit();
    }

    private OnEditListener onEditListener;

    public void setOnEditListener(OnEditListener onEditListener) {
        this.onEditListener = onEditListener;
    }
}
