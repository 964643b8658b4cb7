/*
 * Stores saved accounts in one SQLite table through an SQLiteOpenHelper. open must run before any
 * query, insert, update or delete, since those use mDatabase, which close sets back to null.
 * Accounts are found by their account name, which the table keeps unique, and are read back in _id
 * order.
 */
package com.lanvirel.asg.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvirel.asg.model.Account;

import java.util.ArrayList;

/**
 * SQLite storage of the saved accounts, opened and closed through DataController.
 */
public class DbAdapter {
    private static final String DATABASE_NAME = "accounts.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_ACCOUNTS = "accounts";
    private static final String KEY_ACCOUNT_NAME = "account_name";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_HOST = "host";

    private final DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A duplicate or null account name, or a null user name or password, breaks a
            // constraint, so insert returns -1 instead of adding a row; host may be null.
            db.execSQL("CREATE TABLE " + TABLE_ACCOUNTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_ACCOUNT_NAME + " TEXT NOT NULL UNIQUE, " + KEY_USER_NAME + " TEXT NOT NULL, "
                    + KEY_PASSWORD + " TEXT NOT NULL, " + KEY_HOST + " TEXT)");
        }

        /**
         * Never called while DATABASE_VERSION stays 1; a higher version with this left empty keeps
         * the old table as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DbAdapter(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
    }

    public DbAdapter open() {
        // On first use this creates the file and runs onCreate.
        mDatabase = mDatabaseHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closing the helper closes the database it handed out, and nulling the field makes isOpen
        // false.
        mDatabaseHelper.close();
        mDatabase = null;
    }

    public boolean isOpen() {
        return mDatabase != null && mDatabase.isOpen();
    }

    public ArrayList<Account> getAllAccounts() {
        ArrayList<Account> accounts = new ArrayList<>();
        // The column order here fixes getString indexes 0 to 3; sorting by _id returns the oldest
        // account first.
        Cursor cursor = mDatabase.query(TABLE_ACCOUNTS, new String[] {KEY_ACCOUNT_NAME, KEY_USER_NAME, KEY_PASSWORD, KEY_HOST},
                null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                accounts.add(new Account(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        } finally {
            // The cursor is closed even when reading throws.
            cursor.close();
        }
        return accounts;
    }

    public long insertAccount(Account account) {
        // Returns the new row id, or -1 when the insert fails.
        return mDatabase.insert(TABLE_ACCOUNTS, null, toValues(account));
    }

    public int updateAccount(String accountName, Account account) {
        // Returns the number of rows changed, 0 when no row has that name; renaming to a name
        // another row holds breaks the unique constraint.
        return mDatabase.update(TABLE_ACCOUNTS, toValues(account), KEY_ACCOUNT_NAME + " = ?", new String[] {accountName});
    }

    public int deleteAccount(String accountName) {
        return mDatabase.delete(TABLE_ACCOUNTS, KEY_ACCOUNT_NAME + " = ?", new String[] {accountName});
    }

    /**
     * Writes all four columns, so an update overwrites each one, the name included.
     */
    private static ContentValues toValues(Account account) {
        ContentValues values = new ContentValues();
        values.put(KEY_ACCOUNT_NAME, account.getAccountName());
        values.put(KEY_USER_NAME, account.getUserName());
        values.put(KEY_PASSWORD, account.getPassword());
        values.put(KEY_HOST, account.getHost());
        return values;
    }
}
