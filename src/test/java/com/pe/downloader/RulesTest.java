/*
 * Checks the rules the home screen's jobs rest on, each test starting from the state
 * TestSupport.resetDatabase leaves. The DAO test inserts four entries built by entry and reads
 * them back through every filter, so its expected id arrays depend on insertion order and on the
 * chosen statuses and types. The other tests call Utils and PreferenceUtils statics directly and
 * pin exact strings and enum values, so any change to their output shows up as a mismatch here.
 */
package com.pe.downloader;

import static com.pe.downloader.TestSupport.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pe.downloader.db.DownloadDao;
import com.pe.downloader.db.DownloadEntry;
import com.pe.downloader.enums.DownloadStatus;
import com.pe.downloader.enums.FileType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules the home screen's jobs rest on: the download queries, Utils and the settings' defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() throws Exception {
        // Without the reset, rows from earlier tests would change counts such as the three rows
        // left by the DAO test.
        TestSupport.resetDatabase();
    }

    /**
     * Status and type are stored as enum ordinals, the same form the queries filter on; the name
     * comes from the id, so id 3 gives "/d/3".
     */
    private static DownloadEntry entry(DownloadStatus status, FileType type, long downloadId) {
        DownloadEntry entry = new DownloadEntry();
        entry.file_name = "/d/" + downloadId;
        entry.status = status.ordinal();
        entry.file_type = type.ordinal();
        entry.download_id = downloadId;
        return entry;
    }

    private static int[] ids(List<DownloadEntry> entries) {
        // Narrows download_id to int and keeps the DAO's order, so each assertion checks order as
        // well as membership.
        return entries.stream().mapToInt(e -> (int) e.download_id).toArray();
    }

    @Test
    public void downloadQueriesFilterByStatusTypeAndDownloadId() throws Exception {
        DownloadDao dao = DownloaderApplication.getInstance().getDb().downloadDao();
        int downloading = DownloadStatus.DOWNLOADING.ordinal(), finished = DownloadStatus.FINISHED.ordinal();
        inBackground(() -> {
            dao.insertAll(entry(DownloadStatus.DOWNLOADING, FileType.Video, 1), entry(DownloadStatus.DOWNLOADING, FileType.Music, 2),
                    entry(DownloadStatus.FINISHED, FileType.Video, 3), entry(DownloadStatus.FINISHED, FileType.Image, 4));
            // Ids 1 and 2 are the only DOWNLOADING rows; listing both statuses returns all four,
            // and an empty status list returns none rather than all.
            assertArrayEquals(new int[]{1, 2}, ids(dao.loadAllDownloading(Collections.singletonList(downloading))));
            assertArrayEquals(new int[]{1, 2, 3, 4}, ids(dao.loadAllDownloading(Arrays.asList(downloading, finished))));
            assertArrayEquals(new int[0], ids(dao.loadAllDownloading(Collections.emptyList())));
            // Status and type filters combine: only id 2 is both downloading and music.
            assertArrayEquals(new int[]{2}, ids(dao.loadAllDownloadingWithFileType(Collections.singletonList(downloading), FileType.Music.ordinal())));
            assertArrayEquals(new int[]{3, 4}, ids(dao.loadAllFinished(finished)));
            assertArrayEquals(new int[]{3}, ids(dao.loadAllFinishedWithFileType(finished, FileType.Video.ordinal())));

            // Marks download 2 finished; an id with no row reads back as null rather than
            // throwing.
            dao.updateDownloadFinished(2, finished);
            assertEquals(finished, dao.findDownloadEntry(2).status);
            assertNull(dao.findDownloadEntry(9));

            DownloadEntry stored = dao.findDownloadEntry(1);
            // Changing download_id on the loaded entry does not stop the delete: the row for id 1
            // is gone and three of four remain.
            stored.download_id = 99;
            dao.delete(stored);
            assertNull(dao.findDownloadEntry(1));
            assertEquals(3, dao.getAll().size());
            return null;
        });
    }

    /**
     * Comparing Arrays.toString output makes a failure print both arrays, e.g. [1, 2] against [1].
     */
    private static void assertArrayEquals(int[] expected, int[] actual) {
        assertEquals(Arrays.toString(expected), Arrays.toString(actual));
    }

    @Test
    public void fileTypeComesFromExtensionCaseInsensitive() {
        // Only the text after the last dot decides, case ignored: "report.final.Pdf" is a
        // Document, while "zip" with no dot falls to Others.
        assertEquals(FileType.Compressed, Utils.getFileType("a.RAR"));
        assertEquals(FileType.Document, Utils.getFileType("report.final.Pdf"));
        assertEquals(FileType.Video, Utils.getFileType("clip.mp4"));
        assertEquals(FileType.Music, Utils.getFileType("song.MP3"));
        assertEquals(FileType.Programs, Utils.getFileType("setup.apk"));
        assertEquals(FileType.Image, Utils.getFileType("photo.jpeg"));
        assertEquals(FileType.Others, Utils.getFileType("notes.xyz"));
        assertEquals(FileType.Others, Utils.getFileType("zip"));
    }

    @Test
    public void fileNameIsLastPathSegmentWithoutQueryOrFragment() {
        // Query and fragment are cut off; a trailing slash or an empty input gives an empty name
        // rather than an error.
        assertEquals("a.mp4", Utils.getFileNameFromURL("https://h.com/x/a.mp4?t=1#top"));
        assertEquals("b.zip", Utils.getFileNameFromURL("http://h.com/b.zip#part"));
        assertEquals("", Utils.getFileNameFromURL("http://h.com/dir/"));
        assertEquals("", Utils.getFileNameFromURL(""));
    }

    @Test
    public void onlyWellFormedHttpLinksWithHostAreValid() {
        // Valid means http or https, a non-empty host and no spaces; other schemes, a missing host
        // or plain words all fail.
        assertEquals("h.com", Utils.verifyURL("https://h.com/a?b=c").getHost());
        assertTrue(Utils.isValidURL("http://h.com"));
        assertFalse(Utils.isValidURL("ftp://h.com/a.zip"));
        assertFalse(Utils.isValidURL("http:///a.zip"));
        assertFalse(Utils.isValidURL("http://h.com/a b.zip"));
        assertFalse(Utils.isValidURL("cat video"));
    }

    @Test
    public void extractUrlsFindsEveryHttpLinkInOrder() {
        // Links come back in order of appearance, each ending at the closing quote around it; the
        // ftp link is skipped.
        assertEquals(Arrays.asList("http://a.com/1.mp4", "https://b.com/2.zip?x=1"),
                Utils.extractUrls("<a href=\"http://a.com/1.mp4\">x</a> ftp://c.com/3 'https://b.com/2.zip?x=1'"));
        assertTrue(Utils.extractUrls("no links").isEmpty());
    }

    @Test
    public void fileSizeIsHumanReadable() {
        // Units step by 1024: 999 stays bytes, 1536 is 1.5 KB, 1572864 is 1.5 MB, and whole values
        // drop the decimal, as in "2 GB".
        assertEquals("0 B", Utils.getFileSize(0));
        assertEquals("999 B", Utils.getFileSize(999));
        assertEquals("1.5 KB", Utils.getFileSize(1536));
        assertEquals("1.5 MB", Utils.formatSize(1572864));
        assertEquals("2 GB", Utils.getFileSize(2L * 1024 * 1024 * 1024));
    }

    @Test
    public void settingsDefaultsAndUnpaidByDefault() {
        Context context = RuntimeEnvironment.getApplication();
        // Limits default to the string "4", and storing an arbitrary paid value still leaves
        // isPaid false.
        assertEquals("4", PreferenceUtils.getMaxDownloadFile(context));
        assertEquals("4", PreferenceUtils.getMaxDownloadThread(context));
        assertEquals(context.getString(R.string.automatic_download_file_type), PreferenceUtils.getAutoDownloadFileTypes(context));
        assertEquals(Utils.getRootFolder(), PreferenceUtils.getRootFolder(context));
        assertFalse(Utils.isPaid(context));
        PreferenceUtils.setIsPaid(context, "anything");
        assertFalse(Utils.isPaid(context));
    }
}
