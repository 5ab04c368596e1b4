/*
 * Manages one SQLite database file that holds cached login data, serial numbers keyed by package
 * and records of temporary files. getInstance keeps a single shared helper; onCreate builds all
 * three tables, and onUpgrade adds the MAC address column to databases created at version 1.
 * Writers open the writable database, run an update-or-insert inside a transaction, then close the
 * database. Readers query through getReadableDatabase and read cursor columns by position, so the
 * column order in onCreate must match every read. The login table is kept to a single row whose id
 * is 1.
 */
package com.aldatix.android.manager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.aldatix.android.manager.db.entity.LoginCacheEntity;
import com.aldatix.android.manager.db.entity.TempPathEntity;
import com.aldatix.android.manager.db.util.Encryptor;
import com.aldatix.android.manager.entity.IDownloadInfo;
import com.aldatix.android.manager.entity.LoginInfo;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "sn_manager.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored old version.
     * Version 2 is the one that carries the macaddress column.
     */
    public static final int DB_VERSION = 2;
    /**
     * Cached helper handed out by getInstance to every caller.
     */
    private static DatabaseHelper dbHelper;

    private DatabaseHelper(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * The first call creates the helper and opens the database at once, so onCreate or onUpgrade
     * runs here rather than on the first query. Later calls return the same instance and ignore
     * the context they pass.
     */
    public static DatabaseHelper getInstance(final Context context) {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
            dbHelper.getReadableDatabase();
        }
        return dbHelper;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The column order (_id, device_id, user_id, mail, password, certkey, macaddress) is
        // relied on by getLoginCache, which reads by index starting at 1.
        String createLoginCache = "CREATE TABLE IF NOT EXISTS "
                + DBConstants.LoginCache.TABLE_NAME + " ("
                + DBConstants.LoginCache._ID + " INTEGER PRIMARY KEY, "
                + DBConstants.LoginCache.DEVICE_ID + " TEXT, "
                + DBConstants.LoginCache.USER_ID + " TEXT, "
                + DBConstants.LoginCache.MAIL + " TEXT, "
                + DBConstants.LoginCache.PASSWORD + " BLOB, "
                + DBConstants.LoginCache.CERTKEY + " BLOB, "
                + DBConstants.LoginCache.MACADDRESS + " TEXT)";
        db.execSQL(createLoginCache);
        // The package name is UNIQUE, so a second insert for the same package fails;
        // updateSerialCache tries an update first for this reason.
        String createAppCache = "CREATE TABLE IF NOT EXISTS "
                + DBConstants.SerialCache.TABLE_NAME
                + "(" + DBConstants.SerialCache._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DBConstants.SerialCache._PACKAGE_NAME + " TEXT UNIQUE, "
                + DBConstants.SerialCache.SERIAL_NUMBER + " TEXT)";
        db.execSQL(createAppCache);
        // Columns 0 to 5 here (id, package, version, external, file name, date) are read in
        // exactly this order by the getTempData methods.
        String createTempPath = "CREATE TABLE IF NOT EXISTS "
                + DBConstants.TempPath.TABLE_NAME
                + "(" + DBConstants.TempPath._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DBConstants.TempPath.PACKAGE_NAME + " TEXT, "
                + DBConstants.TempPath.VERSION + " INTEGER, "
                + DBConstants.TempPath.EXTERNAL + " INTEGER, "
                + DBConstants.TempPath.FILE_NAME + " TEXT, "
                + DBConstants.TempPath.DATE + " INTEGER)";
        db.execSQL(createTempPath);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db,
            final int oldVersion, final int newVersion) {
        // Only a version-1 database gets the new column; fresh installs already have it from
        // onCreate. For example, going from 1 to 2 sets the flag and runs ALTER TABLE, while an
        // old version of 2 leaves the schema unchanged.
        boolean addMacadCol = false;
        switch (oldVersion) {
        case 1:
            addMacadCol = true;
        default:
            break;
        }
        if (addMacadCol) {
            // The square brackets quote the table and column identifiers for SQLite.
            db.execSQL("ALTER TABLE [" + DBConstants.LoginCache.TABLE_NAME
                    + "] "
                    + "ADD COLUMN ["
                    + DBConstants.LoginCache.MACADDRESS
                    + "] TEXT;");
        }
    }

    /**
     * A null column array selects every column. No grouping or ordering is applied. The caller
     * must close the returned cursor; the database itself is left open.
     */
    private Cursor selectColumn(final String tableName,
            final String[] selectColumn, final String where,
            final String[] whereArgs) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(tableName, selectColumn, where,
                whereArgs, null, null, null);
    }

    private Cursor selectAllColumn(final String tableName, final String where) {
        return selectColumn(tableName, null, where, null);
    }

    /**
     * Always returns an entity, which stays empty when the table has no rows, and reads only the
     * first row. Reading starts at column 1 to skip _id. The stored password blob is handed to
     * setPasswordByCipher as it was stored, after Encryptor.encrypt in updateLoginCache.
     */
    public LoginCacheEntity getLoginCache() {
        LoginCacheEntity login = new LoginCacheEntity();
        final Cursor cursor = selectAllColumn(DBConstants.LoginCache.TABLE_NAME,
                null);
        if (cursor.moveToNext()) {
            int column = 1;
            login.setDeviceId(cursor.getString(column++));
            login.setUserId(cursor.getString(column++));
            login.setMail(cursor.getString(column++));
            login.setPasswordByCipher(cursor.getBlob(column++));
            login.setCertkey(cursor.getBlob(column++));
            login.setMacAddress(cursor.getString(column++));
        }
        cursor.close();
        return login;
    }

    /**
     * Removes every login row and returns true only if at least one row was deleted.
     */
    public boolean deleteLoginCache() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            return db.delete(DBConstants.LoginCache.TABLE_NAME,
                    null, null) > 0 ? true : false;
        } finally {
            db.close();
        }
    }

    /**
     * Works as an upsert on the single login row. The update has no where clause, so it rewrites
     * whatever row exists; if nothing was updated, the row is inserted. A null deviceId is left
     * out, which keeps the stored device id on update and leaves it NULL on insert. The other
     * fields are written even when they are null. The password is encrypted before it is stored.
     */
    public void updateLoginCache(final String deviceId, final String userId,
            final String mail, final String pass, final byte[] certkey) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            // Fixing the id at 1 means an insert can only ever create that one row.
            values.put(DBConstants.LoginCache._ID, 1);
            if (deviceId != null) {
                values.put(DBConstants.LoginCache.DEVICE_ID, deviceId);
            }
            values.put(DBConstants.LoginCache.USER_ID, userId);
            values.put(DBConstants.LoginCache.MAIL, mail);
            values.put(DBConstants.LoginCache.PASSWORD,
                    Encryptor.encrypt(pass));
            values.put(DBConstants.LoginCache.CERTKEY, certkey);
            // The transaction starts after the values are built, so the update and the fallback
            // insert commit together.
            db.beginTransaction();
            int row = db.update(DBConstants.LoginCache.TABLE_NAME,
                    values, null, null);
            // A count of zero means the table is empty, so the row is created instead.
            if (row <= 0) {
                db.insert(DBConstants.LoginCache.TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Touches only the device id: other columns keep their values on update and are NULL on
     * insert. A null id does nothing.
     */
    public void updateLoginCache(final String deviceId) {
        if (deviceId != null) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put(DBConstants.LoginCache._ID, 1);
                values.put(DBConstants.LoginCache.DEVICE_ID, deviceId);
                db.beginTransaction();
                int row = db.update(DBConstants.LoginCache.TABLE_NAME,
                        values, null, null);
                if (row <= 0) {
                    db.insert(DBConstants.LoginCache.TABLE_NAME, null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Same upsert as the device-id variant, but for the MAC address column only. A null value is
     * ignored.
     */
    public void updateLoginCacheForMacAddress(String macAdress) {
        if (macAdress != null) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put(DBConstants.LoginCache._ID, 1);
                values.put(DBConstants.LoginCache.MACADDRESS, macAdress);
                db.beginTransaction();
                int row = db.update(DBConstants.LoginCache.TABLE_NAME,
                        values, null, null);
                if (row <= 0) {
                    db.insert(DBConstants.LoginCache.TABLE_NAME, null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * A null entity is ignored. The password getter's value is passed on and encrypted by the
     * five-argument overload.
     */
    public void updateLoginCache(final LoginCacheEntity login) {
        if (login != null) {
            updateLoginCache(login.getDeviceId(), login.getUserId(),
                    login.getMail(), login.getPassword(), login.getCertkey());
        }
    }

    /**
     * Passes a null device id so the stored device id survives this update.
     */
    public void updateLoginCache(final LoginInfo login, final String password) {
        if (login != null) {
            updateLoginCache(null, login.getUserId(), login.getMail(), password,
                    login.getCertKey());
        }
    }

    /**
     * A null or empty package name is ignored. Matching uses LIKE, so it follows SQLite LIKE
     * rules, which ignore ASCII case. If no row matches, insertOrThrow adds one. An
     * SQLiteException is swallowed; the transaction is then never marked successful, so
     * endTransaction rolls it back and the cache is left as it was.
     */
    public void updateSerialCache(final String packageName,
            final String serialNumber) {
        if (packageName != null && !packageName.equals("")) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put(DBConstants.SerialCache._PACKAGE_NAME, packageName);
                values.put(DBConstants.SerialCache.SERIAL_NUMBER, serialNumber);
                db.beginTransaction();
                if (db.update(DBConstants.SerialCache.TABLE_NAME, values,
                        DBConstants.SerialCache._PACKAGE_NAME + " LIKE ?",
                        new String[] { packageName }) <= 0) {
                    db.insertOrThrow(DBConstants.SerialCache.TABLE_NAME, null,
                            values);
                }
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                // noop
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Returns the serial of the first matching row, or null when there is no row or the serial was
     * cleared. A null package name becomes the literal text "null" through String.valueOf.
     */
    public String getSerialNumber(final String packageName) {
        String serialNumber = null;
        String[] select = {
                DBConstants.SerialCache.SERIAL_NUMBER
        };
        final Cursor cursor = selectColumn(DBConstants.SerialCache.TABLE_NAME,
                select, DBConstants.SerialCache._PACKAGE_NAME + " LIKE ?",
                new String[] { String.valueOf(packageName) });
        if (cursor.moveToNext()) {
            serialNumber = cursor.getString(0);
        }
        cursor.close();
        return serialNumber;
    }

    /**
     * Keeps the package row but sets its serial to NULL, so getSerialNumber then returns null. A
     * package with no row is left untouched. Errors are swallowed and rolled back, as in
     * updateSerialCache.
     */
    public void deleteSerialNumber(final String packageName) {
        if (packageName != null && !packageName.equals("")) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put(DBConstants.SerialCache._PACKAGE_NAME, packageName);
                values.put(DBConstants.SerialCache.SERIAL_NUMBER,
                        (String) null);
                db.beginTransaction();
                db.update(DBConstants.SerialCache.TABLE_NAME, values,
                        DBConstants.SerialCache._PACKAGE_NAME + " LIKE ?",
                        new String[] { packageName });
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                // noop
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Records one temp file and returns its new row id. A null file returns -1 without opening the
     * database. Only the file name is stored; the directory is reduced to the external flag. The
     * date is the current time.
     */
    public long saveNewTempData(final String packageName,
            final int versionCode, final File file) {
        long rowId;
        if (file == null)
            rowId = -1;
        else {
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put(DBConstants.TempPath.PACKAGE_NAME, packageName);
                values.put(DBConstants.TempPath.VERSION, versionCode);
                // The flag is set to 1 only when the parent directory string equals EXTERNAL_PATH
                // exactly; any other parent gives 0.
                values.put(DBConstants.TempPath.EXTERNAL,
                        (DBConstants.TempPath.EXTERNAL_PATH.equals(file
                                .getParent())) ?
                                DBConstants.TempPath.EX_TRUE
                                : DBConstants.TempPath.EX_FALSE);
                values.put(DBConstants.TempPath.FILE_NAME, file.getName());
                values.put(DBConstants.TempPath.DATE,
                        DBConstants.TempPath.getTime());
                db.beginTransaction();
                // insert itself returns -1 on failure without throwing, so callers see -1 on both
                // failure paths.
                rowId = db.insert(DBConstants.TempPath.TABLE_NAME, null, values);
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                // The finally block still runs after this return, so the transaction is ended and
                // the database is closed.
                return -1;
            } finally {
                db.endTransaction();
                db.close();
            }
        }
        return rowId;
    }

    /**
     * A null info gives -1. The info's package address is stored as the package name.
     */
    public long saveNewTempData(final IDownloadInfo info, final File file) {
        return info == null ? -1 : saveNewTempData(info.getPackageAddress(),
                info.getVersionCode(), file);
    }

    /**
     * The numeric id is concatenated into the where clause. Returns true when that row existed and
     * was removed.
     */
    public boolean deleteTempDataById(final long rowId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            return db.delete(DBConstants.TempPath.TABLE_NAME,
                    DBConstants.TempPath._ID + " = " + rowId, null) > 0 ? true
                    : false;
        } finally {
            db.close();
        }
    }

    /**
     * Removes every temp record whose package matches, whatever its version.
     */
    public boolean deleteTempData(final String packageName) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            return db.delete(DBConstants.TempPath.TABLE_NAME,
                    DBConstants.TempPath.PACKAGE_NAME + " LIKE ?",
                    new String[] { String.valueOf(packageName) }) > 0 ? true : false;
        } finally {
            db.close();
        }
    }

    /**
     * Removes only records older than the given version. For example, with versionCode 5, records
     * for versions 3 and 4 go, while 5 and 6 stay.
     */
    public boolean deleteOldTempData(final String packageName,
            final int versionCode) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            return db.delete(DBConstants.TempPath.TABLE_NAME,
                    DBConstants.TempPath.PACKAGE_NAME + " LIKE ? AND "
                            + DBConstants.TempPath.VERSION + " < "
                            + versionCode,
                    new String[] { String.valueOf(packageName) }) > 0 ? true : false;
        } finally {
            db.close();
        }
    }

    /**
     * Returns records for exactly this version, newest first by date. The array is sized from
     * getCount and filled in cursor order; with no matches it is empty rather than null. The
     * database is closed before returning.
     */
    public TempPathEntity[] getTempData(final String packageName,
            final int versionCode) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(DBConstants.TempPath.TABLE_NAME, null,
                DBConstants.TempPath.PACKAGE_NAME + " LIKE ? AND "
                + DBConstants.TempPath.VERSION + " = " + versionCode,
                new String[] { String.valueOf(packageName) }, null, null,
                DBConstants.TempPath.DATE + " DESC");
        TempPathEntity[] datas = new TempPathEntity[cursor.getCount()];
        int index = 0;
        while (cursor.moveToNext()) {
            datas[index] = new TempPathEntity();
            int col = 0;
            datas[index].setId(cursor.getInt(col++));
            datas[index].setPackageName(cursor.getString(col++));
            datas[index].setVersionCode(cursor.getInt(col++));
            datas[index].setExternal(cursor.getInt(col++));
            datas[index].setFileName(cursor.getString(col++));
            datas[index].setDate(cursor.getLong(col++));

            index++;
        }
        cursor.close();
        db.close();
        return datas;
    }

    /**
     * Same as getTempData but includes every version up to and including versionCode. For example,
     * 5 returns versions 5, 4 and lower, still ordered newest first by date.
     */
    public TempPathEntity[] getTempDataOrLessVersion(final String packageName,
            final int versionCode) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(DBConstants.TempPath.TABLE_NAME, null,
                DBConstants.TempPath.PACKAGE_NAME + " LIKE ? AND "
                + DBConstants.TempPath.VERSION + " <= " + versionCode,
                new String[] { String.valueOf(packageName) }, null, null,
                DBConstants.TempPath.DATE + " DESC");
        TempPathEntity[] datas = new TempPathEntity[cursor.getCount()];
        int index = 0;
        while (cursor.moveToNext()) {
            datas[index] = new TempPathEntity();
            int col = 0;
            datas[index].setId(cursor.getLong(col++));
            datas[index].setPackageName(cursor.getString(col++));
            datas[index].setVersionCode(cursor.getInt(col++));
            datas[index].setExternal(cursor.getInt(col++));
            datas[index].setFileName(cursor.getString(col++));
            datas[index].setDate(cursor.getLong(col++));

            index++;
        }
        cursor.close();
        db.close();
        return datas;
    }

    /**
     * Returns records stored at least elapsedTime milliseconds ago. No ordering is requested, so
     * the row order is whatever SQLite yields.
     */
    public TempPathEntity[] getTempDataByElapsedTime(final long elapsedTime) {
        SQLiteDatabase db = getReadableDatabase();
        // The cutoff is now minus elapsedTime. For example, 86,400,000 returns rows dated a day or
        // more ago, and 0 returns every row dated up to now.
        long time = DBConstants.TempPath.getTime() - elapsedTime;
        Cursor cursor = db.query(DBConstants.TempPath.TABLE_NAME, null,
                DBConstants.TempPath.DATE + " <= " + time,
                null, null, null, null);
        TempPathEntity[] datas = new TempPathEntity[cursor.getCount()];
        int index = 0;
        while (cursor.moveToNext()) {
            datas[index] = new TempPathEntity();
            int col = 0;
            datas[index].setId(cursor.getLong(col++));
            datas[index].setPackageName(cursor.getString(col++));
            datas[index].setVersionCode(cursor.getInt(col++));
            datas[index].setExternal(cursor.getInt(col++));
            datas[index].setFileName(cursor.getString(col++));
            datas[index].setDate(cursor.getLong(col++));

            index++;
        }
        cursor.close();
        db.close();
        return datas;
    }
}
