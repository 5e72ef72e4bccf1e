/*
 * Keeps one loading dialog in a static field and builds a delete confirmation dialog on demand.
 * showLoadingProgress replaces any dialog still held. hideLoadingProgress dismisses and forgets
 * it, so each show needs a matching hide, as the media list screen does around its background
 * query.
 */
package com.pe.downloader;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.pe.downloader.view.MyProgressScanDialog;

/**
 * One shared loading dialog for the whole app.
 */
public class DialogUtils {
    /**
     * The dialog now shown, or null once hidden; every caller shares it because it is static.
     */
    private static MyProgressScanDialog progressDialog;

    public static void showLoadingProgress(Context context, boolean cancelable) {
        // Dismisses any earlier dialog first, so at most one is held; otherwise a second show
        // would leave the first on screen with nothing to close it.
        hideLoadingProgress();
        progressDialog = new MyProgressScanDialog(context);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    public static void hideLoadingProgress() {
        if (progressDialog != null) {
            try {
                // Any exception from dismiss is swallowed, so the reference below is still
                // cleared.
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            progressDialog = null;
        }
    }

    /**
     * The delete_file_confirm_dialog: Delete runs onDelete, Cancel only closes.
     */
    public static void showDeleteFileConfirm(Context context, final Runnable onDelete) {
        final Dialog dialog = new Dialog(context, R.style.full_screen_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_file_confirm_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        // Delete runs the callback before closing; Cancel and Delete are the only buttons wired
        // here.
        dialog.findViewById(R.id.btnDelete).setOnClickListener(v -> {
            onDelete.run();
            dialog.dismiss();
        });
        dialog.show();
    }
}
