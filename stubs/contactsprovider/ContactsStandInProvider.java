/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. The start example and the tests register it with Robolectric.setupContentProvider.
 * It keeps contacts, raw contacts and data rows (phones and photos) in an in-memory SQLite
 * database, so callers' selections and sort orders run as written, and serves just the URIs the
 * app reads: contacts, a contact, its data and its photo, raw contacts, data and phones, a data
 * row, and display photos. A raw contact's contact_id is its only aggregation rule. Every write
 * notifies Contacts.CONTENT_URI, as the device's provider does.
 */
package contactsprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactsStandInProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT = 2;
    private static final int CONTACT_DATA = 3;
    private static final int CONTACT_PHOTO = 4;
    private static final int RAW_CONTACTS = 5;
    private static final int RAW_CONTACT = 6;
    private static final int DATA = 7;
    private static final int PHONES = 8;
    private static final int DATA_ROW = 9;
    private static final int DISPLAY_PHOTO = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/#", CONTACT);
        MATCHER.addURI(authority, "contacts/#/data", CONTACT_DATA);
        MATCHER.addURI(authority, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(authority, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "data/phones", PHONES);
        MATCHER.addURI(authority, "data/#", DATA_ROW);
        MATCHER.addURI(authority, "data/phones/#", DATA_ROW);
        MATCHER.addURI(authority, "display_photo/#", DISPLAY_PHOTO);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory for the provider's lifetime.
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " display_name TEXT, display_name_alt TEXT, starred INTEGER DEFAULT 0,"
                        + " contact_presence INTEGER, lookup TEXT, in_visible_group INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, account_type TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0,"
                        + " is_super_primary INTEGER DEFAULT 0, data1 TEXT, data2 INTEGER, data3 TEXT,"
                        + " data15 BLOB)");
                db.execSQL("CREATE VIEW data_v AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                        + " raw_contacts.account_type AS account_type"
                        + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
                // A contact's photo is its photo data row, which also serves as its display photo.
                db.execSQL("CREATE VIEW contacts_v AS SELECT contacts.*,"
                        + " EXISTS (SELECT 1 FROM data_v WHERE contact_id = contacts._id AND mimetype = '"
                        + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
                        + " EXISTS (SELECT 1 FROM data_v WHERE contact_id = contacts._id AND mimetype = '"
                        + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "') AS has_email,"
                        + " (SELECT MAX(_id) FROM data_v WHERE contact_id = contacts._id AND mimetype = '"
                        + Photo.CONTENT_ITEM_TYPE + "') AS photo_id,"
                        + " (SELECT MAX(_id) FROM data_v WHERE contact_id = contacts._id AND mimetype = '"
                        + Photo.CONTENT_ITEM_TYPE + "') AS photo_file_id"
                        + " FROM contacts");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = MATCHER.match(uri);
        String id = match == CONTACT_PHOTO || match == CONTACT_DATA
                ? uri.getPathSegments().get(1) : uri.getLastPathSegment();
        switch (match) {
            case CONTACTS:
                return query("contacts_v", projection, null, null, selection, selectionArgs, sortOrder);
            case CONTACT:
                return query("contacts_v", projection, "_id = ?", new String[] { id }, selection,
                        selectionArgs, sortOrder);
            case CONTACT_DATA:
                return query("data_v", projection, "contact_id = ?", new String[] { id }, selection,
                        selectionArgs, sortOrder);
            case CONTACT_PHOTO:
                return query("data_v", projection, "contact_id = ? AND mimetype = ?",
                        new String[] { id, Photo.CONTENT_ITEM_TYPE }, selection, selectionArgs, sortOrder);
            case RAW_CONTACTS:
                return query("raw_contacts", projection, null, null, selection, selectionArgs, sortOrder);
            case RAW_CONTACT:
                return query("raw_contacts", projection, "_id = ?", new String[] { id }, selection,
                        selectionArgs, sortOrder);
            case DATA:
                return query("data_v", projection, null, null, selection, selectionArgs, sortOrder);
            case PHONES:
                return query("data_v", projection, "mimetype = ?",
                        new String[] { Phone.CONTENT_ITEM_TYPE }, selection, selectionArgs, sortOrder);
            case DATA_ROW:
                return query("data_v", projection, "_id = ?", new String[] { id }, selection,
                        selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Runs the URI's own condition and the caller's selection together, the URI's arguments first.
     */
    private Cursor query(String table, String[] projection, String where, String[] whereArgs,
            String selection, String[] selectionArgs, String sortOrder) {
        String[] args = whereArgs;
        if (selection != null && selection.length() > 0) {
            where = where == null ? selection : where + " AND (" + selection + ")";
            args = concat(whereArgs, selectionArgs);
        }
        return mDb.query(table, projection, where, args, null, null, sortOrder);
    }

    private static String[] concat(String[] first, String[] second) {
        if (first == null || second == null) {
            return first == null ? second : first;
        }
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // An empty row, such as a raw contact with no account, still gets its _id.
        long id = mDb.insert(table(uri), "_id", values);
        notifyContactsChanged();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update(table(uri), values, rowSelection(uri, selection),
                rowArgs(uri, selectionArgs));
        notifyContactsChanged();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting a contact here removes only its contacts row. On the device, deleting a contact
        // also deletes its raw contacts.
        int count = mDb.delete(table(uri), rowSelection(uri, selection), rowArgs(uri, selectionArgs));
        notifyContactsChanged();
        return count;
    }

    /**
     * The table that writes to this URI go to.
     */
    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            // Inserting at the contacts URI writes a contacts row directly in this stub. The
            // device's provider refuses such an insert, because it makes contacts only by
            // aggregating raw contacts.
            case CONTACTS:
            case CONTACT:
                return "contacts";
            case RAW_CONTACTS:
            case RAW_CONTACT:
                return "raw_contacts";
            case DATA:
            case DATA_ROW:
                return "data";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * A URI naming one row adds "_id = ?" to the caller's selection.
     */
    private static String rowSelection(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match != CONTACT && match != RAW_CONTACT && match != DATA_ROW) {
            return selection;
        }
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] rowArgs(Uri uri, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match != CONTACT && match != RAW_CONTACT && match != DATA_ROW) {
            return selectionArgs;
        }
        return concat(new String[] { uri.getLastPathSegment() }, selectionArgs);
    }

    private void notifyContactsChanged() {
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
    }

    /**
     * Serves a display photo, the photo data row of that id, through a file in the cache.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != DISPLAY_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        byte[] photo = null;
        Cursor cursor = mDb.query("data", new String[] { Photo.PHOTO }, "_id = ? AND mimetype = ?",
                new String[] { uri.getLastPathSegment(), Photo.CONTENT_ITEM_TYPE }, null, null, null);
        if (cursor.moveToFirst()) {
            photo = cursor.getBlob(0);
        }
        cursor.close();
        if (photo == null) {
            throw new FileNotFoundException("No display photo " + uri);
        }
        File file = new File(getContext().getCacheDir(), "display_photo_" + uri.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI. The device's contacts provider reports a MIME type,
        // such as Contacts.CONTENT_TYPE for the contacts URI.
        return null;
    }
}
