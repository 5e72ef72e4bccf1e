/*
 * Lists files and folders as a single-choice folder picker. Each getView call inflates a fresh
 * row, sets a folder or file icon, and ticks the box only when the entry's name equals
 * checkFolder. Ticking a box stores that name, redraws all rows so the earlier choice clears, and
 * passes the name to NotifyCheckChanged, or "" after unticking. Plain files get no visible
 * checkbox.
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

import java.io.File;

public class FileAdapter extends BaseAdapter {
    private Context context;
    private File[] files;
    private NotifyCheckChanged notifyCheckChanged;

    public FileAdapter(Context context, File[] files, final NotifyCheckChanged notifyCheckChanged) {
        this.context = context;
        this.files = files;
        this.notifyCheckChanged = notifyCheckChanged;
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
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Name of the ticked entry, or "" for none; one field shared by all rows is what keeps the
     * choice single.
     */
    String checkFolder = "";

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.file_item, parent, false);
        TextView tvFileName = view.findViewById(R.id.tvFileName);
        ImageView imgFileType = view.findViewById(R.id.imgFileType);
        CheckBox checkBox = view.findViewById(R.id.chkSelected);
        tvFileName.setText(files[position].getName());
        if (files[position].isDirectory()) {
            imgFileType.setImageResource(R.drawable.folder_icon);
        } else {
            imgFileType.setImageResource(R.drawable.file_icon);
        }
        // Set before the listener is attached, so restoring this state on the new view does not
        // fire onCheckedChanged.
        if (checkFolder.equals(files[position].getName())) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkFolder = files[position].getName();
                } else {
                    checkFolder = "";
                }
                // Ticking B after A sets checkFolder to B, and the redraw then builds A's row
                // unchecked.
                notifyDataSetChanged();
                if (notifyCheckChanged != null) {
                    notifyCheckChanged.onCheckChanged(checkFolder);
                }
            }
        });
        // Hides the box only for files, so only other entries can be chosen.
        if (files[position].isFile()) {
            checkBox.setVisibility(View.GONE);
        }
        return view;
    }

    public interface NotifyCheckChanged {
        public void onCheckChanged(String file);
    }

}
