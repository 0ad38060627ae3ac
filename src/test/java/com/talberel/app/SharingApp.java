/*
 * Serves any URI with the static row and file that a test sets before registering the provider.
 * query builds a cursor over the caller's projection that holds that row, and openFile opens that
 * file read-only.
 */
package com.talberel.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Another app's provider, as a test registers it: one row for any query, one file for any stream. */
public class SharingApp extends ContentProvider {

    /**
     * Values must follow the order of the columns the caller asks for; null gives an empty cursor.
     */
    static Object[] row;
    static File file;

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (row != null) cursor.addRow(row);
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A missing file makes ParcelFileDescriptor.open throw FileNotFoundException to the
        // caller.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
