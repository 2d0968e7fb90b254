/*
 * Serves files from the app's files/docs directory to other apps by content URI, opened only for
 * reading. getUri builds the URI a caller hands out, with the file name as its last path segment.
 * openFile maps that segment back to a file and refuses any name that does not resolve to a
 * regular file directly inside the docs directory. Query, type lookup and every write operation do
 * nothing and return null or 0.
 */
package com.galtenor.yungame.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only access for a viewer app to the documents VideoActivity received from the remote side
 * (files/docs/<name>), as content://<package>.docs/<name>, so that no file:// URI leaves the app.
 */
public class DocProvider extends ContentProvider {

    /**
     * The authority is the package name plus ".docs", which must match the provider's declared
     * authority for the URI to resolve.
     */
    public static Uri getUri(String packageName, String fileName) {
        return new Uri.Builder().scheme("content").authority(packageName + ".docs")
                .appendPath(fileName).build();
    }

    /**
     * Only the last path segment is used, so any earlier segments in the URI are ignored.
     */
    private File getFile(Uri uri) throws FileNotFoundException {
        File dir = new File(getContext().getFilesDir(), "docs");
        File file = new File(dir, uri.getLastPathSegment());
        try {
            // Canonical paths resolve "..", links and the like; the separator suffix rejects the
            // docs directory itself and sibling directories whose names only start with "docs".
            // Directories and missing files fail isFile.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) || !file.isFile()) {
                throw new FileNotFoundException("no doc " + uri);
            }
        } catch (IOException e) {
            // An IOException from canonicalisation is reported as a missing file, which is the
            // only checked exception openFile may throw.
            throw new FileNotFoundException(e.toString());
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored; the descriptor is always opened read-only.
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No metadata is served, so callers get a null cursor.
        return null;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
