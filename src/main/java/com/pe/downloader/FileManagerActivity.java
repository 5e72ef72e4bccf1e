/*
 * Browses external storage folder by folder, opens files in a viewer and deletes ticked entries
 * after confirmation. openFolder is the one reload path: it lists the folder, builds a fresh
 * adapter, clears select-all and hides the select and delete buttons. onCheckChanged shows those
 * buttons again when the adapter reports a tick. The six type buttons start a list screen with the
 * type's ordinal in the "FileType" extra. Video and image go to the media store screen, the other
 * four to FileListDetailActivity.
 */
package com.pe.downloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.pe.downloader.adapter.FileMangerExplorerAdapter;
import com.pe.downloader.enums.FileType;

import java.io.File;

/**
 * Browses external storage from its root: folders open on tap, files open in a viewer, ticked
 * entries can be deleted, and six buttons open the lists of one file type.
 */
public class FileManagerActivity extends Activity implements View.OnClickListener,
        FileMangerExplorerAdapter.NotifyCheckChanged, AdapterView.OnItemClickListener {
    private ListView lvFile;
    ImageButton btnSelectedAll, btnDelete;
    private FileMangerExplorerAdapter adapter;
    private File rootFolder, currentFolder;
    private File[] files;
    /**
     * Toggled by the select-all button; reset whenever a folder is opened or reopened.
     */
    private boolean isSelectedAll = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBarColor(this);
        setContentView(R.layout.file_manager_activity);
        lvFile = findViewById(R.id.lvFile);
        lvFile.setOnItemClickListener(this);
        btnSelectedAll = findViewById(R.id.btnSelectedAll);
        btnDelete = findViewById(R.id.btnDelete);
        // Each id here gets this activity as its click listener and is handled in onClick.
        int[] buttons = {R.id.btnBack, R.id.btnSelectedAll, R.id.btnDelete, R.id.btnMusic, R.id.btnDocument,
                R.id.btnCompressed, R.id.btnPrograms, R.id.btnVideo, R.id.btnImage};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        rootFolder = Environment.getExternalStorageDirectory();
        openFolder(rootFolder);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DownloaderApplication.getInstance().trackScreenView("File Manager Screen");
    }

    private void openFolder(File folder) {
        currentFolder = folder;
        files = FileExplorerActivity.listFolder(folder);
        adapter = new FileMangerExplorerAdapter(this, files, this);
        lvFile.setAdapter(adapter);
        // A new adapter starts with nothing ticked, so the select-all state and both buttons are
        // reset to match.
        isSelectedAll = false;
        onCheckChanged(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnSelectedAll:
                // Flips between ticking every entry and none; the buttons stay visible while all
                // are ticked and hide when all are cleared.
                isSelectedAll = !isSelectedAll;
                onCheckChanged(isSelectedAll);
                adapter.selectAll(isSelectedAll);
                break;
            case R.id.btnDelete:
                // Deletion runs only from the dialog's Delete button.
                DialogUtils.showDeleteFileConfirm(this, this::deleteSelected);
                break;
            case R.id.btnMusic:
                openFileList(FileListDetailActivity.class, FileType.Music);
                break;
            case R.id.btnDocument:
                openFileList(FileListDetailActivity.class, FileType.Document);
                break;
            case R.id.btnCompressed:
                openFileList(FileListDetailActivity.class, FileType.Compressed);
                break;
            case R.id.btnPrograms:
                openFileList(FileListDetailActivity.class, FileType.Programs);
                break;
            case R.id.btnVideo:
                openFileList(FileVideoListDetailActivity.class, FileType.Video);
                break;
            case R.id.btnImage:
                openFileList(FileVideoListDetailActivity.class, FileType.Image);
                break;
        }
    }

    private void openFileList(Class<? extends Activity> screen, FileType fileType) {
        Intent intent = new Intent(this, screen);
        // Sent as an ordinal, so the receiving screen indexes FileType.values() with it;
        // reordering the enum changes which type arrives.
        intent.putExtra("FileType", fileType.ordinal());
        startActivity(intent);
    }

    private void deleteSelected() {
        for (File file : adapter.getSelectedFiles()) {
            // Null entries in the adapter's selection are skipped.
            if (file != null) delete(file);
        }
        // Reopening the same folder reloads the listing and clears the ticks.
        openFolder(currentFolder);
    }

    /**
     * Deletes depth-first, children before their folder, because File.delete cannot remove a
     * non-empty folder. listFiles gives null for a plain file, which ends the recursion. Failures
     * are not reported.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    @Override
    public void onCheckChanged(boolean haveCheck) {
        btnSelectedAll.setVisibility(haveCheck ? View.VISIBLE : View.GONE);
        btnDelete.setVisibility(haveCheck ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Folders open in place; any other entry goes to Utils.openFile.
        if (files[position].isDirectory()) {
            openFolder(files[position]);
        } else {
            Utils.openFile(this, files[position]);
        }
    }

    @Override
    public void onBackPressed() {
        // At the root, back leaves the screen; elsewhere it climbs one level.
        if (currentFolder.equals(rootFolder)) {
            finish();
        } else {
            openFolder(currentFolder.getParentFile());
        }
    }
}
