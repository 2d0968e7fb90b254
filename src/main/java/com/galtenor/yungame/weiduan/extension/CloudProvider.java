/*
 * A ContentProvider that serves only as a startup hook. Android creates it and calls onCreate,
 * which hands the application context to SdkExtension. Every data operation does nothing and
 * returns null or zero.
 */
package com.galtenor.yungame.weiduan.extension;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class CloudProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Here getApplicationContext yields the Application, which SdkExtension keeps for toasts
        // and its other static helpers.
        Application app = (Application) getContext().getApplicationContext();
        SdkExtension.intialize(app);
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

}
