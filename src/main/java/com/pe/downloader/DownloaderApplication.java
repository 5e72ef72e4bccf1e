/*
 * Gives process-wide access to the running Application, its database connection, the system
 * download manager and one shared OkHttp client, and turns screen and event tracking into info log
 * lines. onCreate stores the instance, so getInstance and getContext work only after the
 * Application has been created.
 */
package com.pe.downloader;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.util.Log;

import com.pe.downloader.db.DatabaseConnection;

import okhttp3.OkHttpClient;

/**
 * Holds the process-wide database, download manager and HTTP client. No analytics service is
 * reachable, so tracking writes one log line.
 */
public class DownloaderApplication extends Application {
    private static final String TAG = "Analytics";
    private static DownloaderApplication instance;
    public static OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * One icon per FileType, indexed by ordinal.
     */
    public static int[] imgTypeResources = {R.drawable.zip_ico, R.drawable.document_ico, R.drawable.video_ico,
            R.drawable.audio_ico, R.drawable.software_ico, R.drawable.image_ico, R.drawable.file_icon};

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity runs; getContext dereferences this field without a check.
        instance = this;
    }

    public static DownloaderApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public DatabaseConnection getDb() {
        // Delegates to DatabaseConnection.getDatabase on every call instead of caching the result
        // here.
        return DatabaseConnection.getDatabase(this);
    }

    public DownloadManager getDownloadManager() {
        return (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void trackScreenView(String screenName) {
        // Called from each screen's onResume, so every return to a screen logs a line.
        Log.i(TAG, "screen: " + screenName);
    }

    public void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }
}
