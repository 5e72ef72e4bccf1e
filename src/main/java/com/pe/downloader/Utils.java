package com.pe.downloader;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.pe.downloader.db.DownloadEntry;
import com.pe.downloader.enums.FileType;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    private static final String payloadSec = "PAYLOAD_SECRET_PLACEHOLDER";
    private static final Pattern URL_PATTERN = Pattern.compile("(?i)https?://[^\\s\"'<>()]+");
    /**
     * Extensions of each FileType, indexed by ordinal; Others has none.
     */
    private static final String[][] TYPE_EXTENSIONS = {
            {"zip", "rar", "gzip"},
            {"doc", "docx", "pdf", "txt", "xls", "xlsx", "ppt", "pptx"},
            {"mp4", "3gp", "mkv", "avi", "mov", "flv", "webm", "wmv", "m4v", "mpg", "mpeg"},
            {"mp3", "wav", "m4a", "aac", "ogg", "flac", "wma"},
            {"exe", "apk"},
            {"jpg", "jpeg", "png", "gif", "bmp", "webp"}};
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Last path segment of the link, without query or fragment; "" for "".
     */
    public static String getFileNameFromURL(String url) {
        String path = url.split("[?#]", 2)[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * True when the link's host contains the host name MainTabActivity builds from the same four
     * string resources.
     */
    public static boolean isTube(String url) {
        Context context = DownloaderApplication.getContext();
        URL verified = verifyURL(url);
        return verified != null && verified.getHost().contains(context.getString(R.string.yo_string)
                + context.getString(R.string.u_string)
                + context.getString(R.string.tu_string)
                + context.getString(R.string.be_string));
    }

    /**
     * The URL of a well-formed http or https link with a host, else null.
     */
    public static URL verifyURL(String url) {
        try {
            URL verified = new URL(url);
            verified.toURI();
            String protocol = verified.getProtocol();
            if ((protocol.equals("http") || protocol.equals("https")) && !verified.getHost().isEmpty())
                return verified;
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean isValidURL(String url) {
        return verifyURL(url) != null;
    }

    /**
     * By extension, case-insensitive; Others when none is known.
     */
    public static FileType getFileType(String name) {
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String extension = name.substring(dot + 1).toLowerCase(Locale.US);
            for (int i = 0; i < TYPE_EXTENSIONS.length; i++) {
                if (Arrays.asList(TYPE_EXTENSIONS[i]).contains(extension)) return FileType.values()[i];
            }
        }
        return FileType.Others;
    }

    public static long startDownload(Context context, DownloadEntry entry) {
        return startDownload(context, entry, null, null, null);
    }

    /**
     * Enqueues entry.url to the file entry.file_name, titled with its name and shown when done.
     * Cookies, user agent and MIME type are passed on when given. Returns the download id.
     */
    public static long startDownload(Context context, DownloadEntry entry, String cookies, String userAgent, String mimeType) {
        File file = new File(entry.file_name);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(entry.url))
                .setTitle(file.getName())
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationUri(Uri.fromFile(file));
        if (cookies != null) request.addRequestHeader("Cookie", cookies);
        if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
        if (mimeType != null) request.setMimeType(mimeType);
        return DownloaderApplication.getInstance().getDownloadManager().enqueue(request);
    }

    public static boolean isPaid(Context context) {
        return PreferenceUtils.getIsPaid(context, payloadSec);
    }

    /**
     * The public Download folder of external storage.
     */
    public static String getRootFolder() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * Every http or https URL in the text, in order.
     */
    public static List<String> extractUrls(String text) {
        List<String> urls = new ArrayList<>();
        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Human-readable size, for example 1572864 gives "1.5 MB".
     */
    public static String getFileSize(long size) {
        if (size <= 0) return "0 B";
        int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), SIZE_UNITS.length - 1);
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + SIZE_UNITS[group];
    }

    public static String formatSize(long size) {
        return getFileSize(size);
    }

    /**
     * Deletes the media row whose data path is the file's, then the file.
     */
    public static void deleteFileFromMediaStore(ContentResolver contentResolver, File file) {
        contentResolver.delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        file.delete();
    }

    /**
     * Path of the video's thumbnail in the media store, or "" when it has none.
     */
    public static String getVideoThumbnail(Context context, int videoId) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Thumbnails.DATA}, MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                new String[]{String.valueOf(videoId)}, null);
        String path = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }

    /**
     * Opens the file in a viewer by its MIME type, as FileListDetailActivity.onItemClick does.
     */
    public static void openFile(Context context, File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            if (extension != null && !extension.equals("")) {
                intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/*");
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Colours the status bar with bg_color, as the app's screens do.
     */
    public static void setStatusBarColor(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.bg_color));
        }
    }
}
