/*
 * Feeds sample links to each static validate method to check which links count as auto-download
 * files, first by default types and then by types saved in settings. It also checks which links
 * match the block, image and ad patterns. Before each test the cached auto-download pattern is
 * cleared by reflection.
 */
package com.pe.downloader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The browser's link rules against their resource patterns and the saved file types.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlRulesTest {

    /**
     * URLAutoDownloadFileValid builds its pattern once per process: forget it, as a new process would.
     */
    @Before
    public void newProcess() throws Exception {
        for (String name : new String[]{"URLAutoDownloadFileValid_PATTERN", "pattern"}) {
            Field field = URLAutoDownloadFileValid.class.getDeclaredField(name);
            field.setAccessible(true);
            // The Pattern field gets null and the string field an empty string; otherwise a
            // pattern built by an earlier test would stay in use and ignore types saved later.
            field.set(null, name.equals("pattern") ? null : "");
        }
    }

    @Test
    public void autoDownloadOffersDefaultTypesByFileName() {
        // Letter case and the query string do not matter: MOVIE.MP4 followed by ?token=1 still
        // passes.
        assertTrue(URLAutoDownloadFileValid.validate("http://h.com/v/Movie.MP4?token=1"));
        assertTrue(URLAutoDownloadFileValid.validate("https://h.com/a/setup.apk"));
        assertFalse(URLAutoDownloadFileValid.validate("http://h.com/page.html"));
        // The type must end the path: a trailing slash, or a further .html extension as below,
        // makes the link fail.
        assertFalse(URLAutoDownloadFileValid.validate("http://h.com/movie.mp4/"));
        assertFalse(URLAutoDownloadFileValid.validate("http://h.com/a.mp4.html"));
    }

    @Test
    public void autoDownloadUsesTypesSavedInSettings() {
        PreferenceUtils.setAutoDownloadFileTypes(RuntimeEnvironment.getApplication(), "EPUB MOBI");
        assertTrue(URLAutoDownloadFileValid.validate("http://h.com/book.epub"));
        assertFalse(URLAutoDownloadFileValid.validate("http://h.com/movie.mp4"));
        // The pattern is built on the first validate call and kept, so saving MP4 now changes
        // nothing: mobi, saved before that call, still matches.
        PreferenceUtils.setAutoDownloadFileTypes(RuntimeEnvironment.getApplication(), "MP4");
        assertTrue(URLAutoDownloadFileValid.validate("http://h.com/book.mobi"));
    }

    @Test
    public void blockImageAndAdPatternsFindTheirLinks() {
        assertTrue(URLBlockChecking.validate("https://www.google-analytics.com/collect?v=1"));
        assertFalse(URLBlockChecking.validate("http://h.com/movie.mp4"));
        assertTrue(URLImageValid.validate("http://h.com/img/logo.png?v=2"));
        assertTrue(URLImageValid.validate("http://h.com/site.css"));
        assertFalse(URLImageValid.validate("http://h.com/page.html"));
        assertFalse(URLImageValid.validate("http://h.com/json/data"));
        assertTrue(URLAdsContentValid.validate("https://securepubads.g.doubleclick.net/tag"));
        assertFalse(URLAdsContentValid.validate("http://h.com/downloads/movie.mp4"));
    }
}
