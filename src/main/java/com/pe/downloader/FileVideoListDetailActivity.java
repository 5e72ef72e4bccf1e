/*
 * Lists the media store's video or image rows and lets the user open or delete them. The
 * "FileType" extra picks the kind, and with it the title, the empty text and the content URI.
 * initData resets the selection state, queries on a background thread behind the shared loading
 * dialog, then installs a new adapter on the main thread. Deletion removes each ticked file from
 * the media store and from disk in the background, then calls initData again to reload.
 */
package com.pe.downloader;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pe.downloader.adapter.FileVideoListDetailAdapter;
import com.pe.downloader.db.FileVideoEntry;
import com.pe.downloader.enums.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the media store's videos or images, by the int extra "FileType", and lets the user open
 * them or delete the ticked ones.
 */
public class FileVideoListDetailActivity extends Activity implements View.OnClickListener,
        FileVideoListDetailAdapter.NotifyCheckChanged, AdapterView.OnItemClickListener {
    private ListView lvFile;
    ImageButton btnSelectedAll, btnDelete;
    /**
     * Starts as Video, but onCreate always replaces it from the extra.
     */
    private FileType fileType = FileType.Video;
    private boolean isSelectedAll = false;
    FileVideoListDetailAdapter fileVideoListDetailAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBarColor(this);
        setContentView(R.layout.file_list_detail_activity);
        lvFile = findViewById(R.id.lvFile);
        lvFile.setOnItemClickListener(this);
        btnSelectedAll = findViewById(R.id.btnSelectedAll);
        btnDelete = findViewById(R.id.btnDelete);
        btnSelectedAll.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Needs the int extra "FileType" holding an ordinal: 2 gives Video and 5 gives Image. Any
        // kind other than Video is titled and queried as Image.
        fileType = FileType.values()[getIntent().getExtras().getInt("FileType")];
        TextView tvScreenTitle = findViewById(R.id.tvScreenTitle);
        TextView tvNoResult = findViewById(R.id.tvNoResult);
        tvScreenTitle.setText(fileType == FileType.Video ? R.string.video : R.string.image);
        tvNoResult.setText(fileType == FileType.Video ? R.string.no_video : R.string.no_image);
        // The no-result text shows whenever the adapter is empty, including after every row has
        // been deleted.
        lvFile.setEmptyView(tvNoResult);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DownloaderApplication.getInstance().trackScreenView("FileVideoList Detail Screen");
    }

    private void initData() {
        // A reload starts with nothing ticked, so select-all and the buttons are reset before the
        // new adapter arrives.
        isSelectedAll = false;
        onCheckChanged(false);
        new AsyncTask<Void, Void, List<FileVideoEntry>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Not cancelable, so the user waits until onPostExecute hides it.
                DialogUtils.showLoadingProgress(FileVideoListDetailActivity.this, false);
            }

            @Override
            protected List<FileVideoEntry> doInBackground(Void... params) {
                Uri uri = fileType == FileType.Video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // Only the row id and the data path are read; rows whose path is null are skipped
                // below.
                String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
                List<FileVideoEntry> entries = new ArrayList<>();
                // No selection, arguments or sort order are passed, so every row of the table
                // comes back in the provider's default order.
                Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        if (cursor.getString(1) != null)
                            entries.add(new FileVideoEntry(cursor.getLong(0), new File(cursor.getString(1))));
                    }
                    cursor.close();
                }
                return entries;
            }

            @Override
            protected void onPostExecute(List<FileVideoEntry> entries) {
                super.onPostExecute(entries);
                // Runs on the main thread, where the list may be changed; a new adapter replaces
                // the previous one on each reload.
                fileVideoListDetailAdapter = new FileVideoListDetailAdapter(FileVideoListDetailActivity.this,
                        entries, FileVideoListDetailActivity.this, fileType);
                lvFile.setAdapter(fileVideoListDetailAdapter);
                // The dialog is hidden only after the new adapter is in place.
                DialogUtils.hideLoadingProgress();
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSelectedAll:
                // Alternates between ticking every row and ticking none.
                isSelectedAll = !isSelectedAll;
                onCheckChanged(isSelectedAll);
                fileVideoListDetailAdapter.selectAll(isSelectedAll);
                break;
            case R.id.btnDelete:
                DialogUtils.showDeleteFileConfirm(this, this::deleteFile);
                break;
        }
    }

    private void deleteFile() {
        // The selection is read on the main thread, before the background work starts.
        final File[] selectedFiles = fileVideoListDetailAdapter.getSelectedFiles();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (File file : selectedFiles) {
                    // Utils.deleteFileFromMediaStore removes the row whose data path matches and
                    // then the file; null entries are skipped.
                    if (file != null) Utils.deleteFileFromMediaStore(getContentResolver(), file);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Reloads from the media store so deleted rows disappear and the ticks are
                // cleared.
                initData();
            }
        }.execute();
    }

    @Override
    public void onCheckChanged(boolean haveCheck) {
        btnDelete.setVisibility(haveCheck ? View.VISIBLE : View.GONE);
        btnSelectedAll.setVisibility(haveCheck ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The tapped entry's file goes to Utils.openFile, which picks a viewer by the file's MIME
        // type.
        Utils.openFile(this, ((FileVideoEntry) fileVideoListDetailAdapter.getItem(position)).getFile());
    }
}
