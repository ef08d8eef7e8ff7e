/*
 * Runs queries and writes on the application_manager table, turning rows into ApplicationObject
 * through fromCursor and objects into ContentValues through toValues. Each call reaches the
 * database through the VPNApplication singleton's helper, so the Context argument is not used to
 * open it. Reads close their cursor in a finally block, and writes return SQLite's own row id or
 * row counts.
 */
package mobi.melvevo.hidevpn.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.blinkt.openvpn.core.VPNApplication;

import java.util.ArrayList;

public class ApplicationHelper {

    /**
     * Used by ApplicationDatabase.onCreate. Because id is INTEGER PRIMARY KEY, SQLite assigns it
     * when an insert leaves it out.
     */
    public static String createTable() {
        return " CREATE TABLE " + ApplicationObject.TABLE + " ("
                + ApplicationObject.KEY.ID + " INTEGER PRIMARY KEY ,"
                + ApplicationObject.KEY.PACKAGE_NAME + " TEXT ,"
                + ApplicationObject.KEY.COUNTRY_SHORT_NAME + " TEXT ,"
                + ApplicationObject.KEY.COUNTRY_FULL_NAME + " TEXT "
                + ")";
    }

    /**
     * The context parameter is ignored; the database comes from the application-wide helper.
     */
    public static SQLiteDatabase getSqliteReadable(Context context) {
        return VPNApplication.getInstance().getDatabase().getReadableDatabase();
    }

    public static SQLiteDatabase getSqliteWriteable(Context context) {
        return VPNApplication.getInstance().getDatabase().getWritableDatabase();
    }

    /**
     * Returns the row whose id matches, or null when none does. The cursor is closed even if
     * fromCursor throws.
     */
    public static ApplicationObject getApp(Context context, long id) {
        SQLiteDatabase db = getSqliteReadable(context);
        Cursor cursor = null;
        try {
            String whereClause = ApplicationObject.KEY.ID + "=?";
            String[] whereClauseArgs = {String.valueOf(id)};

            cursor = db.query(ApplicationObject.TABLE, null, whereClause, whereClauseArgs, null, null, null);

            if (cursor.moveToFirst()) {
                return ApplicationObject.fromCursor(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns every row, or an empty list for an empty table, never null. There is no ORDER BY, so
     * the order is whatever SQLite yields.
     */
    public static ArrayList<ApplicationObject> getListApp(Context context) {
        SQLiteDatabase db = getSqliteReadable(context);
        Cursor cursor = null;
        try {
            ArrayList<ApplicationObject> list = new ArrayList<>();
            cursor = db.query(ApplicationObject.TABLE, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    list.add(ApplicationObject.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Works like the full list but keeps only rows whose short country code equals countryShort
     * exactly.
     */
    public static ArrayList<ApplicationObject> getListApp(Context context, String countryShort) {
        SQLiteDatabase db = getSqliteReadable(context);
        Cursor cursor = null;
        try {
            ArrayList<ApplicationObject> list = new ArrayList<>();
            String whereClause = ApplicationObject.KEY.COUNTRY_SHORT_NAME + "=?";
            String[] whereClauseArgs = {String.valueOf(countryShort)};
            cursor = db.query(ApplicationObject.TABLE, null, whereClause, whereClauseArgs, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    list.add(ApplicationObject.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The values carry no id, so SQLite assigns one. Returns that new row id, or -1 if the insert
     * fails.
     */
    public static long addApp(Context context, String packageName, LocationObject.LocationDetail detail) {
        SQLiteDatabase db = getSqliteWriteable(context);
        ContentValues values = ApplicationObject.toValues(packageName, detail);
        return db.insert(ApplicationObject.TABLE, null, values);
    }

    /**
     * Rewrites all four columns of the row matched by the object's id and returns the number of
     * rows changed, which is 0 when that id is absent.
     */
    public static int updateApp(Context context, ApplicationObject object) {
        SQLiteDatabase db = getSqliteWriteable(context);
        String whereClause = ApplicationObject.KEY.ID + "=?";
        String[] whereClauseArgs = {String.valueOf(object.getId())};
        return db.update(ApplicationObject.TABLE, object.toValues(), whereClause, whereClauseArgs);
    }

    /**
     * Returns the number of deleted rows, which is 0 if no row has this id.
     */
    public static int removeApp(Context context, int id) {
        SQLiteDatabase db = getSqliteWriteable(context);
        String whereClause = ApplicationObject.KEY.ID + "=?";
        String[] whereClauseArgs = {String.valueOf(id)};
        return db.delete(ApplicationObject.TABLE, whereClause, whereClauseArgs);
    }

}
