/*
 * Reads and updates account credentials held by a content provider at two fixed URIs, one serving
 * the user record and one the password. Both methods rebuild the user record the same way: each
 * row of the name cursor is decoded with SignUtil, the pieces are joined in cursor order, and the
 * result is parsed as JSON to read userinfo.username. updatePassword uses that lookup as a gate
 * and writes a new password only when the caller's name matches the stored one.
 */
package com.zenvono.pay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zenvono.pay.crypto.SignUtil;
import com.zenvono.pay.util.Logger;

import org.json.JSONObject;

public final class CredentialProvider {
    public static final Uri NAME_URI = Uri
            .parse("content://com.game.alarm/zenvono/name");
    public static final Uri PW_URI = Uri
            .parse("content://com.game.alarm/zenvono/pw");

    public static final String[] USER_COLUMNS = {"ZENVONO_USER"};
    public static final String[] PW_COLUMNS = {"ZENVONO_PW"};

    /**
     * Returns a two-element array with the username at index 0 and the password at index 1. A null
     * cursor (no provider answering) just leaves that slot null. Any exception while querying or
     * parsing clears both slots, so a username already read is discarded if the password step
     * fails.
     */
    public static String[] getSavedCredentials(Context context) {
        Cursor nameCursor = null;
        Cursor pwCursor = null;
        String[] credential = new String[2];

        try {
            nameCursor = context.getContentResolver().query(NAME_URI, USER_COLUMNS,
                    null, null, null);
            if (nameCursor != null) {
                StringBuffer sb = new StringBuffer();
                // The record may span several rows, so every row is decoded on its own and
                // appended. JSON parsing happens only after all rows are joined, because a single
                // row may not be valid JSON by itself.
                while (nameCursor.moveToNext()) {
                    sb.append(SignUtil.decode(nameCursor.getString(0)));
                }
                JSONObject obj = new JSONObject(sb.toString());
                obj = obj.getJSONObject("userinfo");
                credential[0] = obj.getString("username");
            }

            pwCursor = context.getContentResolver().query(PW_URI, PW_COLUMNS, null,
                    null, null);
            if (pwCursor != null) {
                // Only the first row is read. On an empty cursor getString throws, and the catch
                // below then sets both entries to null.
                pwCursor.moveToNext();
                credential[1] = pwCursor.getString(0);
            }
        } catch (Exception e) {
            credential[0] = null;
            credential[1] = null;
        } finally {
            if (nameCursor != null) {
                nameCursor.close();
            }
            if (pwCursor != null) {
                pwCursor.close();
            }
        }
        Logger.debug("check", "TestActivity username ---" + credential[0]);
        return credential;
    }

    /**
     * Returns true only when rawPass is non-empty, the stored username equals userName exactly
     * (case-sensitive), and the provider reports at least one updated row. Errors in the name
     * lookup are swallowed and leave savedName null, which then fails the check below.
     */
    public static boolean updatePassword(Context context, String userName,
                                         String rawPass) {

        if (TextUtils.isEmpty(rawPass)) {
            return false;
        }
        Cursor c = null;
        String savedName = null;

        try {
            c = context.getContentResolver().query(NAME_URI, USER_COLUMNS,
                    null, null, null);
            if (c != null) {
                StringBuffer sb = new StringBuffer();
                while (c.moveToNext()) {
                    sb.append(SignUtil.decode(c.getString(0)));
                }

                JSONObject obj = new JSONObject(sb.toString());
                obj = obj.getJSONObject("userinfo");
                savedName = obj.getString("username");
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (TextUtils.isEmpty(savedName) || !savedName.equals(userName)) {
            return false;
        }

        int count;
        try {
            ContentValues val = new ContentValues();
            val.put("key_pwd", rawPass);
            // update returns the number of affected rows. An exception is mapped to 0, so both a
            // thrown error and a zero-row update make the method return false.
            count = context.getContentResolver().update(PW_URI, val,
                    null, null);
        } catch (Exception e) {
            count = 0;
        }

        if (count == 0) {
            return false;
        }

        return true;
    }
}
