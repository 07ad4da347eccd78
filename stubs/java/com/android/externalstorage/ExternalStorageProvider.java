/*
 * Stand-in for the device's storage provider (authority com.android.externalstorage.documents),
 * which Robolectric lacks. It serves files of this machine's disk: a document id is the file's
 * absolute path. It answers the calls that DocumentFile, DocumentsContract and ContentResolver
 * make: query of one document's name, type and size, createDocument, and opening a file.
 * android.provider.DocumentsProvider can't be used under Robolectric (see ../shared/FACTS.md).
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class ExternalStorageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** Registers the provider, as a device that has storage does. */
    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
    }

    private static File file(Uri uri) {
        return new File(DocumentsContract.getDocumentId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file = file(uri);
        if (!file.exists()) {
            return null;
        }
        // A null projection throws here, unlike the device provider, which falls back to its
        // default columns; columns other than the three handled below, such as flags or last
        // modified, are left null in the row, where the device provider fills them.
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case Document.COLUMN_DISPLAY_NAME:
                    row[i] = file.getName();
                    break;
                case Document.COLUMN_MIME_TYPE:
                    row[i] = getType(uri);
                    break;
                case Document.COLUMN_SIZE:
                    row[i] = file.length();
                    break;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = file(uri);
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    /** Answers DocumentsContract.createDocument: a new empty file named as asked, made unique. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:createDocument".equals(method)) {
            return super.call(method, arg, extras);
        }
        Uri parentUri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        File parent = file(parentUri);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        File created = new File(parent, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; created.exists(); n++) {
            created = new File(parent, base + " (" + n + ")" + ext);
        }
        try {
            // The MIME type passed in the extras is ignored and an empty plain file is always
            // made, so asking for Document.MIME_TYPE_DIR gives a file here, unlike the device
            // provider, which makes a folder.
            if (!created.createNewFile()) {
                throw new IOException("Can't create " + created);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI,
                DocumentsContract.buildDocumentUriUsingTree(parentUri, created.getPath()));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
