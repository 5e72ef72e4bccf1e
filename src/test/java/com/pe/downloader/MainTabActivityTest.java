package com.pe.downloader;

import static com.pe.downloader.TestSupport.inBackground;
import static com.pe.downloader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pe.downloader.db.DownloadDao;
import com.pe.downloader.db.DownloadEntry;
import com.pe.downloader.enums.DownloadStatus;
import com.pe.downloader.enums.FileType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
    private MainTabActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
    }

    private MainTabActivity launch(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
        ListView finished = activity.findViewById(R.id.boxFinished);
        waitFor(() -> finished.getAdapter() != null);
        return activity;
    }

    private static DownloadDao dao() {
        return DownloaderApplication.getInstance().getDb().downloadDao();
    }

    private static List<DownloadEntry> rows(DownloadStatus status) throws Exception {
        return inBackground(() -> dao().loadAllDownloading(Collections.singletonList(status.ordinal())));
    }

    private static ShadowDownloadManager.ShadowRequest request(long id) {
        DownloadManager dm = DownloaderApplication.getInstance().getDownloadManager();
        return shadowOf(shadowOf(dm).getRequest(id));
    }

    private int queueRows() {
        return ((android.view.ViewGroup) activity.findViewById(R.id.boxQueue)).getChildCount();
    }

    @Test
    public void addAndStartStoreDownloadingRowsShownInQueue() throws Exception {
        launch(null);
        String root = Utils.getRootFolder();
        for (int button : new int[]{R.id.btnAdd, R.id.btnStart}) {
            activity.findViewById(R.id.btnAddDownload).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Folder: " + root + "/", ((TextView) dialog.findViewById(R.id.tvAppFolder)).getText().toString());
            EditText link = dialog.findViewById(R.id.txtLink);
            link.setText("http://example.com/files/movie.mp4?x=1");
            assertEquals("movie.mp4", ((EditText) dialog.findViewById(R.id.txtName)).getText().toString());
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
        }
        waitFor(() -> queueRows() == 2);
        List<DownloadEntry> stored = rows(DownloadStatus.DOWNLOADING);
        assertEquals(2, stored.size());
        DownloadEntry entry = stored.get(1);
        assertEquals(root + "/movie.mp4", entry.file_name);
        assertEquals(FileType.Video.ordinal(), entry.file_type);
        assertEquals(String.valueOf("http://example.com/files/movie.mp4?x=1".hashCode()), entry.hash_url);
        assertEquals(1, entry.download_id);
        assertEquals(Uri.fromFile(new File(entry.file_name)), request(1).getDestination());
        assertEquals(Uri.parse(entry.url), request(1).getUri());
    }

    @Test
    public void addDialogRejectsEmptyNameAndInvalidLink() throws Exception {
        launch(null);
        activity.findViewById(R.id.btnAddDownload).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtLink)).setText("http://example.com/");
        dialog.findViewById(R.id.btnAdd).performClick();
        assertEquals(activity.getString(R.string.please_enter_download_file_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.txtLink)).setText("ftp://example.com/a.zip");
        dialog.findViewById(R.id.btnStart).performClick();
        assertEquals(activity.getString(R.string.invalid_download_url), ShadowToast.getTextOfLatestToast());
        waitFor(() -> true);
        assertEquals(0, rows(DownloadStatus.DOWNLOADING).size());
    }

    private static DownloadEntry finishedEntry(String name, FileType type, long downloadId) throws Exception {
        File file = new File(Utils.getRootFolder(), name);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[2048]);
        DownloadEntry entry = new DownloadEntry();
        entry.url = "http://example.com/" + name;
        entry.file_name = file.getAbsolutePath();
        entry.file_type = type.ordinal();
        entry.download_id = downloadId;
        entry.status = DownloadStatus.FINISHED.ordinal();
        inBackground(() -> {
            dao().insertAll(entry);
            return null;
        });
        return entry;
    }

    private ListView finishedList() {
        return activity.findViewById(R.id.boxFinished);
    }

    /**
     * The finished row at the position as the list draws it, inside its swipe-menu row.
     */
    private android.view.View finishedRow(int position) {
        ListView list = finishedList();
        return ((android.view.ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0);
    }

    @Test
    public void changeFolderUpdatesLabelAndStoredFileName() throws Exception {
        launch(null);
        activity.findViewById(R.id.btnAddDownload).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnChangeFolder).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileExplorerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("FOLDER_PATH", "/sdcard/Movies"));
        assertEquals("Folder: /sdcard/Movies/", ((TextView) dialog.findViewById(R.id.tvAppFolder)).getText().toString());
        ((EditText) dialog.findViewById(R.id.txtLink)).setText("https://example.com/a.zip");
        dialog.findViewById(R.id.btnAdd).performClick();
        waitFor(() -> queueRows() == 1);
        assertEquals("/sdcard/Movies/a.zip", rows(DownloadStatus.DOWNLOADING).get(0).file_name);
    }

    @Test
    public void completedDownloadMovesFromQueueToFinished() throws Exception {
        DownloadEntry entry = finishedEntry("song.mp3", FileType.Music, 7);
        entry.status = DownloadStatus.DOWNLOADING.ordinal();
        inBackground(() -> {
            dao().delete(dao().findDownloadEntry(7));
            dao().insertAll(entry);
            return null;
        });
        launch(null);
        waitFor(() -> queueRows() == 1);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        waitFor(() -> queueRows() == 0);
        assertEquals(DownloadStatus.FINISHED.ordinal(), inBackground(() -> dao().findDownloadEntry(7)).status);
        activity.findViewById(R.id.btnFinishedTab).performClick();
        waitFor(() -> finishedList().getAdapter().getCount() == 1);
        android.view.View row = finishedRow(0);
        assertEquals("song.mp3", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("2 KB", ((TextView) row.findViewById(R.id.tvFileSize)).getText().toString());
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(entry.download_time)),
                ((TextView) row.findViewById(R.id.tvDownloadTime)).getText().toString());
        assertEquals(R.drawable.audio_ico, shadowOf(((android.widget.ImageView) row.findViewById(R.id.imgFileType)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void queueRowShowsProgressRestartsAndDeletes() throws Exception {
        DownloadManager dm = DownloaderApplication.getInstance().getDownloadManager();
        dm.enqueue(new DownloadManager.Request(Uri.parse("http://example.com/other.zip")));
        DownloadEntry entry = new DownloadEntry();
        entry.url = "http://example.com/big.zip";
        entry.file_name = Utils.getRootFolder() + "/big.zip";
        entry.download_id = Utils.startDownload(null, entry);
        reportProgress(4096, 1024, DownloadManager.STATUS_RUNNING);
        inBackground(() -> {
            dao().insertAll(entry);
            return null;
        });
        launch(null);
        waitFor(() -> queueRows() == 1);
        android.view.ViewGroup row = (android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(R.id.boxQueue)).getChildAt(0);
        android.widget.ProgressBar progress = row.findViewById(R.id.progressDrawable);
        TextView size = row.findViewById(R.id.tvDownloadSize);
        waitFor(() -> size.getText().toString().equals("1 KB/ 4 KB"));
        assertEquals(4096, progress.getMax());
        assertEquals(1024, progress.getProgress());

        row.performClick();
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.boxDelete).getVisibility());
        row.findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> ((android.view.ViewGroup) activity.findViewById(R.id.boxQueue)).getChildAt(0) != row);
        assertEquals(2, rows(DownloadStatus.DOWNLOADING).get(0).download_id);
        assertEquals(Uri.parse(entry.url), request(2).getUri());

        android.view.ViewGroup newRow = (android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(R.id.boxQueue)).getChildAt(0);
        newRow.findViewById(R.id.btnDelete).performClick();
        waitFor(() -> rowsUnchecked(DownloadStatus.DOWNLOADING).isEmpty());
        assertNull(shadowOf(dm).getRequest(2));
    }

    /**
     * The shadow's cursor reads sizes only as longs, while the row reads ints: the system's
     * service here answers with a cursor of the row's progress.
     */
    private static void reportProgress(long total, long soFar, int status) {
        android.app.Application app = DownloaderApplication.getInstance();
        DownloadManager withProgress = new DownloadManager(app) {
            @Override
            public android.database.Cursor query(Query query) {
                android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{
                        COLUMN_TOTAL_SIZE_BYTES, COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_STATUS});
                cursor.addRow(new Object[]{total, soFar, status});
                return cursor;
            }
        };
        ((org.robolectric.shadows.ShadowContextImpl) org.robolectric.shadow.api.Shadow.extract(app.getBaseContext()))
                .setSystemService(android.content.Context.DOWNLOAD_SERVICE, withProgress);
    }

    private static List<DownloadEntry> rowsUnchecked(DownloadStatus status) {
        try {
            return rows(status);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void finishedListOpensFilesAndDeletesSelected() throws Exception {
        DownloadEntry first = finishedEntry("a.pdf", FileType.Document, 1);
        DownloadEntry second = finishedEntry("b.pdf", FileType.Document, 2);
        DownloadEntry third = finishedEntry("c.pdf", FileType.Document, 3);
        launch(null);
        activity.findViewById(R.id.btnFinishedTab).performClick();
        waitFor(() -> finishedList().getAdapter().getCount() == 3);
        finishedRow(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.pe.downloader.provider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        finishedRow(0).performLongClick();
        waitFor(() -> activity.findViewById(R.id.boxCommand).getVisibility() == android.view.View.VISIBLE);
        finishedRow(1).performClick();
        finishedRow(1).performClick();
        finishedRow(2).performClick();
        activity.findViewById(R.id.btnDeleteSelected).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnDelete).performClick();
        waitFor(() -> activity.findViewById(R.id.boxCommand).getVisibility() == android.view.View.GONE);
        assertEquals(1, finishedList().getAdapter().getCount());
        waitFor(() -> rowsUnchecked(DownloadStatus.FINISHED).size() == 1);
        assertTrue(new File(first.file_name).exists() && new File(third.file_name).exists());

        finishedRow(0).performLongClick();
        activity.findViewById(R.id.btnDeleteSelected).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tvHistoryAndFile).performClick();
        dialog.findViewById(R.id.btnDelete).performClick();
        assertEquals(0, finishedList().getAdapter().getCount());
        assertFalse(new File(second.file_name).exists());

        finishedEntry("d.pdf", FileType.Document, 4);
        activity.findViewById(R.id.btnQueueTab).performClick();
        activity.findViewById(R.id.btnFinishedTab).performClick();
        waitFor(() -> finishedList().getAdapter().getCount() == 1);
        finishedRow(0).performLongClick();
        waitFor(() -> activity.findViewById(R.id.boxCommand).getVisibility() == android.view.View.VISIBLE);
        activity.findViewById(R.id.btnCancelDeteled).performClick();
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.boxCommand).getVisibility());
        finishedRow(0).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
