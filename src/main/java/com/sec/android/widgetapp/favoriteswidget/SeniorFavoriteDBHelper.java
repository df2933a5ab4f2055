/*
 * Creates and migrates a local SQLite database that holds the widget's favourite contacts, one row
 * per widget slot keyed by widget_id and position. onCreate builds the current favorite table,
 * which already has raw_contact_id. onUpgrade rebuilds older tables through a temporary copy,
 * appends raw_contact_id and fills it by looking up each stored contact_id in the Contacts
 * provider. For version 20 it drops the separate widgetID table.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.ContactsContract;
import android.util.secutil.Log;

public class SeniorFavoriteDBHelper extends SQLiteOpenHelper {

    private Context mContext;

    public SeniorFavoriteDBHelper(Context context) {
        // SQLiteOpenHelper compares this version with the stored one to choose between onCreate
        // and onUpgrade, so any schema change needs a matching branch in onUpgrade.
        super(context, "senior_favorite.db", null, 21);
        // The context is kept only for the upgrade path, which needs a ContentResolver to query
        // the Contacts provider.
        mContext = context;
    }

    public static String getTableName() {
        return "favorite";
    }

    public static String getWidgetIdTableName() {
    	return "widgetID";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Here raw_contact_id sits second, while the upgrade path appends it last, so code that
        // reads this table must find columns by name, not by index.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + "( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "raw_contact_id INTEGER, "
                    + "contact_id INTERGER, "
                    + "display_name TEXT, "
                    + "photo BLOB, "
                    + "type TEXT, "
                    + "data_id LONG, "
                    + "position INTERGER, "
                    + "widget_id INTERGER,"
                    + "display_name_primary TEXT) "
                );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions below 19 are rebuilt and then treated as 20, so the next check also drops
        // widgetID in the same pass. Version 19 matches neither branch and only logs.
        if (oldVersion < 19) {
            upgradeToVersion20(db);
            oldVersion = 20;
        }
        
        if (oldVersion == 20) {
            db.execSQL("DROP TABLE IF EXISTS " + getWidgetIdTableName());
        }

        // oldVersion has been reassigned above, so an upgrade from version 18 logs as "from
        // version 20".
        Log.secD("SeniorFavoriteDBHelper","Upgrading from version " + oldVersion + " to " + newVersion);
    }

    private void upgradeToVersion20(SQLiteDatabase db) {
        // Renaming first keeps the old rows so they can be copied into the recreated table.
        db.execSQL("ALTER TABLE " + getTableName() + " RENAME TO temp_table");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + "( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "contact_id INTERGER, "
                    + "display_name TEXT, "
                    + "photo BLOB, "
                    + "type TEXT, "
                    + "data_id LONG, "
                    + "position INTERGER, "
                    + "widget_id INTERGER,"
                    + "display_name_primary TEXT) "
                );
        
        // SELECT * copies by column position, so this only works when temp_table has exactly the
        // columns of the table created above, in the same order.
        db.execSQL("INSERT INTO " + getTableName() + " SELECT * FROM temp_table");
        db.execSQL("DROP TABLE temp_table");
        // The new column is null in every copied row until the loop below fills it.
        db.execSQL("ALTER TABLE " + getTableName() + " ADD raw_contact_id  INTEGER");

        // Compiled once and rebound for each row, so each stored contact costs one provider query
        // and one update. The update touches every row sharing that contact_id.
        SQLiteStatement update = db.compileStatement("UPDATE " + getTableName()
                + " SET raw_contact_id = ? WHERE contact_id = ?");
        if (mContext != null) {
            StringBuilder mStringBuilder = new StringBuilder();
            final ContentResolver resolver = mContext.getContentResolver();
            // Each stored contact_id is matched against RawContacts.CONTACT_ID, and the first
            // raw contact of that contact is written. When nothing matches, rawcontactId stays -1
            // and that value is written, for example contact_id 42 with no raw contact gives
            // raw_contact_id = -1.
            Cursor cursor = db.query(getTableName(), new String[]{"contact_id"}, null, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        long contactId = cursor.getLong(0);
                        long rawcontactId = -1;
                        // Resetting the builder stops each selection from accumulating text from
                        // earlier rows.
                        mStringBuilder.setLength(0);
                        mStringBuilder.append(ContactsContract.RawContacts.CONTACT_ID);
                        mStringBuilder.append(" == '");
                        mStringBuilder.append(contactId);
                        mStringBuilder.append("'");
                        String rawselection = mStringBuilder.toString();
                        Cursor rawcontactcursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,new String[]{ContactsContract.RawContacts._ID}, rawselection , null, null);
                        if(rawcontactcursor != null && rawcontactcursor.moveToFirst()) {
                            rawcontactId = rawcontactcursor.getLong(rawcontactcursor.getColumnIndex(ContactsContract.RawContacts._ID));
                        }
                        if(rawcontactcursor != null) rawcontactcursor.close();
                        update.bindLong(1, rawcontactId);
                        update.bindLong(2, contactId);
                        update.execute();
                    }
                } finally {
                    // The finally block closes the outer cursor even when a provider query or an
                    // update throws.
                    cursor.close();
                }
            }
        }
    }
}
