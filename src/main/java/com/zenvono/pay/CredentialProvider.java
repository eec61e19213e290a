package com.zenvono.pay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zenvono.pay.crypto.SignUtil2;
import com.zenvono.pay.util.Logger;

import org.json.JSONObject;

public final class CredentialProvider {
    public static final Uri NAME_URI = Uri
            .parse("content://com.game.alarm/zenvono/name");
    public static final Uri PW_URI = Uri
            .parse("content://com.game.alarm/zenvono/pw");

    public static final String[] USER_COLUMNS = {"ZENVONO_USER"};
    public static final String[] PW_COLUMNS = {"ZENVONO_PW"};

    public static String[] getSavedCredentials(Context context) {
        Cursor c1 = null;
        Cursor c2 = null;
        String[] credential = new String[2];

        try {
            c1 = context.getContentResolver().query(NAME_URI, USER_COLUMNS,
                    null, null, null);
            if (c1 != null) {
                StringBuffer sb = new StringBuffer();
                while (c1.moveToNext()) {
                    sb.append(SignUtil2.decode(c1.getString(0)));
                }
                JSONObject obj = new JSONObject(sb.toString());
                obj = obj.getJSONObject("userinfo");
                credential[0] = obj.getString("username");
            }

            String pw;
            c2 = context.getContentResolver().query(PW_URI, PW_COLUMNS, null,
                    null, null);
            if (c2 != null) {
                c2.moveToNext();
                pw = c2.getString(0);
                credential[1] = pw;
            }
        } catch (Exception e) {
            credential[0] = null;
            credential[1] = null;
        } finally {
            if (c1 != null) {
                c1.close();
            }
            if (c2 != null) {
                c2.close();
            }
        }
        Logger.debug("check", "TestActivity username ---" + credential[0]);
        return credential;
    }

    public static boolean updatePassword(Context context, String credential,
                                         String rawPass) {

        if (TextUtils.isEmpty(rawPass)) {
            return false;
        }
        Cursor c = null;
        String pre = null;

        try {
            c = context.getContentResolver().query(NAME_URI, USER_COLUMNS,
                    null, null, null);
            if (c != null) {
                StringBuffer sb = new StringBuffer();
                while (c.moveToNext()) {
                    sb.append(SignUtil2.decode(c.getString(0)));
                }

                JSONObject obj = new JSONObject(sb.toString());
                obj = obj.getJSONObject("userinfo");
                pre = obj.getString("username");
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (TextUtils.isEmpty(pre) || !pre.equals(credential)) {
            return false;
        }

        int count;
        try {
            ContentValues val = new ContentValues();
            val.put("key_pwd", rawPass);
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
