/*
 * Drives each screen with real files written under the emulated external storage directory,
 * checking what it shows, which intents it starts and what it removes from disk or from
 * MediaStoreStandIn. Helpers find list rows by their file-name label once the list has drawn them,
 * then click or tick them as a user would, so the tests depend on the lvFile, tvFileName and
 * chkSelected ids. Deletions go through the screen's delete button and then the confirm button of
 * the latest dialog. Media screens read the provider each such test registers before starting
 * them.
 */
package com.pe.downloader;

import static com.pe.downloader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pe.downloader.enums.FileType;
import com.pe.downloader.zbar.ZBarConstants;
import com.pe.downloader.zbar.ZBarScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Settings, folder picker, file screens, my products and scanner, each started as its caller
 * starts it, on files made under external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * All test files resolve under this folder, and picker titles are compared to its absolute
     * path.
     */
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * Creates parent folders and writes size zero bytes, replacing any existing file; the File is
     * returned so tests can check it is gone after a delete.
     */
    private File file(String path, int size) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /**
     * The type goes in as its ordinal under "FileType", the same extra the file manager puts on
     * its list intents; setup runs the screen through create, start and resume.
     */
    private static <T extends Activity> T start(Class<T> screen, FileType fileType) {
        Intent intent = new Intent();
        if (fileType != null) intent.putExtra("FileType", fileType.ordinal());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The row of the list that shows the name, once the list has drawn it.
     */
    private static View row(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.lvFile);
        View[] found = new View[1];
        waitFor(() -> {
            // Only children laid out now are searched, so a row scrolled off screen is never
            // found; if several labels match, the last one wins.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(R.id.tvFileName);
                if (label != null && label.getText().toString().equals(name)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void tap(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.lvFile);
        View row = row(activity, name);
        // Adapter position is the child index plus the first visible position: child 2 with first
        // visible 10 clicks item 12.
        list.performItemClick(row, list.indexOfChild(row) + list.getFirstVisiblePosition(), 0);
    }

    /**
     * Sets the checkbox directly, relying on the screen's check listener rather than an item
     * click.
     */
    private static void tick(Activity activity, String name) {
        ((CheckBox) row(activity, name).findViewById(R.id.chkSelected)).setChecked(true);
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void confirmDelete() {
        // Presses delete in the most recent dialog, so it must follow a click on the screen's
        // delete button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
    }

    @Test
    public void settingsShowAndSaveValues() {
        SettingActivity activity = start(SettingActivity.class, null);
        SeekBar threads = activity.findViewById(R.id.sbMaxThread), files = activity.findViewById(R.id.sbMaxDownloadFiles);
        // Both bars open at the stored default 4 and the folder label adds a trailing slash.
        assertEquals(4, threads.getProgress());
        assertEquals(4, files.getProgress());
        assertEquals("4", text(activity, R.id.tvMaxThread));
        assertEquals(activity.getString(R.string.automatic_download_file_type), text(activity, R.id.txtFileTypes));
        assertEquals("Folder: " + Utils.getRootFolder() + "/", text(activity, R.id.tvAppFolder));
        threads.setProgress(7);
        files.setProgress(2);
        // Progress 0 is not stored: value and label stay at 2 from the step before.
        files.setProgress(0);
        assertEquals("7", PreferenceUtils.getMaxDownloadThread(activity));
        assertEquals("2", PreferenceUtils.getMaxDownloadFile(activity));
        assertEquals("2", text(activity, R.id.tvMaxDownload));
        ((EditText) activity.findViewById(R.id.txtFileTypes)).setText("mp4 epub");
        assertEquals("MP4 EPUB", PreferenceUtils.getAutoDownloadFileTypes(activity));

        activity.findViewById(R.id.btnChangeFolder).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileExplorerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker's FOLDER_PATH result becomes the root folder and updates the label.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("FOLDER_PATH", "/sdcard/Films"));
        assertEquals("/sdcard/Films", PreferenceUtils.getRootFolder(activity));
        assertEquals("Folder: /sdcard/Films/", text(activity, R.id.tvAppFolder));
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void folderPickerReturnsTickedOrOpenFolder() throws Exception {
        file("Alpha/Inner/x.txt", 1);
        file("Beta/y.txt", 1);
        FileExplorerActivity picker = start(FileExplorerActivity.class, null);
        // The title shows the absolute path of the folder now open.
        assertEquals(root.getAbsolutePath(), text(picker, R.id.tvScreenTitle));
        tap(picker, "Alpha");
        assertEquals(new File(root, "Alpha").getAbsolutePath(), text(picker, R.id.tvScreenTitle));
        row(picker, "Inner");
        // Inside a subfolder, back goes up one level instead of finishing.
        picker.onBackPressed();
        assertEquals(root.getAbsolutePath(), text(picker, R.id.tvScreenTitle));
        tick(picker, "Beta");
        picker.findViewById(R.id.btnSelect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // A ticked folder is returned with RESULT_OK under FOLDER_PATH.
        assertEquals(new File(root, "Beta").getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("FOLDER_PATH"));

        picker = start(FileExplorerActivity.class, null);
        tap(picker, "Alpha");
        // With nothing ticked, select returns the folder now open.
        picker.findViewById(R.id.btnSelect).performClick();
        assertEquals(new File(root, "Alpha").getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("FOLDER_PATH"));

        picker = start(FileExplorerActivity.class, null);
        // Back at the top level cancels and finishes.
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void fileManagerBrowsesOpensDeletesAndStartsTypeLists() throws Exception {
        file("docs/a.txt", 10);
        File pdf = file("b.pdf", 10);
        FileManagerActivity manager = start(FileManagerActivity.class, null);
        tap(manager, "docs");
        // Opening a file starts a view intent with its file URI and the MIME type of its
        // extension, text/plain for .txt.
        tap(manager, "a.txt");
        Intent view = shadowOf(manager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(root, "docs/a.txt")), view.getData());
        assertEquals("text/plain", view.getType());
        manager.onBackPressed();
        // Delete stays hidden until a row is ticked; ticking shows delete and select-all.
        assertEquals(View.GONE, visibility(manager, R.id.btnDelete));
        tick(manager, "b.pdf");
        assertEquals(View.VISIBLE, visibility(manager, R.id.btnDelete));
        assertEquals(View.VISIBLE, visibility(manager, R.id.btnSelectedAll));
        manager.findViewById(R.id.btnDelete).performClick();
        confirmDelete();
        // Only the ticked file goes; the untouched folder's file remains and delete hides again.
        assertFalse(pdf.exists());
        assertTrue(new File(root, "docs/a.txt").exists());
        assertEquals(View.GONE, visibility(manager, R.id.btnDelete));

        // Video and image open the media-backed list, the other four the plain file list; each
        // click's intent is popped in turn, so the rows must be clicked in this order.
        Object[][] buttons = {{R.id.btnMusic, FileType.Music, FileListDetailActivity.class},
                {R.id.btnDocument, FileType.Document, FileListDetailActivity.class},
                {R.id.btnCompressed, FileType.Compressed, FileListDetailActivity.class},
                {R.id.btnPrograms, FileType.Programs, FileListDetailActivity.class},
                {R.id.btnVideo, FileType.Video, FileVideoListDetailActivity.class},
                {R.id.btnImage, FileType.Image, FileVideoListDetailActivity.class}};
        for (Object[] button : buttons) {
            manager.findViewById((Integer) button[0]).performClick();
            Intent list = shadowOf(manager).getNextStartedActivity();
            assertEquals(((Class<?>) button[2]).getName(), list.getComponent().getClassName());
            assertEquals(((FileType) button[1]).ordinal(), list.getIntExtra("FileType", -1));
        }
        manager.onBackPressed();
        assertTrue(manager.isFinishing());
    }

    @Test
    public void fileManagerTickSurvivesRedrawAndSelectAllTakesRowsOffScreen() throws Exception {
        // Thirty files make the list longer than the screen, so some rows are never drawn.
        for (int i = 0; i < 30; i++) file("many/f" + i + ".txt", 1);
        FileManagerActivity manager = start(FileManagerActivity.class, null);
        tap(manager, "many");
        tick(manager, "f0.txt");
        ListView list = manager.findViewById(R.id.lvFile);
        // A freshly built row for position 0 still shows the tick, so tick state lives in the
        // adapter rather than the drawn view.
        assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.chkSelected)).isChecked());
        manager.findViewById(R.id.btnSelectedAll).performClick();
        manager.findViewById(R.id.btnDelete).performClick();
        confirmDelete();
        // Select-all must reach the rows never drawn, leaving the folder empty.
        assertEquals(0, new File(root, "many").list().length);
    }

    @Test
    public void documentSelectAllTakesRowsOffScreenAndWorksAgainAfterDelete() throws Exception {
        for (int i = 0; i < 30; i++) file("docs/p" + i + ".pdf", 1);
        FileListDetailActivity documents = start(FileListDetailActivity.class, FileType.Document);
        ListView list = documents.findViewById(R.id.lvFile);
        waitFor(() -> list.getChildCount() > 0);
        CheckBox first = list.getChildAt(0).findViewById(R.id.chkSelected);
        first.setChecked(true);
        documents.findViewById(R.id.btnSelectedAll).performClick();
        // Ticking, selecting all, then unticking the first leaves 29 selected and the first row's
        // file kept.
        first.setChecked(false);
        String kept = ((TextView) list.getChildAt(0).findViewById(R.id.tvFileName)).getText().toString();
        documents.findViewById(R.id.btnDelete).performClick();
        confirmDelete();
        // Deletion reloads the list in the background, hence the wait for one item.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList(kept), Arrays.asList(new File(root, "docs").list()));
        tick(documents, kept);
        documents.findViewById(R.id.btnSelectedAll).performClick();
        // After the reload, ticking and select-all still bring the delete button back.
        assertEquals(View.VISIBLE, visibility(documents, R.id.btnDelete));
    }

    @Test
    public void fileListFindsTypeFilesAndDeletesSelected() throws Exception {
        // Documents are found in subfolders with extension case ignored, while .md is not counted;
        // compressed and program files are found at the top level and in a subfolder.
        File pdf = file("x/Report.PDF", 10);
        file("x/notes.md", 10);
        file("a.ZIP", 10);
        file("y/b.apk", 10);
        FileListDetailActivity documents = start(FileListDetailActivity.class, FileType.Document);
        row(documents, "Report.PDF");
        assertEquals(1, ((ListView) documents.findViewById(R.id.lvFile)).getAdapter().getCount());
        row(start(FileListDetailActivity.class, FileType.Compressed), "a.ZIP");
        row(start(FileListDetailActivity.class, FileType.Programs), "b.apk");

        tap(documents, "Report.PDF");
        // Opening the PDF starts a viewer typed application/pdf.
        assertEquals("application/pdf", shadowOf(documents).getNextStartedActivity().getType());
        tick(documents, "Report.PDF");
        assertEquals(View.VISIBLE, visibility(documents, R.id.btnSelectedAll));
        documents.findViewById(R.id.btnDelete).performClick();
        confirmDelete();
        // Once the list is empty, the no-result label shows the documents' message.
        waitFor(() -> visibility(documents, R.id.tvNoResult) == View.VISIBLE);
        assertFalse(pdf.exists());
        assertEquals(documents.getString(R.string.no_document_file), text(documents, R.id.tvNoResult));
    }

    @Test
    public void musicListComesFromMediaStoreAndDeletesThroughIt() throws Exception {
        // Registered before the screen starts so its audio query reaches this provider.
        MediaStoreStandIn media = MediaStoreStandIn.register();
        File song = file("Music/song.mp3", 10), other = file("Music/other.mp3", 10);
        media.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1, song.getAbsolutePath());
        media.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2, other.getAbsolutePath());
        FileListDetailActivity music = start(FileListDetailActivity.class, FileType.Music);
        row(music, "other.mp3");
        music.findViewById(R.id.btnSelectedAll).performClick();
        row(music, "song.mp3");
        music.findViewById(R.id.btnDelete).performClick();
        confirmDelete();
        waitFor(() -> visibility(music, R.id.tvNoResult) == View.VISIBLE);
        // Paths are deleted in provider row order, not tick order, and the files also leave the
        // disk.
        assertEquals(Arrays.asList(song.getAbsolutePath(), other.getAbsolutePath()), media.deletedPaths);
        assertFalse(song.exists() || other.exists());
    }

    @Test
    public void videoListShowsMediaRowsAndDeletesTicked() throws Exception {
        MediaStoreStandIn media = MediaStoreStandIn.register();
        File clip = file("Movies/clip.mp4", 2048), kept = file("Movies/kept.mp4", 10);
        media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 5, clip.getAbsolutePath());
        media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 6, kept.getAbsolutePath());
        FileVideoListDetailActivity videos = start(FileVideoListDetailActivity.class, FileType.Video);
        assertEquals(videos.getString(R.string.video), text(videos, R.id.tvScreenTitle));
        // A 2048-byte clip is labelled 2 KB and gets the video icon.
        assertEquals("2 KB", ((TextView) row(videos, "clip.mp4").findViewById(R.id.tvFileSize)).getText().toString());
        ImageView icon = row(videos, "clip.mp4").findViewById(R.id.imgFileType);
        assertEquals(R.drawable.video_ico, shadowOf(icon.getDrawable()).getCreatedFromResId());
        tick(videos, "clip.mp4");
        videos.findViewById(R.id.btnDelete).performClick();
        confirmDelete();
        waitFor(() -> ((ListView) videos.findViewById(R.id.lvFile)).getAdapter().getCount() == 1);
        // Only the ticked clip is deleted through the provider and on disk; the other row stays.
        assertEquals(Arrays.asList(clip.getAbsolutePath()), media.deletedPaths);
        assertFalse(clip.exists());
        row(videos, "kept.mp4");

        FileVideoListDetailActivity images = start(FileVideoListDetailActivity.class, FileType.Image);
        // With no image rows the image list shows its own empty message.
        waitFor(() -> visibility(images, R.id.tvNoResult) == View.VISIBLE);
        assertEquals(images.getString(R.string.no_image), text(images, R.id.tvNoResult));

        // Thirty images get ids 10 to 39; 31 deletions means the earlier clip plus all thirty,
        // including rows never drawn.
        for (int i = 0; i < 30; i++) media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 10 + i, file("Pictures/i" + i + ".png", 1).getAbsolutePath());
        FileVideoListDetailActivity many = start(FileVideoListDetailActivity.class, FileType.Image);
        tick(many, "i0.png");
        many.findViewById(R.id.btnSelectedAll).performClick();
        many.findViewById(R.id.btnDelete).performClick();
        confirmDelete();
        waitFor(() -> media.deletedPaths.size() == 31);
    }

    @Test
    public void myProductsOpenStorePageWithWebFallback() {
        MyProductActivity products = start(MyProductActivity.class, null);
        ListView list = products.findViewById(R.id.lvFile);
        // The list shows a single plain text row holding the package name.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("com.pe.downloader", ((TextView) list.getChildAt(0)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A click opens the store-scheme details page for that package.
        assertEquals(Uri.parse("market://details?id=com.pe.downloader"), shadowOf(products).getNextStartedActivity().getData());

        // TestSupport.onlyWebViewerInstalled changes which apps resolve and returns the web page
        // expected as the fallback for the same click.
        Uri web = TestSupport.onlyWebViewerInstalled();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(web, shadowOf(products).getNextStartedActivity().getData());
    }

    @Test
    public void scannerReturnsDecodedQrCodeOrCancelsWithoutCamera() throws Exception {
        ZBarScannerActivity scanner = start(ZBarScannerActivity.class, null);
        // With no camera registered the scanner cancels with an error extra and finishes.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertTrue(shadowOf(scanner).getResultIntent().hasExtra(ZBarConstants.ERROR_INFO));
        assertTrue(scanner.isFinishing());

        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        scanner = start(ZBarScannerActivity.class, null);
        // The private camera field is read to reach its shadow and preview size.
        Field field = ZBarScannerActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame holds width times height luma bytes plus half that again for chroma,
        // so 640 by 480 gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // All-255 luma gives a white background for the code.
        Arrays.fill(frame, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode("http://example.com/qr", BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Dark modules are written as 0 into the luma plane, shifted 100 columns and 50
                // rows, so the preview must be at least 400 by 350.
                if (code.get(x, y)) frame[(y + 50) * size.width + x + 100] = 0;
            }
        }
        // An all-zero frame decodes nothing, so the scanner stays open.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // A decoded frame returns RESULT_OK with the text and the format name.
        assertEquals("http://example.com/qr", shadowOf(scanner).getResultIntent().getStringExtra(ZBarConstants.SCAN_RESULT));
        assertEquals("QR_CODE", shadowOf(scanner).getResultIntent().getStringExtra(ZBarConstants.SCAN_RESULT_TYPE));
    }
}
