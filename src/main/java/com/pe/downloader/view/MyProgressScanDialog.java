/*
 * Progress dialog whose content is a custom layout with a LoadingBarDrawable bar and a percent
 * label. updateProgress updates both once the dialog has been created.
 */
package com.pe.downloader.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.pe.downloader.R;

public class MyProgressScanDialog extends ProgressDialog {
    LoadingBarDrawable progressBar;
    TextView tvPercent;

    public MyProgressScanDialog(Context context) {
        super(context);
    }

    public MyProgressScanDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom layout replaces the default ProgressDialog content, so the views below come
        // from it.
        setContentView(R.layout.dialog_scan_loading);
        progressBar = findViewById(R.id.progressDownload);
        tvPercent = findViewById(R.id.tvPercent);
    }

    /**
     * Before onCreate runs, progressBar is null and the call does nothing, so values sent before
     * the dialog is shown are dropped.
     */
    public void updateProgress(int percent) {
        if (progressBar != null) {
            progressBar.updateThreadProgress(percent);
            tvPercent.setText(percent + "%");
        }
    }
}
