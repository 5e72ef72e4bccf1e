/*
 * Builds one finished-download row from a DownloadEntry. It shows the file's last path segment as
 * the name, the size of the file on disk when it exists, and an icon chosen by file type.
 */
package com.pe.downloader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pe.downloader.DownloaderApplication;
import com.pe.downloader.R;
import com.pe.downloader.Utils;
import com.pe.downloader.db.DownloadEntry;

import java.io.File;

public class FinishedViewItem extends ITabView {
    private TextView tvName;
    private ImageView imgFileType;
    private TextView tvDownloadTime, tvFileSize;

    public FinishedViewItem(Context context, DownloadEntry entry) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.finished_view_item, this, true);
        tvName = view.findViewById(R.id.tvName);
        tvDownloadTime = view.findViewById(R.id.tvDownloadTime);
        tvFileSize = view.findViewById(R.id.tvFileSize);
        imgFileType = view.findViewById(R.id.imgFileType);
        File file = new File(entry.file_name);
        // getName gives the last path segment, for example "clip.mp4" from
        // "/sdcard/Download/clip.mp4".
        tvName.setText(file.getName());
        // When the file is gone, the size text keeps its layout default.
        if (file.exists()) tvFileSize.setText(Utils.getFileSize(file.length()));
        long downloadAgo = Math.abs(System.currentTimeMillis() - entry.download_time);
        // file_type is used as an index into imgTypeResources, so it must lie within that array.
        imgFileType.setImageResource(DownloaderApplication.imgTypeResources[entry.file_type]);
    }
}
