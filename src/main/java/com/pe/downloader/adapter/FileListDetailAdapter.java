/*
 * Backs a multi-select list of files of one FileType, showing each file's name, formatted size and
 * a type icon. Rows are recycled through a Holder kept in the view's tag. Each checkbox toggle
 * updates isSelected and selectedFiles at its index, recounts the flags and tells
 * NotifyCheckChanged whether anything is ticked; selectAll changes every slot at once and redraws.
 * getSelectedFiles hands out the index-aligned array, nulls included.
 */
package com.pe.downloader.adapter;

import android.content.Context;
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
import com.pe.downloader.enums.FileType;

import java.io.File;
import java.util.List;

/**
 * Multi-select list over one FileType. The flags in isSelected and the entries in selectedFiles
 * share the indexes of files. Both arrays are sized once in the constructor, so the list must keep
 * that length.
 */
public class FileListDetailAdapter extends BaseAdapter {
    private Context context;
    private List<File> files;
    private NotifyCheckChanged notifyCheckChanged;
    private boolean[] isSelected;
    private FileType fileType;
    private File[] selectedFiles;
    private int selectedCount = 0;

    public FileListDetailAdapter(Context context, List<File> files, NotifyCheckChanged notifyCheckChanged, FileType fileType) {
        this.context = context;
        this.files = files;
        this.notifyCheckChanged = notifyCheckChanged;
        this.fileType = fileType;
        selectedFiles = new File[files.size()];
        isSelected = new boolean[files.size()];
        for (int i = 0; i < isSelected.length; i++) {
            isSelected[i] = false;
        }
    }

    /**
     * Returns the field itself, not a copy, and unticked positions are null: with three files and
     * only the second ticked it is [null, f1, null], so callers must skip nulls.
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
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A recycled row arrives with its Holder in the tag, so inflation and view lookups happen
        // only for new rows.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.file_item_explorer, parent, false);
            holder = new Holder();
            holder.tvFileName = convertView.findViewById(R.id.tvFileName);
            holder.tvFileSize = convertView.findViewById(R.id.tvFileSize);
            holder.imgFileType = convertView.findViewById(R.id.imgFileType);
            holder.chkSelected = convertView.findViewById(R.id.chkSelected);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.tvFileName.setText(files.get(position).getName());
        String size = Utils.formatSize(files.get(position).length());
        holder.tvFileSize.setText(size);
        // Any other FileType sets no icon here, so a recycled row keeps the image it already had.
        switch (fileType) {
            case Music:
                holder.imgFileType.setImageResource(R.drawable.audio_ico);
                break;
            case Programs:
                holder.imgFileType.setImageResource(R.drawable.software_ico);
                break;
            case Compressed:
                holder.imgFileType.setImageResource(R.drawable.zip_ico);
                break;
            case Document:
                holder.imgFileType.setImageResource(R.drawable.document_ico);
                break;
        }
        // Replaced on every bind before setChecked below, because a recycled box still carries the
        // listener for its previous position, and if that one fired it would write into the old
        // index.
        holder.chkSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSelected[position] = isChecked;
                if (isChecked) {
                    selectedFiles[position] = files.get(position);
                } else {
                    selectedFiles[position] = null;
                }
                // Recounts from the flags instead of stepping a counter, so repeated events for
                // the same row cannot skew the total.
                selectedCount = getTotalSelectedCount();
                notifyCheckChanged.onCheckChanged(selectedCount > 0);
            }
        });
        // If the recycled box's state differs, this fires the new listener with the value already
        // in isSelected, which leaves the slots unchanged but calls notifyCheckChanged once more.
        holder.chkSelected.setChecked(isSelected[position]);
        // selectedFiles is brought in line with the flags when a row is drawn.
        if (isSelected[position]) {
            selectedFiles[position] = files.get(position);
        } else {
            selectedFiles[position] = null;
        }
        return convertView;
    }

    /**
     * Linear pass over all flags, run on every toggle.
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
     * Sets every flag, entry of selectedFiles and the count, then redraws. notifyCheckChanged is
     * not called from here.
     */
    public void selectAll(boolean isCheck) {
        for (int i = 0; i < isSelected.length; i++) {
            isSelected[i] = isCheck;
            selectedFiles[i] = isCheck ? files.get(i) : null;
        }
        if (isCheck) {
            // Every slot was just set to isCheck, so the count is the full length or zero without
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

    private class Holder {
        CheckBox chkSelected;
        TextView tvFileName;
        TextView tvFileSize;
        ImageView imgFileType;
    }
}
