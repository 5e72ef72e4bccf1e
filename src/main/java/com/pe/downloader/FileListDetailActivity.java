/*
 * Shows a list of files of one category (music, documents, archives or programs) and lets the user
 * open one or delete a selection. onCreate reads the category from the launching intent and calls
 * initData, which starts a background load for that category. Documents, archives and programs
 * come from a recursive walk of external storage, collected in the shared fileList field. Music
 * comes from a MediaStore query into a list local to its task. Each load ends by handing its list
 * to a FileListDetailAdapter. Deleting runs in the background and then calls initData again to
 * rebuild the list from scratch.
 */
package com.pe.downloader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pe.downloader.adapter.FileListDetailAdapter;
import com.pe.downloader.enums.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click listener for the two toolbar buttons and the list rows. It also receives
 * the adapter's check-change callback, which is how the delete and select-all buttons appear once
 * something is checked.
 */
public class FileListDetailActivity extends Activity implements View.OnClickListener,
        FileListDetailAdapter.NotifyCheckChanged, AdapterView.OnItemClickListener {
    private ListView lvFile;
    ImageButton btnSelectedAll, btnDelete;
    private TextView tvScreenTitle, tvNoResult;
    /**
     * The Video value is only a starting point; onCreate always replaces it with the value from
     * the intent.
     */
    private FileType fileType = FileType.Video;
    /**
     * Tracks the select-all toggle; initData resets it to false on every reload.
     */
    private boolean isSelectedAll = false;
    /**
     * Created fresh by each finished load. It stays null until the first load finds at least one
     * file.
     */
    FileListDetailAdapter fileListDetailAdapter;
    /**
     * Shared accumulator for the three directory scanners, which append to it from a worker
     * thread. Only initData clears it, so each scan must be preceded by initData or results pile
     * up.
     */
    private ArrayList<File> fileList = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// setStatusBarColor only exists from API 21. The status bar color is only honoured when
		// the window draws the system bar backgrounds, hence the flag first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(this.getResources().getColor(R.color.bg_color));
		}
        setContentView(R.layout.file_list_detail_activity);
        lvFile = findViewById(R.id.lvFile);
        lvFile.setOnItemClickListener(this);

        btnSelectedAll = findViewById(R.id.btnSelectedAll);
        btnDelete = findViewById(R.id.btnDelete);
        tvScreenTitle = findViewById(R.id.tvScreenTitle);
        tvNoResult = findViewById(R.id.tvNoResult);

        btnDelete.setOnClickListener(this);
        btnSelectedAll.setOnClickListener(this);

        // The extra must be an int that is the ordinal of a FileType constant. Bundle.getInt
        // returns 0 when the key is absent, which selects the first declared constant.
        fileType = FileType.values()[getIntent().getExtras().getInt("FileType")];
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Runs last so that the views and fileType used by initData are already set.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every return to the foreground, not just on creation, so each visit is
        // counted.
        DownloaderApplication.getInstance().trackScreenView("FileList Detail Screen");
    }

    /**
     * Resets the screen to an unselected state and starts the load for the current category. It is
     * called both at creation and after a delete.
     */
    private void initData() {
        isSelectedAll = false;
        btnDelete.setVisibility(View.GONE);
        btnSelectedAll.setVisibility(View.GONE);
        // Without this clear, a reload after deleting would append the rescan to the old entries.
        fileList.clear();
        switch (fileType) {
            case Music:
                tvNoResult.setText(getString(R.string.no_music));
                tvScreenTitle.setText(getString(R.string.music));
                showMusicList();
                break;
            case Document:
                tvNoResult.setText(getString(R.string.no_document_file));
                tvScreenTitle.setText(getString(R.string.document));
                showDocumentList();
                break;
            case Compressed:
                tvNoResult.setText(getString(R.string.no_compressed_file));
                tvScreenTitle.setText(getString(R.string.compressed));
                showCompressedList();
                break;
            case Programs:
                tvNoResult.setText(getString(R.string.no_program_file));
                tvScreenTitle.setText(getString(R.string.programs));
                showProgramList();
                break;
            // Any other category, such as Video, sets no text and starts no load, leaving the list
            // empty.
            default:
                break;
        }

    }

    /**
     * Depth-first walk that appends matching files to fileList and returns that same list. The
     * recursive calls ignore their return value because they add to the shared field. listFiles
     * returns null for unreadable folders, which are then skipped. Names are lower-cased first, so
     * "BACKUP.ZIP" matches ".zip"; "data.tar.gz" does not match, because only the ".gzip" suffix
     * is tested.
     */
    public ArrayList<File> getCompressedFiles(File parentDir) {
        File[] listFile = parentDir.listFiles();
        if (listFile != null && listFile.length > 0) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    // The results reach fileList directly, so there is nothing to merge here.
                    getCompressedFiles(listFile[i]);

                } else {
                    String fileName = listFile[i].getName().toLowerCase();
                    if (fileName.endsWith(".zip") ||
                            fileName.endsWith(".rar") || fileName.endsWith(".gzip")) {
                        System.out.println("listFile[i].getName(): " + listFile[i].getName());
                        fileList.add(listFile[i]);
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * Same walk as getCompressedFiles, keeping office, PDF and plain-text suffixes. For example,
     * "Notes.TXT" becomes "notes.txt" and is added.
     */
    public ArrayList<File> getDocumentFile(File parentDir) {
        File[] listFile = parentDir.listFiles();
        if (listFile != null && listFile.length > 0) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    getDocumentFile(listFile[i]);

                } else {
                    String fileName = listFile[i].getName().toLowerCase();
                    if (fileName.endsWith(".doc") ||
                            fileName.endsWith(".docx") || fileName.endsWith(".pdf") ||
                            fileName.endsWith(".txt") || fileName.endsWith(".xls") ||
                            fileName.endsWith(".xlsx") || fileName.endsWith(".ppt") || fileName.endsWith(".pptx")) {
                        System.out.println("listFile[i].getName(): " + listFile[i].getName());
                        fileList.add(listFile[i]);
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * Same walk again, keeping only ".exe" and ".apk" names.
     */
    public ArrayList<File> getProgramFiles(File parentDir) {
        File[] listFile = parentDir.listFiles();
        if (listFile != null && listFile.length > 0) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    getProgramFiles(listFile[i]);

                } else {
                    String fileName = listFile[i].getName().toLowerCase();
                    if (fileName.endsWith(".exe") || fileName.endsWith(".apk")) {
                        System.out.println("listFile[i].getName(): " + listFile[i].getName());
                        fileList.add(listFile[i]);
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * The loading dialog is shown on the UI thread before the scan. The scan runs on a worker
     * thread, and the adapter is built back on the UI thread once fileList is complete.
     */
    private void showCompressedList() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                DialogUtils.showLoadingProgress(FileListDetailActivity.this, false);
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The scan starts at the root of external storage, so its length grows with
                // everything stored there.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                getCompressedFiles(f);
                return null;
            }


            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (fileList.size() > 0) {
                    fileListDetailAdapter = new FileListDetailAdapter(FileListDetailActivity.this, fileList, FileListDetailActivity.this, fileType);
                    lvFile.setAdapter(fileListDetailAdapter);
                } else {
                    lvFile.setEmptyView(tvNoResult);
                }
                DialogUtils.hideLoadingProgress();
            }
        }.execute();
    }

    /**
     * Same three-step task as showCompressedList, calling the program scanner.
     */
    private void showProgramList() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                DialogUtils.showLoadingProgress(FileListDetailActivity.this, false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                File f = new File(Environment.getExternalStorageDirectory().toString());
                getProgramFiles(f);
                return null;
            }


            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (fileList.size() > 0) {
                    fileListDetailAdapter = new FileListDetailAdapter(FileListDetailActivity.this, fileList, FileListDetailActivity.this, fileType);
                    lvFile.setAdapter(fileListDetailAdapter);
                } else {
                    lvFile.setEmptyView(tvNoResult);
                }
                DialogUtils.hideLoadingProgress();
            }
        }.execute();
    }

    /**
     * The callbacks are written in a different order here, but AsyncTask still runs them as
     * onPreExecute, doInBackground, onPostExecute.
     */
    private void showDocumentList() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (fileList.size() > 0) {
                    fileListDetailAdapter = new FileListDetailAdapter(FileListDetailActivity.this, fileList, FileListDetailActivity.this, fileType);
                    lvFile.setAdapter(fileListDetailAdapter);
                } else {
                    lvFile.setEmptyView(tvNoResult);
                }
                DialogUtils.hideLoadingProgress();

            }

            @Override
            protected Void doInBackground(Void... params) {
                File f = new File(Environment.getExternalStorageDirectory().toString());
                getDocumentFile(f);
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                DialogUtils.showLoadingProgress(FileListDetailActivity.this, false);
            }
        }.execute();
    }

    /**
     * Uses the MediaStore audio index rather than walking folders, and the task's own files list
     * rather than fileList.
     */
    private void showMusicList() {
        new AsyncTask<Void, Void, Void>() {
            // A new list is created for each task instance, so a music reload never sees entries
            // from an earlier load.
            List<File> files = new ArrayList<File>();

            @Override
            protected void onPreExecute() {
                DialogUtils.showLoadingProgress(FileListDetailActivity.this, false);
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                Uri allsongsuri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // Only the DATA column, the file path, is requested; each row becomes one File.
                String[] cursor_cols = {MediaStore.Audio.Media.DATA};
                Cursor cursor = getContentResolver().query(allsongsuri, cursor_cols, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // new File with a null path throws, so a row without a path is skipped
                        // without stopping the loop.
                        try {
                            files.add(new File(cursor.getString(0)));
                        } catch (Exception e) {
                        }
                    }
                    cursor.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The adapter receives this task's list; fileList stays empty for music.
                if (files.size() > 0) {
                    fileListDetailAdapter = new FileListDetailAdapter(FileListDetailActivity.this, files, FileListDetailActivity.this, fileType);
                    lvFile.setAdapter(fileListDetailAdapter);
                } else {
                    // The previous load's own list would keep the deleted rows on screen.
                    lvFile.setAdapter(null);
                    lvFile.setEmptyView(tvNoResult);
                }
                DialogUtils.hideLoadingProgress();
            }
        }.execute();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSelectedAll:
                selectAllFile();
                break;
            case R.id.btnDelete:
                showDeletePopup();
                break;
        }
    }

    /**
     * Each call flips isSelectedAll. True shows both buttons and checks every row through the
     * adapter; false hides them and unchecks every row.
     */
    private void selectAllFile() {
        isSelectedAll = !isSelectedAll;
        if (isSelectedAll == false) {
            btnSelectedAll.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
        } else {
            btnSelectedAll.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.VISIBLE);
        }
        fileListDetailAdapter.selectAll(isSelectedAll);
    }

    /**
     * Deletes the adapter's checked files on a worker thread, then reloads so the list reflects
     * what is left.
     */
    private void deleteFile() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                DialogUtils.showLoadingProgress(FileListDetailActivity.this, false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                for (File file : fileListDetailAdapter.getSelectedFiles()) {
                    if (file != null) {
                        try {
                            // The three folder-scanned categories remove the file directly.
                            // Everything else, which in practice is music, goes through
                            // Utils.deleteFileFromMediaStore.
                            if (fileType == FileType.Compressed || fileType == FileType.Document ||
                                    fileType == FileType.Programs) {
                                file.delete();
                            } else {
                                Utils.deleteFileFromMediaStore(getContentResolver(), file);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                DialogUtils.hideLoadingProgress();
                // Runs on the UI thread after every deletion attempt, with the loading dialog
                // already hidden. It clears the selection and starts a fresh load.
                initData();
            }
        }.execute();
    }

    /**
     * Called by the adapter with whether any row is checked. The delete and select-all buttons are
     * shown or hidden together.
     */
    public void onCheckChanged(boolean isCheck) {
        if (isCheck) {
            btnDelete.setVisibility(View.VISIBLE);
            btnSelectedAll.setVisibility(View.VISIBLE);
        } else {
            btnDelete.setVisibility(View.GONE);
            btnSelectedAll.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the tapped file in any app that handles ACTION_VIEW. The MIME type is taken from the
     * file extension.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        try {
            File file = (File) fileListDetailAdapter.getItem(position);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            if (extension != null && !extension.equals("")) {
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                intent.setDataAndType(Uri.fromFile(file), mime);
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/*");
            }
            // Any exception here, such as no app being able to open the file, is caught below and
            // printed, leaving the screen unchanged.
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a centered, full-screen confirmation dialog; deletion only starts from its OK button.
     */
    private void showDeletePopup() {
        final Dialog dialog = new Dialog(this, R.style.full_screen_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_file_confirm_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // The layout is set before show so the dialog fills the screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.show();

        // These ids are looked up in the dialog's layout, so btnDelete here is a different view
        // from the activity's field of the same name.
        TextView btnOK = dialog.findViewById(R.id.btnDelete);
        TextView btnCancel = dialog.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteFile only starts the background task, so the dialog is dismissed right
                // away, while the loading dialog covers the work.
                deleteFile();
                dialog.dismiss();
            }
        });
    }
}
