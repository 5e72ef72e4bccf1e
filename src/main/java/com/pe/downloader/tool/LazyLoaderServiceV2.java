/*
 * Checks candidate media URLs on a shared pool of two threads and collects the ones that answer as
 * video into the caller's list, signalling a Handler after each check. detectURLEmbeded queues one
 * task per URL. The task either accepts the URL by its text, or requests it and decides from the
 * Content-Type header. closeExec stops the pool and drops it, so the next detectURLEmbeded call
 * builds a fresh one.
 */
package com.pe.downloader.tool;

import android.os.Handler;

import com.pe.downloader.DownloaderApplication;
import com.pe.downloader.URLBlockChecking;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

public class LazyLoaderServiceV2 {
    private static int NUMBER_OF_CORES = 2;
    /**
     * Core and maximum size are both 2 and the queue is unbounded, so checks beyond two wait in
     * line instead of being rejected.
     */
    private static ThreadPoolExecutor executor =
            new ThreadPoolExecutor(NUMBER_OF_CORES * 1, NUMBER_OF_CORES * 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static void detectURLEmbeded(final String url, final List<String> urls, final Handler handler) {
        try {
            // The pool is null after closeExec, so it is rebuilt here with the same settings.
            if (executor == null) {
                executor = new ThreadPoolExecutor(NUMBER_OF_CORES * 1, NUMBER_OF_CORES * 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            }
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        System.out.println("countProcessExtractURL:Test: " + url);
                        // URLs containing "videoplayback" are added at once, with no request,
                        // duplicate check or block check.
                        if (url.contains("videoplayback")) {
                            urls.add(url);
                            if (handler != null)
                                handler.sendEmptyMessage(0);
                            return;
                        }
                        Request request = new Request.Builder().url(url).build();
                        Response response = DownloaderApplication.okHttpClient.newCall(request).execute();
                        // A missing Content-Type gives "", which matches none of the tests below,
                        // so the response is only closed.
                        String contentType = response.header("Content-Type", "").toLowerCase();
                        if (contentType.contains("video")) {
                            // The lock stops two workers from both passing the duplicate check and
                            // adding the same URL.
                            synchronized (urls) {
                                if (!checkExists(urls, url)) {
                                    // The URL is kept only when URLBlockChecking.validate returns
                                    // false.
                                    if (!URLBlockChecking.validate(url)) {
                                        urls.add(url);
                                    }
                                }
                            }
                        } else {
                            // Text-like responses are dropped; any other non-video type falls
                            // through to the close below.
                            if (contentType.contains("html") || contentType.contains("json") || contentType.contains("css") || contentType.contains("javascript")) {
                                response.close();
                                if (handler != null)
                                    handler.sendEmptyMessage(0);
                                return;
                            }
                        }
                        response.close();
                    } catch (Exception ex) {
                    }
                    // Failed requests also end here, so the handler gets message 0 after a failure
                    // as well as after a kept or skipped URL.
                    if (handler != null) handler.sendEmptyMessage(0);
                    System.gc();
                }
            };
            executor.execute(task);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * shutdownNow interrupts running checks and discards queued ones. A second call meets a null
     * executor, and the resulting exception is swallowed.
     */
    public static void closeExec() {
        try {
            executor.shutdownNow();
            executor = null;
        } catch (Exception ex) {

        }
    }

    /**
     * Linear scan using equals. The caller holds the lock on list while it runs.
     */
    private static boolean checkExists(List<String> list, String url) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(url)) return true;
        }
        return false;
    }
}
