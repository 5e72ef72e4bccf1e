/*
 * Lets the user walk folders under external storage and pick one. openFolder clears the tick and
 * reloads the list through listFolder. Row taps go down into folders, and back climbs to the
 * parent until the root, where it cancels. The adapter reports the ticked entry's name through
 * onCheckChanged, and selectFolder resolves that name against the open folder.
 */
package com.pe.downloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pe.downloader.adapter.FileAdapter;

import java.io.File;
import java.util.Arrays;

/**
 * Folder picker. It lists one folder from the root of external storage; Select returns the ticked
 * folder, or the open one when none is ticked, as the string extra "FOLDER_PATH".
 */
public class FileExplorerActivity extends Activity implements FileAdapter.NotifyCheckChanged,
        AdapterView.OnItemClickListener {
    private ListView lvFile;
    private TextView tvScreenTitle;
    /**
     * rootFolder bounds back navigation; currentFolder is the folder the list shows.
     */
    private File rootFolder, currentFolder;
    private File[] files;
    /**
     * Name of the ticked entry inside currentFolder, or empty when nothing is ticked.
     */
    private String checkFolder = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBarColor(this);
        setContentView(R.layout.file_explorer_activity);
        lvFile = findViewById(R.id.lvFile);
        lvFile.setOnItemClickListener(this);
        tvScreenTitle = findViewById(R.id.tvScreenTitle);
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btnSelect).setOnClickListener(v -> selectFolder());
        rootFolder = Environment.getExternalStorageDirectory();
        openFolder(rootFolder);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DownloaderApplication.getInstance().trackScreenView("File Explorer Screen");
    }

    private void openFolder(File folder) {
        currentFolder = folder;
        // A tick belongs to one folder's listing, so it is cleared whenever another folder is
        // shown.
        checkFolder = "";
        tvScreenTitle.setText(folder.getAbsolutePath());
        files = listFolder(folder);
        lvFile.setAdapter(new FileAdapter(this, files, this));
    }

    /**
     * The folder's entries sorted by name; none when it can't be read.
     */
    static File[] listFolder(File folder) {
        File[] list = folder.listFiles();
        // listFiles gives null for a non-folder or an unreadable one; an empty array keeps the
        // adapter and onItemClick working.
        if (list == null) return new File[0];
        // File ordering compares path names, so entries come in lexicographic order of their
        // names.
        Arrays.sort(list);
        return list;
    }

    private void selectFolder() {
        // Example: with /sdcard/Download open and "Music" ticked, the result is
        // /sdcard/Download/Music; with no tick it is /sdcard/Download.
        File folder = checkFolder.equals("") ? currentFolder : new File(currentFolder, checkFolder);
        Intent data = new Intent();
        data.putExtra("FOLDER_PATH", folder.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCheckChanged(String file) {
        checkFolder = file;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Taps on files do nothing; only folders open.
        if (files[position].isDirectory()) openFolder(files[position]);
    }

    @Override
    public void onBackPressed() {
        // At the root, back ends the picker with RESULT_CANCELED instead of going above external
        // storage.
        if (currentFolder.equals(rootFolder)) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            openFolder(currentFolder.getParentFile());
        }
    }
}
