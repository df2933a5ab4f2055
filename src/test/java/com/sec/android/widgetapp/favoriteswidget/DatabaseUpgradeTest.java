package com.sec.android.widgetapp.favoriteswidget;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    private final Launcher launcher = new Launcher();

    @Test
    public void version18IsRebuiltWithEachContactsRawContact() {
        // A raw contact of no stored contact comes first, so ids of contacts and raw contacts differ.
        launcher.contacts.insert(RawContacts.CONTENT_URI, new ContentValues());
        long[] ann = launcher.addContact("Ann Lee", "Lee, Ann", "555 0101", Phone.TYPE_MOBILE);

        File file = launcher.context.getDatabasePath("senior_favorite.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The old favorite table has a contact_id but no raw_contact_id, so the raw contact id can
        // only come from contacts.
        old.execSQL("CREATE TABLE favorite (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTERGER,"
                + " display_name TEXT, photo BLOB, type TEXT, data_id LONG, position INTERGER,"
                + " widget_id INTERGER, display_name_primary TEXT)");
        old.execSQL("CREATE TABLE widgetID (_id INTEGER PRIMARY KEY)");
        old.execSQL("INSERT INTO favorite (contact_id, display_name, position, widget_id, display_name_primary)"
                + " VALUES (?, 'Lee, Ann', 0, 7, 'Ann Lee')", new Object[] { ann[0] });
        // The version is set to 18 and the file is closed, so the next open sees an older database
        // than the app's.
        old.setVersion(18);
        old.close();

        SeniorFavoriteDBControl db = new SeniorFavoriteDBControl(launcher.context);
        Cursor cursor = db.idQuery("widget_id = 7");
        cursor.moveToFirst();
        // ann[1] differs from ann[0] because of the first raw contact, so a row that merely copied
        // contact_id would fail here.
        assertEquals(ann[1], cursor.getLong(cursor.getColumnIndex("raw_contact_id")));
        assertEquals("Ann Lee", cursor.getString(cursor.getColumnIndex("display_name_primary")));
        cursor.close();
        db.close();

        // The file is reopened read-only after the control is closed, to read the version and
        // sqlite_master directly.
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(21, upgraded.getVersion());
        assertEquals(0, DatabaseUtils.longForQuery(upgraded,
                "SELECT COUNT(*) FROM sqlite_master WHERE name = 'widgetID'", null));
        upgraded.close();
    }
}
