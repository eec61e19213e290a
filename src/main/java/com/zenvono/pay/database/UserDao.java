/*
 * Saves and reads login accounts in the user table. SignUtil encrypts the account id and password
 * before they are written and decrypts them on read, so a lookup by name must encrypt the search
 * value the same way. getInstance must run first, because it creates the shared DbHelper that
 * every static method reaches through openDatabase. Each method opens the database, runs one query
 * or change, and closes it in a finally block. saveUser marks the saved account with status 1 and
 * resets every other row to 0, so getCurrentUser reads that row.
 */
package com.zenvono.pay.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenvono.pay.CredentialProvider;
import com.zenvono.pay.crypto.SignUtil;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class UserDao {
    /**
     * Static and assigned only in the first getInstance call; if a static method runs before that,
     * openDatabase catches the resulting exception and returns null.
     */
    private static DbHelper dbHelper;
    private Context context;
    private static UserDao instance;

    private UserDao(Context ctx) {
        this.context = ctx;
    }

    /**
     * Lazy and unsynchronized; the context from the first call is kept, and later contexts are
     * ignored.
     */
    public static UserDao getInstance(Context context) {
        if (instance == null) {
            instance = new UserDao(context);
            dbHelper = new DbHelper(context);
        }
        return instance;
    }

    /**
     * 关闭数据库, before another screen changes the saved accounts
     */
    public static void closeDatabase(Context context) {
        // Called only to make sure dbHelper exists before it is closed.
        getInstance(context);
        dbHelper.close();
    }

    public final void saveUser(UserInfo user) {
        SQLiteDatabase sqLiteDatabase = openDatabase();
        if (sqLiteDatabase == null) {
            return;
        }
        // 有用户名和密码信息的  才可以保存
        if (user.uid == null || user.password == null)
            return;

        try {
            ContentValues contentValues = new ContentValues();
            // The encrypted id is both the stored value and the match key, so updates find an
            // existing row only if encryption gives the same output for the same input.
            String userName = SignUtil.encrypt(user.uid, "anfengpaysdkuser");
            contentValues.put("name", userName);
            contentValues.put("sid", SignUtil.encrypt(user.password, "anfengpaysdkuser"));
            // Epoch milliseconds; getLastLoginUser and getAllUsers sort on this column with the
            // newest first.
            contentValues.put("logintime", System.currentTimeMillis());// 登录时间,用于与本地的最新登录的账号信息
            contentValues.put("status", "1");
            // Updates first and inserts only when no row matched, so saving a known account
            // refreshes it instead of adding a duplicate.
            int update = sqLiteDatabase.update("user", contentValues, "name=?", new String[]{userName});
            CredentialProvider.updatePassword(this.context, user.uid, user.password);

            Logger.error("UserDao", "更新用户状态" + user.uid + "---" + update);
            if (update == 0) {
                sqLiteDatabase.insert("user", null, contentValues);
                Logger.error("UserDao", "插入用户" + user.uid);
            }
            // 其他用户的状态置为0
            String uid = user.uid;
            SQLiteDatabase resetDatabase = openDatabase();
            try {
                ContentValues resetValues = new ContentValues();
                resetValues.put("status", "0");
                // Every row whose name differs from this account's encrypted id gets status 0;
                // e.g. with accounts A and B stored, saving B leaves A at 0 and B at 1.
                resetDatabase.update("user", resetValues, "name<>?",
                        new String[]{SignUtil.encrypt(uid, "anfengpaysdkuser")});
            } catch (SQLException e) {
                Logger.logException("UserDao",e);
            } finally {
                if (resetDatabase != null) {
                    resetDatabase.close();
                }
            }

        } catch (Exception e) {
            Logger.logException("UserDao",e);
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
    }

    /**
     * 改名
     */
    public static void renameUser(String newName, String oldName) {
        SQLiteDatabase sqLiteDatabase = openDatabase();
        if (sqLiteDatabase == null) {
            return;
        }
        if (TextUtils.isEmpty(newName) || TextUtils.isEmpty(oldName)) {
            return;
        }
        try {
            ContentValues contentValues = new ContentValues();
            // Only the name column changes; the password, login time and status stay with the row
            // under its new id.
            String userName = SignUtil.encrypt(newName, "anfengpaysdkuser");
            contentValues.put("name", userName);
            int update = sqLiteDatabase.update("user", contentValues, "name=?",
                    new String[]{SignUtil.encrypt(oldName, "anfengpaysdkuser")});
            Logger.info("UserDao", "影响的行数:" + update);
        } catch (Exception e) {
            Logger.logException("UserDao",e);
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }

    }

    public static UserInfo getCurrentUser() {
        SQLiteDatabase sqLiteDatabase = openDatabase();
        if (sqLiteDatabase == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Reads rows with status 1; if more than one matches, the first returned is used.
            cursor = sqLiteDatabase.query("user", null, "status=?", new String[]{"1"}, null, null, null);
            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }
            cursor.moveToFirst();
            UserInfo userInfo = new UserInfo();
            String name = cursor.getString(cursor.getColumnIndex("name"));
            Logger.info("UserDao", name);
            // Decrypts with the same key string that saveUser encrypts with, so values written
            // there come back as plain text here.
            userInfo.uid = SignUtil.decrypt(cursor.getString(cursor.getColumnIndex("name")), "anfengpaysdkuser");
            userInfo.password = SignUtil.decrypt(cursor.getString(cursor.getColumnIndex("sid")), "anfengpaysdkuser");
            return userInfo;
        } catch (Exception e) {
            Logger.logException("UserDao",e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
        // Reached only after an exception, which has been logged.
        return null;
    }

    /**
     * 获取最后一次登录的用户
     */
    public static UserInfo getLastLoginUser() {
        SQLiteDatabase sqLiteDatabase = openDatabase();
        if (sqLiteDatabase == null) {
            return null;
        }
        UserInfo userInfo = null;
        Cursor cursor = null;
        try {
            // No filter is applied, so the newest login time wins whatever the status, and the
            // result can differ from getCurrentUser.
            cursor = sqLiteDatabase.query("user", null, null, null, null, null, "logintime desc");
            if (cursor != null && cursor.moveToFirst()) {
                userInfo = new UserInfo();
                userInfo.uid = SignUtil.decrypt(cursor.getString(cursor.getColumnIndex("name")), "anfengpaysdkuser");
                userInfo.password = SignUtil.decrypt(cursor.getString(cursor.getColumnIndex("sid")), "anfengpaysdkuser");
            }
        } catch (Exception e) {
            Logger.logException("UserDao",e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }

        return userInfo;
    }

    public static List getAllUsers() {
        // An untyped list of UserInfo. It is empty, never null, when the database cannot be
        // opened, and it keeps any rows read before an exception.
        List userList = new ArrayList();

        SQLiteDatabase sqLiteDatabase = openDatabase();
        Cursor cursor = null;

        try {
            if (sqLiteDatabase != null
                    && (cursor = sqLiteDatabase.query("user", null, null, null, null, null, "logintime  desc")) != null) {
                while (cursor.moveToNext()) {
                    String name = SignUtil.decrypt(cursor.getString(cursor.getColumnIndex("name")), "anfengpaysdkuser");
                    String pwd = SignUtil.decrypt(cursor.getString(cursor.getColumnIndex("sid")), "anfengpaysdkuser");
                    // Comes back as an int: 1 for the current account and 0 for the others, as
                    // saveUser writes them.
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    UserInfo user = new UserInfo(name, pwd);
                    user.status = status;
                    userList.add(user);
                }
            }
        } catch (Exception e) {
            Logger.logException("UserDao",e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
        return userList;
    }

    public static void deleteUser(String userName) {
        SQLiteDatabase sqLiteDatabase = openDatabase();
        try {
            // Matches on the encrypted name, so userName must be the plain id that saveUser was
            // given.
            int delete = sqLiteDatabase.delete("user", "name=?", new String[]{SignUtil.encrypt(userName, "anfengpaysdkuser")});
            if (delete > 0) {
                Logger.info("UserDao", "删除了用户");
            } else {
                Logger.info("UserDao", "删除用户失败");
            }
        } catch (Exception e) {
            Logger.logException("UserDao",e);
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
    }

    private static SQLiteDatabase openDatabase() {
        try {
            // Every method calls this for its database and closes what it gets back; any failure
            // is logged and turned into null.
            return dbHelper.getWritableDatabase();
        } catch (Exception e) {
            Logger.logException("UserDao",e);
        }
        return null;
    }
}
