/*
 * Backs a multi-select directory listing in which each row shows a name, a folder or file icon,
 * and either the file's formatted size or the number of entries in the folder. getView inflates a
 * new row every time, so checkbox state lives only in isSelected and selectedFiles. Toggling a box
 * updates both at its index, steps selectedCount up or down, and tells NotifyCheckChanged whether
 * the count is above zero; selectAll sets every slot and the count together.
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

import java.io.File;

/**
 * Directory listing with multi-select. isSelected and selectedFiles share the indexes of files
 * and are sized once from files.length.
 */
public class FileMangerExplorerAdapter extends BaseAdapter {
    private Context context;
    private File[] files;
    private NotifyCheckChanged notifyCheckChanged;
    private boolean[] isSelected;
    private File[] selectedFiles;
    private int selectedCount = 0;

    public FileMangerExplorerAdapter(Context context, File[] files, NotifyCheckChanged notifyCheckChanged) {
        this.context = context;
        this.files = files;
        this.notifyCheckChanged = notifyCheckChanged;
        // Reads files.length directly, so unlike getCount this needs a non-null array.
        selectedFiles = new File[files.length];
        isSelected = new boolean[files.length];
        for (int i = 0; i < isSelected.length; i++) {
            isSelected[i] = false;
        }
    }

    @Override
    public int getCount() {
        if (files != null) {
            return files.length;
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return files[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.file_item_explorer, parent, false);
        TextView tvFileName = view.findViewById(R.id.tvFileName);
        TextView tvFileSize = view.findViewById(R.id.tvFileSize);
        ImageView imgFileType = view.findViewById(R.id.imgFileType);
        CheckBox checkBox = view.findViewById(R.id.chkSelected);
        tvFileName.setText(files[position].getName());
        if (files[position].isDirectory()) {
            imgFileType.setImageResource(R.drawable.folder_icon);
        } else {
            imgFileType.setImageResource(R.drawable.file_icon);
        }
        // Applied before the listener exists, so restoring state on the new view does not count as
        // a toggle.
        checkBox.setChecked(isSelected[position]);
        if (isSelected[position]) {
            selectedFiles[position] = files[position];
        } else {
            selectedFiles[position] = null;
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSelected[position] = isChecked;
                if (isChecked) {
                    // The counter moves by one per event rather than being recounted from the
                    // flags; selectAll resets it to zero or the full length.
                    selectedCount++;
                    selectedFiles[position] = files[position];
                } else {
                    // Floors at zero so an uncheck cannot drive the count negative.
                    if (selectedCount > 0) {
                        selectedCount--;
                    }
                    selectedFiles[position] = null;
                }
                notifyCheckChanged.onCheckChanged(selectedCount > 0);
            }
        });
        boolean isFile = files[position].isFile();
        try {
            if (isFile) {
                tvFileSize.setText(Utils.formatSize(files[position].length()));
            } else {
                // listFiles() counts direct entries, so a folder with 4 children shows "4 files";
                // for an unreadable folder it returns null, and the resulting exception is caught,
                // leaving the size text as inflated.
                tvFileSize.setText(Integer.toString(files[position].listFiles().length) + " files");
            }
        } catch (Exception ex) {

        }
        return view;
    }

    /**
     * Sets every flag, entry of selectedFiles and the count, then redraws.
     */
    public void selectAll(boolean isCheck) {
        // With isCheck false this also clears everything, nulling each slot of selectedFiles.
        for (int i = 0; i < isSelected.length; i++) {
            isSelected[i] = isCheck;
            selectedFiles[i] = isCheck ? files[i] : null;
        }
        if (isCheck) {
            selectedCount = isSelected.length;
        } else {
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Index-aligned array with null at each unticked row, returned without copying.
     */
    public File[] getSelectedFiles() {
        return selectedFiles;
    }

    public interface NotifyCheckChanged {
        public void onCheckChanged(boolean haveCheck);
    }
}
