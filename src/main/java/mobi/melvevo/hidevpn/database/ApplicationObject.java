/*
 * Holds one saved app entry (an id, a package name and a short and full country name) and maps it
 * to and from a row of the application_manager table. Rows come in through fromCursor and go out
 * through one of two toValues forms: the static one for inserts and the instance one for updates.
 */
package mobi.melvevo.hidevpn.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class ApplicationObject implements Serializable {

    public static final String TABLE = "application_manager";

    /**
     * Column names shared by the table definition, the queries and the value maps.
     */
    public static class KEY {
        public static String ID = "id";
        public static String PACKAGE_NAME = "package_name";
        public static String COUNTRY_SHORT_NAME = "country_short_name";
        public static String COUNTRY_FULL_NAME = "country_full_name";
    }

    private int id;
    private String packageName;
    private String countryShort;
    private String countryLong;

    /**
     * Reads the cursor's current row by column name, so the cursor must include all four columns,
     * as a query with null columns does. A null cursor gives null.
     */
    public static ApplicationObject fromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ApplicationObject object = new ApplicationObject();
        object.setId(cursor.getInt(cursor.getColumnIndex(KEY.ID)));
        object.setPackageName(cursor.getString(cursor.getColumnIndex(KEY.PACKAGE_NAME)));
        object.setCountryShort(cursor.getString(cursor.getColumnIndex(KEY.COUNTRY_SHORT_NAME)));
        object.setCountryLong(cursor.getString(cursor.getColumnIndex(KEY.COUNTRY_FULL_NAME)));
        return object;
    }

    /**
     * Leaves out id so SQLite assigns one on insert; detail supplies both country names.
     */
    public static ContentValues toValues(String packageName, LocationObject.LocationDetail detail){
        ContentValues values = new ContentValues();
        values.put(KEY.PACKAGE_NAME, packageName);
        values.put(KEY.COUNTRY_SHORT_NAME, detail.getCountryShort());
        values.put(KEY.COUNTRY_FULL_NAME, detail.getCountryLong());
        return values;
    }

    /**
     * Includes id, so an update writes back the same key its where clause matched.
     */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(KEY.ID, id);
        values.put(KEY.PACKAGE_NAME, packageName);
        values.put(KEY.COUNTRY_SHORT_NAME, countryShort);
        values.put(KEY.COUNTRY_FULL_NAME, countryLong);
        return values;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public void setCountryShort(String countryShort) {
        this.countryShort = countryShort;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public void setCountryLong(String countryLong) {
        this.countryLong = countryLong;
    }
}
