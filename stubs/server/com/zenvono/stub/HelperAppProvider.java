/*
 * Stand-in for the helper app's content provider (authority com.game.alarm), which shares the
 * helper app's saved account with games: content://com.game.alarm/zenvono/name answers the user as
 * Base64 chunks of {"userinfo":{"username":...}} in column ZENVONO_USER (two rows, to be joined after
 * decoding), content://com.game.alarm/zenvono/pw answers the plain password in column ZENVONO_PW,
 * and an update of .../pw with "key_pwd" replaces the password. Tests set the static fields and
 * register it with Robolectric.setupContentProvider(HelperAppProvider.class, "com.game.alarm").
 */
package com.zenvono.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class HelperAppProvider extends ContentProvider {
    public static final String AUTHORITY = "com.game.alarm";

    /** The helper app's stored user; null means nothing stored (queries answer null). */
    public static volatile String username;
    public static volatile String password;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String name = username;
        if (name == null) {
            return null;
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.endsWith("/name")) {
            String json;
            try {
                json = new JSONObject().put("userinfo", new JSONObject().put("username", name)).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            int mid = json.length() / 2;
            if (Character.isHighSurrogate(json.charAt(mid - 1))) {
                mid++;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"ZENVONO_USER"});
            c.addRow(new Object[]{encode(json.substring(0, mid))});
            c.addRow(new Object[]{encode(json.substring(mid))});
            return c;
        }
        if (path.endsWith("/pw")) {
            MatrixCursor c = new MatrixCursor(new String[]{"ZENVONO_PW"});
            c.addRow(new Object[]{password});
            return c;
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (username == null || !path.endsWith("/pw") || values == null || !values.containsKey("key_pwd")) {
            return 0;
        }
        password = values.getAsString("key_pwd");
        return 1;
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

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }
}
