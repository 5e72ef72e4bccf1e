/*
 * Drives MainTabActivity under Robolectric. The screen has a queue page and a finished page, an
 * add dialog, a side drawer and a scanner entry. Each test starts from an empty database and,
 * where needed, seeds rows through the DAO on a background thread. It then launches the activity
 * with storage permission granted and waits until the finished list has an adapter before acting.
 * Queued downloads are matched to the shadow DownloadManager's requests by their stored
 * download_id; started screens are checked through the shadow activity's intents, and dialogs and
 * toasts through their shadows. Lists reload in the background, so most checks poll with waitFor
 * instead of asserting at once.
 */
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
        // Storage permission is granted before the activity is built, so its startup already sees
        // it as given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
        ListView finished = activity.findViewById(R.id.boxFinished);
        // The finished list gets an adapter only after the first background load, so tests begin
        // acting after that.
        waitFor(() -> finished.getAdapter() != null);
        return activity;
    }

    private static DownloadDao dao() {
        return DownloaderApplication.getInstance().getDb().downloadDao();
    }

    /**
     * The DAO is queried off the main thread through inBackground, and the status is passed as its
     * ordinal, the form in which rows store it.
     */
    private static List<DownloadEntry> rows(DownloadStatus status) throws Exception {
        return inBackground(() -> dao().loadAllDownloading(Collections.singletonList(status.ordinal())));
    }

    private static ShadowDownloadManager.ShadowRequest request(long id) {
        DownloadManager dm = DownloaderApplication.getInstance().getDownloadManager();
        return shadowOf(shadowOf(dm).getRequest(id));
    }

    /**
     * Each queued download is one child view of boxQueue.
     */
    private int queueRows() {
        return ((android.view.ViewGroup) activity.findViewById(R.id.boxQueue)).getChildCount();
    }

    @Test
    public void addAndStartStoreDownloadingRowsShownInQueue() throws Exception {
        launch(null);
        String root = Utils.getRootFolder();
        // The same dialog flow runs once with btnAdd and once with btnStart; each one closes the
        // dialog and leaves a DOWNLOADING row that shows in the queue.
        for (int button : new int[]{R.id.btnAdd, R.id.btnStart}) {
            activity.findViewById(R.id.btnAddDownload).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Folder: " + root + "/", ((TextView) dialog.findViewById(R.id.tvAppFolder)).getText().toString());
            EditText link = dialog.findViewById(R.id.txtLink);
            link.setText("http://example.com/files/movie.mp4?x=1");
            // Typing the link fills the name from the last path segment with the query dropped,
            // giving movie.mp4.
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
        // hash_url holds String.hashCode of the full link, query included, written as decimal
        // text.
        assertEquals(String.valueOf("http://example.com/files/movie.mp4?x=1".hashCode()), entry.hash_url);
        assertEquals(1, entry.download_id);
        // The enqueued request downloads the row's URL into the row's file.
        assertEquals(Uri.fromFile(new File(entry.file_name)), request(1).getDestination());
        assertEquals(Uri.parse(entry.url), request(1).getUri());
    }

    /**
     * A link ending in a slash yields an empty name and is refused with a toast while the dialog
     * stays open; an ftp link is refused as an invalid URL, and nothing is stored.
     */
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

    /**
     * Writes a 2048-byte file under the root folder and stores a FINISHED row for it with the
     * given type and download id, then returns the entry so the caller can change or compare it.
     */
    private static DownloadEntry finishedEntry(String name, FileType type, long downloadId) throws Exception {
        File file = new File(Utils.getRootFolder(), name);
        // Creates the root folder, which need not exist yet in a fresh test.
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

    /**
     * Shows the finished page and waits for the reload that showing it starts.
     */
    private void showFinishedTab() {
        // The current first item is remembered by identity, so the wait below ends only once the
        // reload has put in new objects.
        Object before = finishedList().getAdapter().isEmpty() ? null : finishedList().getAdapter().getItem(0);
        activity.findViewById(R.id.btnQueueTab).performClick();
        activity.findViewById(R.id.btnFinishedTab).performClick();
        // The condition needs at least one row, so on an empty table it can never hold.
        waitFor(() -> !finishedList().getAdapter().isEmpty() && finishedList().getAdapter().getItem(0) != before);
    }

    private ListView finishedList() {
        return activity.findViewById(R.id.boxFinished);
    }

    /**
     * The finished row at the position as the list draws it, inside its swipe-menu row.
     */
    private android.view.View finishedRow(int position) {
        ListView list = finishedList();
        // No view is passed for reuse, so each call builds a new row.
        return ((android.view.ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0);
    }

    /**
     * The folder picker is started for a result. A FOLDER_PATH result replaces the folder label,
     * with a slash appended, and the stored file name is built from that folder.
     */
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
        // finishedEntry writes the file and a finished row; that row is then swapped for a
        // DOWNLOADING copy under the same id 7, so the activity starts with one queued row.
        DownloadEntry entry = finishedEntry("song.mp3", FileType.Music, 7);
        entry.status = DownloadStatus.DOWNLOADING.ordinal();
        inBackground(() -> {
            dao().delete(dao().findDownloadEntry(7));
            dao().insertAll(entry);
            return null;
        });
        launch(null);
        waitFor(() -> queueRows() == 1);
        // The completion broadcast for id 7 marks the row FINISHED and removes it from the queue.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        waitFor(() -> queueRows() == 0);
        assertEquals(DownloadStatus.FINISHED.ordinal(), inBackground(() -> dao().findDownloadEntry(7)).status);
        activity.findViewById(R.id.btnFinishedTab).performClick();
        waitFor(() -> finishedList().getAdapter().getCount() == 1);
        android.view.View row = finishedRow(0);
        assertEquals("song.mp3", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        // 2048 bytes show as 2 KB.
        assertEquals("2 KB", ((TextView) row.findViewById(R.id.tvFileSize)).getText().toString());
        // The time is shown to the minute in the default time zone.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(entry.download_time)),
                ((TextView) row.findViewById(R.id.tvDownloadTime)).getText().toString());
        // Music rows use the audio icon.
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
        // From here on, any query to the download service reports 1024 of 4096 bytes with the
        // download running.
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
        // The row shows its sizes in KB, with 1024 of 4096 shown as "1 KB/ 4 KB", while the
        // progress bar's max and progress stay in bytes.
        waitFor(() -> size.getText().toString().equals("1 KB/ 4 KB"));
        assertEquals(4096, progress.getMax());
        assertEquals(1024, progress.getProgress());
        List<Boolean> onMainThread = Collections.synchronizedList(new java.util.ArrayList<>());
        // Records, for each later change to the text, whether it ran on the main thread; the check
        // after the next report requires that every change did.
        size.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onMainThread.add(android.os.Looper.myLooper() == android.os.Looper.getMainLooper());
            }

            public void afterTextChanged(android.text.Editable s) {
            }
        });
        // A new report of 2048 bytes must reach the same row without reopening the screen.
        reportProgress(4096, 2048, DownloadManager.STATUS_RUNNING);
        waitFor(() -> size.getText().toString().equals("2 KB/ 4 KB"));
        assertEquals(2048, progress.getProgress());
        assertTrue(onMainThread.contains(true) && !onMainThread.contains(false));

        row.performClick();
        // Tapping a queue row reveals its delete box.
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.boxDelete).getVisibility());
        // Refresh restarts the download under a new id and rebuilds the row, so the queue's first
        // child becomes a different view.
        row.findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> ((android.view.ViewGroup) activity.findViewById(R.id.boxQueue)).getChildAt(0) != row);
        assertEquals(2, rows(DownloadStatus.DOWNLOADING).get(0).download_id);
        assertEquals(Uri.parse(entry.url), request(2).getUri());

        android.view.ViewGroup newRow = (android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(R.id.boxQueue)).getChildAt(0);
        // Delete removes both the stored row and the request with that id.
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
        // Overriding query returns a fresh one-row MatrixCursor holding the three columns the row
        // reads, whatever query is passed.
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

    /**
     * Lets waitFor conditions read rows without declaring the checked exception that rows throws.
     */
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
        showFinishedTab();
        // Outside select mode a tap opens the file through the app's content provider, with its
        // PDF MIME type and read permission granted.
        finishedRow(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.pe.downloader.provider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A long press enters select mode with row 0 selected. In that mode taps toggle, so row 1
        // (tapped twice) ends unselected and row 2 ends selected.
        finishedRow(0).performLongClick();
        waitFor(() -> activity.findViewById(R.id.boxCommand).getVisibility() == android.view.View.VISIBLE);
        finishedRow(1).performClick();
        finishedRow(1).performClick();
        finishedRow(2).performClick();
        activity.findViewById(R.id.btnDeleteSelected).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without the history-and-file option, rows 0 and 2 leave the list and the table, but
        // their files stay on disk.
        dialog.findViewById(R.id.btnDelete).performClick();
        waitFor(() -> activity.findViewById(R.id.boxCommand).getVisibility() == android.view.View.GONE);
        assertEquals(1, finishedList().getAdapter().getCount());
        waitFor(() -> rowsUnchecked(DownloadStatus.FINISHED).size() == 1);
        assertTrue(new File(first.file_name).exists() && new File(third.file_name).exists());

        finishedRow(0).performLongClick();
        activity.findViewById(R.id.btnDeleteSelected).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // With the history-and-file option chosen, deleting also removes the file on disk.
        dialog.findViewById(R.id.tvHistoryAndFile).performClick();
        dialog.findViewById(R.id.btnDelete).performClick();
        assertEquals(0, finishedList().getAdapter().getCount());
        assertFalse(new File(second.file_name).exists());

        finishedEntry("d.pdf", FileType.Document, 4);
        showFinishedTab();
        finishedRow(0).performLongClick();
        waitFor(() -> activity.findViewById(R.id.boxCommand).getVisibility() == android.view.View.VISIBLE);
        // Cancel leaves select mode, so the next tap opens the file instead of selecting it.
        activity.findViewById(R.id.btnCancelDeteled).performClick();
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.boxCommand).getVisibility());
        finishedRow(0).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Sends a down, two moves and an up at one height, going from x 200 to x 20, all with the same
     * event time: a 180-pixel drag to the left.
     */
    private void swipeLeft(android.view.View view, int y) {
        long time = android.os.SystemClock.uptimeMillis();
        int[][] moves = {{android.view.MotionEvent.ACTION_DOWN, 200}, {android.view.MotionEvent.ACTION_MOVE, 120},
                {android.view.MotionEvent.ACTION_MOVE, 40}, {android.view.MotionEvent.ACTION_UP, 20}};
        for (int[] move : moves) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(time, time, move[0], move[1], y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * The menu beside the first finished row, once a swipe toward the left has opened it.
     */
    private android.view.ViewGroup swipeOpenFirstRow() {
        ListView list = finishedList();
        waitFor(() -> list.getChildCount() > 0);
        // The swipe runs across the middle of the first row, in list coordinates.
        swipeLeft(list, list.getChildAt(0).getHeight() / 2);
        // Child 1 of the row wrapper is its menu, which becomes visible once the swipe opens it.
        waitFor(() -> ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(1).getVisibility() == android.view.View.VISIBLE);
        return (android.view.ViewGroup) ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(1);
    }

    @Test
    public void swipeMenuDeletesOrRedownloadsRow() throws Exception {
        DownloadEntry deleted = finishedEntry("one.zip", FileType.Compressed, 1);
        launch(null);
        showFinishedTab();
        // Menu item 0 asks before deleting; with the history-and-file option the file is removed
        // as well.
        swipeOpenFirstRow().getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tvHistoryAndFile).performClick();
        dialog.findViewById(R.id.btnDelete).performClick();
        assertEquals(0, finishedList().getAdapter().getCount());
        assertFalse(new File(deleted.file_name).exists());
        waitFor(() -> rowsUnchecked(DownloadStatus.FINISHED).isEmpty());

        DownloadEntry again = finishedEntry("two.zip", FileType.Compressed, 2);
        showFinishedTab();
        // Menu item 1 removes the finished row and its file, queues the same URL to the same file
        // name, and switches the pager back to the queue page.
        swipeOpenFirstRow().getChildAt(1).performClick();
        assertEquals(0, finishedList().getAdapter().getCount());
        assertFalse(new File(again.file_name).exists());
        waitFor(() -> queueRows() == 1);
        assertEquals(0, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        DownloadEntry queued = rows(DownloadStatus.DOWNLOADING).get(0);
        assertEquals(again.file_name, queued.file_name);
        assertEquals(again.url, request(queued.download_id).getUri().toString());
    }

    /**
     * The drawer's type buttons filter the finished list: two videos, then one archive, then all
     * three rows.
     */
    @Test
    public void drawerFiltersFinishedListByType() throws Exception {
        finishedEntry("a.mp4", FileType.Video, 1);
        finishedEntry("b.zip", FileType.Compressed, 2);
        finishedEntry("c.mkv", FileType.Video, 3);
        launch(null);
        activity.findViewById(R.id.btnVideo).performClick();
        waitFor(() -> finishedList().getAdapter().getCount() == 2);
        activity.findViewById(R.id.btnCompressed).performClick();
        waitFor(() -> finishedList().getAdapter().getCount() == 1);
        activity.findViewById(R.id.btnAll).performClick();
        waitFor(() -> finishedList().getAdapter().getCount() == 3);
    }

    /**
     * Each tab's underline is visible only while its page is current, whether the page was changed
     * by a tab button or by the pager.
     */
    @Test
    public void tabButtonsAndSwipeSwitchPagesAndLines() {
        launch(null);
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.viewPager);
        android.view.View line1 = activity.findViewById(R.id.lineTab1), line2 = activity.findViewById(R.id.lineTab2);
        activity.findViewById(R.id.btnFinishedTab).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(android.view.View.INVISIBLE, line1.getVisibility());
        assertEquals(android.view.View.VISIBLE, line2.getVisibility());
        activity.findViewById(R.id.btnQueueTab).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(android.view.View.VISIBLE, line1.getVisibility());
        pager.setCurrentItem(1);
        assertEquals(android.view.View.VISIBLE, line2.getVisibility());
        assertEquals(android.view.View.INVISIBLE, line1.getVisibility());
    }

    /**
     * Lets the drawer's slide run: it moves only as frames are drawn.
     */
    private boolean drawerOpen() {
        android.view.View decor = activity.getWindow().getDecorView();
        // The drawer's animation moves only when the decor is drawn into this off-screen bitmap;
        // 30 steps of 50 ms advance the clock by 1.5 s.
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            decor.draw(canvas);
        }
        android.support.v4.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        return drawer.isDrawerOpen(activity.findViewById(R.id.menuRight));
    }

    private String nextStartedScreen() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void drawerOpensClosesAndStartsScreens() {
        launch(null);
        activity.findViewById(R.id.btnMenuTop).performClick();
        assertTrue(drawerOpen());
        // Tapping the drawer's own bar closes it.
        activity.findViewById(R.id.barMenuRight).performClick();
        assertFalse(drawerOpen());
        activity.findViewById(R.id.btnSetting).performClick();
        assertEquals(SettingActivity.class.getName(), nextStartedScreen());
        activity.findViewById(R.id.btnBrowserMenu).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserDetectActivityV2.class.getName(), browser.getComponent().getClassName());
        // The browser entry passes an empty url, which the browser turns into its home address.
        assertEquals("", browser.getStringExtra("url"));
        activity.findViewById(R.id.btnFileManager).performClick();
        assertEquals(FileManagerActivity.class.getName(), nextStartedScreen());
        activity.findViewById(R.id.btnMyProduct).performClick();
        assertEquals(MyProductActivity.class.getName(), nextStartedScreen());

        // Review first opens a market: link; once only a web viewer is installed, it opens the web
        // address that TestSupport returns instead.
        activity.findViewById(R.id.btnReview).performClick();
        assertEquals(Uri.parse("market://details?id=com.pe.downloader"), shadowOf(activity).getNextStartedActivity().getData());
        Uri web = TestSupport.onlyWebViewerInstalled();
        activity.findViewById(R.id.btnReview).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void scannerAsksForCameraAndOpensScannedLinkInBrowser() {
        launch(null);
        activity.findViewById(R.id.btnBarScanner).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivityForResult();
        // An empty permission result, as when the request is interrupted, counts as denied, and so
        // does an explicit denial; neither starts the scanner.
        activity.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertEquals("CAMERA Denied", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("CAMERA Denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(com.pe.downloader.zbar.ZBarScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // With camera permission already held, the second scanner button starts the scanner
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        activity.findViewById(R.id.btnQaScanner).performClick();
        assertEquals(scanner.getComponent(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent());

        // A scan result opens the browser with the scanned text as its url.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://example.com/page"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserDetectActivityV2.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://example.com/page", browser.getStringExtra("url"));
    }

    /**
     * A launch intent carrying a data URI opens the add dialog, filled with that link and the file
     * name taken from its path.
     */
    @Test
    public void dataUriOpensAddDialogWithLink() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/get/file.apk")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("http://example.com/get/file.apk", ((EditText) dialog.findViewById(R.id.txtLink)).getText().toString());
        assertEquals("file.apk", ((EditText) dialog.findViewById(R.id.txtName)).getText().toString());
    }

    /**
     * With no paid preference stored, the first back closes the open drawer and keeps the screen;
     * the second back finishes it.
     */
    @Test
    public void backClosesDrawerThenFinishesUnpaid() {
        launch(null);
        activity.findViewById(R.id.btnMenuTop).performClick();
        assertTrue(drawerOpen());
        activity.onBackPressed();
        assertFalse(drawerOpen());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidPreferenceHidesBannerAndFooter() {
        // Any value stored under OW_OBJECT in DOWNLOAD_PREF makes the activity hide its ad banner
        // and footer.
        RuntimeEnvironment.getApplication().getSharedPreferences("DOWNLOAD_PREF", 0).edit()
                .putString("OW_OBJECT", "PAYLOAD_SECRET_PLACEHOLDER").commit();
        launch(null);
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.boxFooter).getVisibility());
    }

    /**
     * Cancel closes the popup without starting anything; Start closes it and opens the browser
     * with the given url.
     */
    @Test
    public void browserPopupStartsBrowserOrCancels() {
        launch(null);
        activity.showPopupBrowser("http://example.com/x");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.showPopupBrowser("http://example.com/x");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnStart).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("http://example.com/x", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }
}
