/*
 * Fills an empty widget slot through the contacts app. mShoworCreate, set by the create-or-select
 * screens before they start this activity, says what to ask for: 1 creates a new contact, 0 picks
 * a phone entry. The widget id, position and row count arrive on the launching intent. The chosen
 * phone entry, the new contact's super-primary or first one, is stored with the contact's names and
 * thumbnail for that widget and slot, and the widget is told to reload. A cancelled choice stores
 * nothing.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SeniorAddDialogActivity extends Activity {

    /**
     * 1 to create a contact, 0 to select one.
     */
    public static int mShoworCreate = 0;

    private static final String[] PHONE_PROJECTION = new String[] {
            Phone._ID, Phone.CONTACT_ID, Phone.RAW_CONTACT_ID, Phone.TYPE, Phone.LABEL
    };

    private int mAppWidgetId;
    private int mPosition;
    private int mWidgetRowCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        mPosition = getIntent().getIntExtra("position", -1);
        mWidgetRowCount = getIntent().getIntExtra("widget_row_count", 0);

        Intent intent;
        if (mShoworCreate == 1) {
            intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
        } else {
            intent = new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
        }
        // The choice goes along as the request code, so the result is read the way it was asked.
        try {
            startActivityForResult(intent, mShoworCreate);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), R.string.quickcontact_missing_app, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            storeFavorite(data.getData(), requestCode == 1);
            SeniorFavoriteWidgetProviderBase.manuallyUpdateRemoteView(this, getIntent(),
                    mAppWidgetId, mWidgetRowCount);
        }
        finish();
    }

    /**
     * Select returns a phone row's URI; create returns the new contact's URI, whose phone rows are
     * read with the super-primary one first. A contact without a phone is stored without data_id
     * and type.
     */
    private void storeFavorite(Uri uri, boolean created) {
        ContentResolver cr = getContentResolver();
        long contactId = -1;
        long rawContactId = -1;
        ContentValues values = new ContentValues();
        Cursor phoneCursor;
        if (created) {
            contactId = ContentUris.parseId(uri);
            phoneCursor = cr.query(Phone.CONTENT_URI, PHONE_PROJECTION, Phone.CONTACT_ID + " = ?",
                    new String[] { String.valueOf(contactId) }, Phone.IS_SUPER_PRIMARY + " DESC");
        } else {
            phoneCursor = cr.query(uri, PHONE_PROJECTION, null, null, null);
        }
        if (phoneCursor != null) {
            if (phoneCursor.moveToFirst()) {
                contactId = phoneCursor.getLong(1);
                rawContactId = phoneCursor.getLong(2);
                values.put("data_id", phoneCursor.getLong(0));
                values.put("type", Phone.getTypeLabel(getResources(), phoneCursor.getInt(3),
                        phoneCursor.getString(4)).toString());
            }
            phoneCursor.close();
        }
        if (contactId == -1) {
            return;
        }
        if (rawContactId == -1) {
            Cursor rawCursor = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                    RawContacts.CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) }, null);
            if (rawCursor != null) {
                if (rawCursor.moveToFirst()) {
                    rawContactId = rawCursor.getLong(0);
                }
                rawCursor.close();
            }
        }
        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        Cursor contactCursor = cr.query(contactUri, new String[] {
                Contacts.DISPLAY_NAME_ALTERNATIVE, Contacts.DISPLAY_NAME_PRIMARY }, null, null, null);
        if (contactCursor != null) {
            if (contactCursor.moveToFirst()) {
                values.put("display_name", contactCursor.getString(0));
                values.put("display_name_primary", contactCursor.getString(1));
            }
            contactCursor.close();
        }
        values.put("photo", readPhoto(cr, contactUri));
        values.put("widget_id", mAppWidgetId);
        values.put("position", mPosition);
        values.put("contact_id", contactId);
        values.put("raw_contact_id", rawContactId);
        SeniorFavoriteDBControl dbControll = new SeniorFavoriteDBControl(this);
        dbControll.insert(values);
        dbControll.close();
    }

    /**
     * Returns the contact's thumbnail bytes, or null when it has none.
     */
    private byte[] readPhoto(ContentResolver cr, Uri contactUri) {
        InputStream input = Contacts.openContactPhotoInputStream(cr, contactUri);
        if (input == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = input.read(buffer)) > 0; ) {
                stream.write(buffer, 0, n);
            }
            input.close();
        } catch (IOException e) {
            return null;
        }
        return stream.toByteArray();
    }
}
