package com.pe.downloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.pe.downloader.db.DatabaseConnection;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Helpers for the Robolectric tests: wait for background work, start each test on an empty database.
 */
public class TestSupport {

    /**
     * Runs the main looper, with its clock and so its layout frames, until the condition holds, while AsyncTasks and other threads work.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /**
     * The database is a process-wide singleton: drop it so each test opens its own.
     */
    public static void resetDatabase() throws Exception {
        Field instance = DatabaseConnection.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        DatabaseConnection db = (DatabaseConnection) instance.get(null);
        if (db != null) db.close();
        instance.set(null, null);
    }

    /**
     * Runs database work off the main thread, as Room requires, and returns its result.
     */
    public static <T> T inBackground(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /**
     * A device with no store app: only a web viewer answers the store's https page, which is
     * returned.
     */
    public static Uri onlyWebViewerInstalled() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pe.downloader"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "web.viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, info);
        return web.getData();
    }
}
