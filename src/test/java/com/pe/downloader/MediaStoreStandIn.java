/*
 * Test content provider that the tests bind to the media authority so screens reading media lists
 * get fixed rows. The add method fills per-URI maps of id to file path, query turns one URI's map
 * into a cursor, and delete records its path argument and drops matching rows under every URI.
 * Tests call register before starting the screen under test, then read deletedPaths to see what
 * the screen asked to delete.
 */
package com.pe.downloader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the media database, which Robolectric lacks: rows of id and data path per content
 * URI; a delete by data path removes the row wherever it stands.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Keyed by content URI; both map levels keep insertion order, so query returns rows in the
     * order add was called.
     */
    final Map<Uri, Map<Long, String>> rows = new LinkedHashMap<>();
    /**
     * The first selection argument of each delete call, in call order with duplicates kept; tests
     * compare it to expected path lists.
     */
    final List<String> deletedPaths = new ArrayList<>();

    /**
     * Binds a fresh provider in the shadow content resolver so resolver calls on media URIs reach
     * it; must run before the screen queries.
     */
    public static MediaStoreStandIn register() {
        MediaStoreStandIn provider = new MediaStoreStandIn();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
        return provider;
    }

    public void add(Uri uri, long id, String path) {
        // Adding the same id again under a URI replaces its path.
        rows.computeIfAbsent(uri, u -> new LinkedHashMap<>()).put(id, path);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Selection, arguments and sort order are ignored, and projection must be non-null. Each
        // _ID column gets the row's id and every other column the path, so projection {_ID, DATA}
        // over row 5 gives (5, path). An unknown URI yields an empty cursor.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<Long, String> row : rows.getOrDefault(uri, new LinkedHashMap<>()).entrySet()) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = projection[i].equals(MediaStore.MediaColumns._ID) ? row.getKey() : row.getValue();
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Needs at least one argument. Removes at most one row per URI whose path equals it, and
        // reports 1 whether or not anything matched.
        deletedPaths.add(args[0]);
        rows.values().forEach(paths -> paths.values().remove(args[0]));
        return 1;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
