/*
 * Backs a multi-select list of FileVideoEntry items, showing each entry's file name, formatted
 * size and a square thumbnail loaded with Picasso. Rows are recycled through a Holder in the view
 * tag. A checkbox toggle records the flag and the entry's File at its index, recounts the flags,
 * and reports to NotifyCheckChanged whether anything is ticked; selectAll fills or clears every
 * slot and redraws. getSelectedFiles then yields the Files, with null at unticked positions.
 */
package com.pe.downloader.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pe.downloader.R;
import com.pe.downloader.Utils;
import com.pe.downloader.db.FileVideoEntry;
import com.pe.downloader.enums.FileType;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Multi-select list of video or image entries. isSelected and selectedFiles share the indexes of
 * files and are sized once from files.size(). selectedFiles holds the File behind each ticked
 * entry.
 */
public class FileVideoListDetailAdapter extends BaseAdapter {
    BitmapFactory.Options options;
    private Context context;
    private List<FileVideoEntry> files;
    private NotifyCheckChanged notifyCheckChanged;
    private boolean[] isSelected;
    private FileType fileType;
    private File[] selectedFiles;
    private int selectedCount = 0;

    public FileVideoListDetailAdapter(Context context, List<FileVideoEntry> files, NotifyCheckChanged notifyCheckChanged, FileType fileType) {
        this.context = context;
        this.files = files;
        System.out.println("TotalFiles: " + files.size());
        this.notifyCheckChanged = notifyCheckChanged;
        this.fileType = fileType;
        selectedFiles = new File[files.size()];
        isSelected = new boolean[files.size()];
        for (int i = 0; i < isSelected.length; i++) {
            isSelected[i] = false;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = 8;
    }

    /**
     * Returns the field itself, not a copy; callers must skip the null entries.
     */
    public File[] getSelectedFiles() {
        return selectedFiles;
    }

    @Override
    public int getCount() {
        if (files != null) {
            return files.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns the FileVideoEntry, not the File that selectedFiles stores.
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Only a new row is inflated and looked up; a recycled one brings its Holder from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.file_video_item_explorer, parent, false);
            holder = new Holder();
            holder.tvFileName = convertView.findViewById(R.id.tvFileName);
            holder.tvFileSize = convertView.findViewById(R.id.tvFileSize);
            holder.imgFileType = convertView.findViewById(R.id.imgFileType);
            holder.chkSelected = convertView.findViewById(R.id.chkSelected);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Name and size sit in separate try blocks, so an exception while setting the name does
        // not skip the size, and neither stops the thumbnail and checkbox binding below.
        try {
            holder.tvFileName.setText(files.get(position).getFile().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String size = Utils.formatSize(files.get(position).getFile().length());
            holder.tvFileSize.setText(size);
        } catch (Exception e) {
            e.printStackTrace();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Video entries load the thumbnail file whose path Utils.getVideoThumbnail
                    // returns for the entry's id, showing video_ico until it loads; any other type
                    // loads the entry's own file with image_ico. Both are resized to the dp_60
                    // dimension in pixels on each side.
                    if (fileType == FileType.Video) {
                        int dimen = context.getResources().getDimensionPixelSize(R.dimen.dp_60);
                        String path = Utils.getVideoThumbnail(context, (int) files.get(position).getId());
                        Picasso.with(context).load(new File(path)).placeholder(R.drawable.video_ico).resize(dimen, dimen)
                                .into(holder.imgFileType);
                    } else {
                        int dimen = context.getResources().getDimensionPixelSize(R.dimen.dp_60);
                        Picasso.with(context).load(files.get(position).getFile())
                                .placeholder(R.drawable.image_ico).resize(dimen, dimen)
                                .into(holder.imgFileType);
                    }
                } catch (Exception ex) {

                }
            }
        }).run();

        // Set on every bind before setChecked, so a recycled box never keeps the listener of its
        // previous position and never writes into that index.
        holder.chkSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSelected[position] = isChecked;
                if (isChecked) {
                    selectedFiles[position] = files.get(position).getFile();
                } else {
                    selectedFiles[position] = null;
                }
                // Recounted from all flags, so after each toggle the total matches isSelected.
                selectedCount = getTotalSelectedCount();
                notifyCheckChanged.onCheckChanged(selectedCount > 0);
            }
        });
        // A recycled box in a different state fires the listener just set, with the value already
        // stored, so the only effect is a repeated callback.
        holder.chkSelected.setChecked(isSelected[position]);
        // Keeps selectedFiles in line with the flags for each row as it is drawn.
        if (isSelected[position]) {
            selectedFiles[position] = files.get(position).getFile();
        } else {
            selectedFiles[position] = null;
        }
        return convertView;
    }

    /**
     * Counts the true flags in one linear pass.
     */
    private int getTotalSelectedCount() {
        int count = 0;
        for (int i = 0; i < isSelected.length; i++) {
            if (isSelected[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets the flags, selectedFiles and the count, then redraws. notifyCheckChanged is not called.
     */
    public void selectAll(boolean isCheck) {
        for (int i = 0; i < isSelected.length; i++) {
            isSelected[i] = isCheck;
            // Each entry's File is fetched here, so getSelectedFiles is complete even for rows
            // never drawn.
            selectedFiles[i] = isCheck ? files.get(i).getFile() : null;
        }
        if (isCheck) {
            // All slots were just set to isCheck, so the count is the full length or zero without
            // a recount.
            selectedCount = isSelected.length;
        } else {
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    public interface NotifyCheckChanged {
        public void onCheckChanged(boolean haveCheck);
    }

    private static class Holder {
        CheckBox chkSelected;
        TextView tvFileName;
        TextView tvFileSize;
        ImageView imgFileType;
    }
}
