/*
 * Exercises view-package helpers directly against a bare Robolectric activity: TimeUtils duration
 * text, bar drawables, the scan dialog's percent text and a finished-download row built from a
 * real file. It also covers the title text view's font and the WebView data-source lookup. Each
 * drawing check measures the view to an exact width and compares only the left and right edges of
 * the rectangles it draws.
 */
package com.pe.downloader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pe.downloader.R;
import com.pe.downloader.Utils;
import com.pe.downloader.db.DownloadEntry;
import com.pe.downloader.enums.FileType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The public helpers that no screen calls yet, each through its own rule.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own freshly set
     * up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A canvas that keeps the rectangles drawn on it, as "left-right".
     */
    private static class RecordingCanvas extends Canvas {
        final List<String> rects = new ArrayList<>();

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Top, bottom and paint are dropped and edges are truncated to int, so the assertions
            // compare horizontal extents only.
            rects.add((int) left + "-" + (int) right);
        }
    }

    private static int exactly(int size) {
        return android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY);
    }

    @Test
    public void durationsReadAsHoursMinutesAndSeconds() {
        // 3725000 ms is 1 h, 2 min and 5 s; 7260000 ms below is 2 h and 1 min with no seconds
        // part, and the hour label becomes hs.
        assertEquals("1 h, 2 mins and 5 secs", TimeUtils.millisToLongDHMS(3725000, "long"));
        assertEquals("2 hs, 1 min", TimeUtils.millisToLongDHMS(7260000, "long"));
        assertEquals("1 min and 1 sec", TimeUtils.millisToLongDHMS(61000, "long"));
        assertEquals("5 secs", TimeUtils.millisToLongDHMS(5000, "long"));
        // At a full day the call returns its second argument as passed.
        assertEquals("long", TimeUtils.millisToLongDHMS(TimeUtils.ONE_DAY, "long"));
        assertEquals("0 second", TimeUtils.millisToLongDHMS(999, "long"));
    }

    @Test
    public void progressBarsFillTheirSlotsByPercent() {
        ProgressDrawable threads = new ProgressDrawable(activity);
        threads.addThread(50);
        threads.addThread();
        threads.addThread(100);
        threads.updateThreadProgress(1, 10);
        threads.measure(exactly(300), exactly(10));
        RecordingCanvas canvas = new RecordingCanvas();
        threads.onDraw(canvas);
        // The 300-pixel width splits into three 100-pixel slots: 50% gives 0-50, the second slot
        // updated to 10 gives 100-110, and 100 fills 200-300.
        assertEquals(List.of("0-50", "100-110", "200-300"), canvas.rects);

        LoadingBarDrawable bar = new LoadingBarDrawable(activity);
        bar.updateThreadProgress(45);
        bar.measure(exactly(300), exactly(10));
        canvas = new RecordingCanvas();
        bar.onDraw(canvas);
        // 45% of 300 pixels is 135.
        assertEquals(List.of("0-135"), canvas.rects);
    }

    @Test
    public void scanDialogShowsPercentOnceCreated() {
        MyProgressScanDialog dialog = new MyProgressScanDialog(activity);
        dialog.updateProgress(10);
        dialog.show();
        dialog.updateProgress(30);
        assertEquals("30%", ((TextView) dialog.findViewById(R.id.tvPercent)).getText().toString());
        LoadingBarDrawable bar = dialog.findViewById(R.id.progressDownload);
        bar.measure(exactly(200), exactly(10));
        RecordingCanvas canvas = new RecordingCanvas();
        bar.onDraw(canvas);
        // The bar is 200 pixels wide and holds the last update, 30, so it fills 0-60.
        assertEquals(List.of("0-60"), canvas.rects);
    }

    @Test
    public void finishedItemShowsNameSizeAndTypeIcon() throws Exception {
        File file = new File(Utils.getRootFolder(), "show.mkv");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[3072]);
        DownloadEntry entry = new DownloadEntry();
        entry.file_name = file.getAbsolutePath();
        // The type is stored as the enum ordinal; FileType.Video selects the video icon checked
        // below.
        entry.file_type = FileType.Video.ordinal();
        FinishedViewItem item = new FinishedViewItem(activity, entry);
        assertEquals("show.mkv", ((TextView) item.findViewById(R.id.tvName)).getText().toString());
        // 3072 zero bytes divided by 1024 read as 3 KB.
        assertEquals("3 KB", ((TextView) item.findViewById(R.id.tvFileSize)).getText().toString());
        assertEquals(R.drawable.video_ico, shadowOf(((ImageView) item.findViewById(R.id.imgFileType)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void titleTextAlwaysUsesShippedFont() {
        TextViewUVNMangTre title = new TextViewUVNMangTre(activity);
        // Even after the typeface is set to null, the view keeps a font equal to the one
        // UtilityFont loads from UVNMangTre.TTF.
        title.setTypeface(null);
        assertNotNull(title.getTypeface());
        assertEquals(UtilityFont.getFont(activity, UtilityFont.UVNMangTre, "UVNMangTre.TTF"), title.getTypeface());
    }

    @Test
    public void videoSourceIsNullWithoutPrivateFields() {
        // Both a null view and a plain WebView yield null rather than throwing.
        assertNull(WebViewDataSourceReflect.getVideoDataSource(null));
        assertNull(WebViewDataSourceReflect.getVideoDataSource(new WebView(activity)));
    }
}
