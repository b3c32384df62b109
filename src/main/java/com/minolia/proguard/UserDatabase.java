/*
 * Stores logged-in users in a SQLite table "users", whose column names come from
 * UserBean.USER_FIELDS, and reads back the one who logged in most recently. dbHelper must be
 * assigned before getLastLoginUser is called. The helper creates the table on first open, and its
 * version-1 schema has no upgrade steps.
 */
package com.minolia.proguard;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDatabase {
    public static final String TAG = "UserDatabase";
    public static UserDbHelper dbHelper;

    public static UserBean getLastLoginUser() {
        Cursor cursor = null;
        try {
            String[] fields = UserBean.USER_FIELDS;
            // Index 5 is the last-login time read below, so sorting it in descending order with
            // LIMIT 1 returns the newest login.
            String query = "SELECT * FROM users ORDER BY " + fields[5] + " DESC LIMIT 1";
            cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
            // An empty table gives null. Any exception, such as from a null dbHelper or a failed
            // query, is logged and also gives null. The finally block closes the cursor on every
            // path.
            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }
            UserBean bean = new UserBean();
            if (cursor.moveToFirst()) {
                bean.uid = cursor.getLong(cursor.getColumnIndex(fields[0]));
                bean.token = cursor.getString(cursor.getColumnIndex(fields[1]));
                bean.uname = cursor.getString(cursor.getColumnIndex(fields[2]));
                bean.email = cursor.getString(cursor.getColumnIndex(fields[3]));
                bean.loginType = cursor.getInt(cursor.getColumnIndex(fields[4]));
                bean.lastLoginTime = cursor.getLong(cursor.getColumnIndex(fields[5]));
            }
            return bean;
        }
        catch (Exception exception) {
            Logger.logError(TAG, "getLastLoginUser exception: " + exception.getLocalizedMessage());
            exception.printStackTrace();
            return null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static class UserDbHelper
    extends SQLiteOpenHelper {
        public UserDbHelper(Context context, String name) {
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            String[] fields = UserBean.USER_FIELDS;
            // Column types follow field order: 0 is a Long primary key for uid, 1 to 3 are
            // varchar(100), 4 is integer and 5 is Long. USER_FIELDS must keep this order to match
            // the reads in getLastLoginUser.
            String sql = "create table if not exists users (" + fields[0] + " Long primary key, " + fields[1] + " varchar(100), " + fields[2] + " varchar(100), " + fields[3] + " varchar(100), " + fields[4] + " integer, " + fields[5] + " Long)";
            database.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        }
    }

}
