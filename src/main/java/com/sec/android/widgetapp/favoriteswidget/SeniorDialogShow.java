/*
 * Opens the quick-contact view for a contact already stored in a widget slot. onCreate looks up
 * the slot row by widget id and position, then uses its contact_id and data_id to fetch that phone
 * data row through queryPhoneNumbers. It picks a number, super-primary first and otherwise the
 * first row, and decodes the stored photo blob into imageTemp. It then starts a QUICK_CONTACT
 * intent for the contact URI. mStrNumber, isPhoneNumber, isPhotoAvaiable and imageTemp are filled
 * as side effects of onCreate, and IneractionCheck is saved and restored through the
 * InteractionCheck bundle key, as in the add flow.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.sec.android.app.CscFeature;

public class SeniorDialogShow extends Activity{
    public static final String[] DATA_PROJECTION = new String[] {
        	ContactsContract.Data._ID,
	        ContactsContract.RawContacts.CONTACT_ID,
	        ContactsContract.Data.MIMETYPE,
	        ContactsContract.Data.IS_SUPER_PRIMARY
	        };
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
        Contacts._ID,
        Contacts.DISPLAY_NAME_ALTERNATIVE,
        Contacts.STARRED,
        Contacts.CONTACT_PRESENCE,
        Contacts.PHOTO_ID,
        Contacts.LOOKUP_KEY,
        Contacts.HAS_PHONE_NUMBER,
        "has_email",
        Contacts.IN_VISIBLE_GROUP,
        Data.DISPLAY_NAME,
        Contacts.PHOTO_FILE_ID,
    };
    
    static final String[] RAW_CONTACTS_PROJECTION = new String[] {
        RawContacts._ID,
        RawContacts.CONTACT_ID,
        RawContacts.ACCOUNT_TYPE
    };
    
    /**
     * Created in onCreate; its listener finishes this activity.
     */
    private SeniorCallDialog mCallDialog;
    private SeniorCallDialog.Listener mListener;
 
    StringBuilder mStringBuilder = new StringBuilder();

    private int mAppWidgetId;
	private int mPosition;

    private SeniorFavoriteDBControl mDbControll;
    
    public boolean IneractionCheck= true;
    /**
     * Column index of Phone.NUMBER in the phone cursor, set whenever a number is read.
     */
    int phoneNumberIndex;
    
    Uri mContactUri = Contacts.CONTENT_URI;
    String mSortOrder = Contacts.DISPLAY_NAME_ALTERNATIVE + " COLLATE LOCALIZED ASC";
    /**
     * Chosen phone number. It stays null when the slot's data row is not a phone entry, because
     * queryPhoneNumbers then returns null.
     */
    String mStrNumber = null;

    boolean isPhoneNumber = false;
    boolean isPhotoAvaiable = false;
    
    Bitmap imageTemp = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        // Restores the flag written by onSaveInstanceState under the same key.
        if(savedInstanceState != null){
        	IneractionCheck = savedInstanceState.getBoolean("InteractionCheck");
        }
    	
    	mListener = new StrequentContactListFragmentListener();
        super.onCreate(savedInstanceState);

        mCallDialog = new SeniorCallDialog(this);
		mCallDialog.setListener(mListener);
        
        mDbControll = new SeniorFavoriteDBControl(SeniorDialogShow.this);
        mAppWidgetId= getIntent().getIntExtra("appWidgetId", 0);
        // Defaults are widget id 0 and position -1 when the extras are absent.
        mPosition= getIntent().getIntExtra("position", -1);

        // Matches one slot; for example, widget 5 position 0 gives widget_id = '5' AND position =
        // '0'.
        mStringBuilder.setLength(0);
        mStringBuilder.append("widget_id");
		mStringBuilder.append(" = '");
		mStringBuilder.append(mAppWidgetId);
		mStringBuilder.append("' AND ");
		mStringBuilder.append("position");
		mStringBuilder.append(" = '");
		mStringBuilder.append(mPosition);
		mStringBuilder.append("'");
        
        String selectionLocalDb = mStringBuilder.toString();

                if (mDbControll != null) {
                    Cursor favDbCursor = mDbControll.idQuery(selectionLocalDb);
                    if (favDbCursor != null) {
                    	// An empty slot ends onCreate here, so no quick-contact screen is started.
                    	if (favDbCursor.getCount() == 0) {
                    		favDbCursor.close();
                    		mDbControll.close();
                    		return;
					}	
                    	
						// The theme is applied only on the filled-slot path, before the
						// quick-contact screen is launched.
						setTheme(R.style.Theme_QuickContact);
					
						// The count was checked above, so a first row exists. If several rows
						// match the same slot, only the first is used.
						favDbCursor.moveToFirst();
					
						int contactId_index = favDbCursor.getColumnIndex("contact_id");
                        long contactId = favDbCursor.getLong(contactId_index);

                        int data_id_index = favDbCursor.getColumnIndex("data_id");
						long data_id = favDbCursor.getLong(data_id_index);
                        
                        // Asks for the phone data row whose _id equals the stored data_id under
                        // this contact. The result is either null or already positioned on its
                        // first row.
                        Cursor phoneCursor = queryPhoneNumbers(contactId, data_id);
                     
                        if (phoneCursor != null) {
        					// A do-while is needed because the cursor already sits on row one;
        					// testing moveToNext first would skip that row.
        					do {
        						int is_super_primary = phoneCursor.getInt(phoneCursor
        								.getColumnIndex(DATA_PROJECTION[3]));
        						// IS_SUPER_PRIMARY is 1 for the number marked as the default, and
        						// DATA_PROJECTION[3] names that column.
        						if (is_super_primary == 1) {
        							phoneNumberIndex = phoneCursor
        									.getColumnIndex(Phone.NUMBER);
        							mStrNumber = phoneCursor
        									.getString(phoneNumberIndex);
        						}

        					} while (phoneCursor.moveToNext());

        					// no super-primary number: fall back to the first row
        					if (mStrNumber == null) {
        						phoneCursor.moveToFirst();
        						phoneNumberIndex = phoneCursor
        								.getColumnIndex(Phone.NUMBER);
        						mStrNumber = phoneCursor.getString(phoneNumberIndex);
        					}
        					// The phone cursor is closed here, and isPhoneNumber becomes true only
        					// when a phone row was found.
        					phoneCursor.close();
        					isPhoneNumber = true;
        				}
                        
                        int photoIndex = favDbCursor.getColumnIndex("photo");
                        
                        // A NULL photo column leaves imageTemp at its initial null.
                        isPhotoAvaiable = !favDbCursor.isNull(photoIndex);
                        
                        if (isPhotoAvaiable) {
                            byte[] image = favDbCursor.getBlob(photoIndex);

                            if (image != null) {
                            	 // decodeByteArray returns null for bytes it cannot decode, so
                            	 // imageTemp can still be null after this.
                            	 imageTemp = byteArrayToBitmap(image);
								}
                        }
                                                                        
				Intent contactIntent = null;

				// Built from contact_id; for example, id 42 gives Contacts.CONTENT_URI with 42
				// appended. The chosen number and photo are not added to the intent.
				Uri contactUri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, contactId);
				// Same action choice as the add flow: com.android.jcontacts selects that package's
				// QUICK_CONTACT action, and anything else selects the standard contacts action.
				if (CscFeature.getInstance().getString(
						"CscFeature_Contact_ReplacePackageAs").equals(
						"com.android.jcontacts")) {
					contactIntent = new Intent(
							"com.android.jcontacts.action.QUICK_CONTACT");
				} else {
					contactIntent = new Intent(
							"com.android.contacts.action.QUICK_CONTACT");
				}
				contactIntent.setData(contactUri);
				contactIntent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(contactIntent);
           }
         // Closes the slot cursor on the filled-slot path before the database is closed.
         if (favDbCursor != null) {
             favDbCursor.close();
         }
}       

        if (mDbControll != null){
        	mDbControll.close();
        }
    }
    
    /**
     * Decodes the whole array as one image. The caller checks the array for null first, since
     * byteArray.length would otherwise throw.
     */
    public Bitmap byteArrayToBitmap( byte[] byteArray ){
        Bitmap bitmap = BitmapFactory.decodeByteArray( byteArray, 0, byteArray.length ) ;
        return bitmap;
    }
    
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("InteractionCheck", IneractionCheck );
		super.onSaveInstanceState(outState);
	}

	/**
	 * Queries the data rows of one contact under Contacts.CONTENT_URI/contactId/data, keeping only
	 * phone MIME type rows whose _id equals Dataid. Because _id is unique, at most one row comes
	 * back. A non-null result is left on its first row and must be closed by the caller. An empty
	 * result is closed here and null is returned, so the caller needs only a null check.
	 */
	public Cursor queryPhoneNumbers(long contactId, long Dataid) {
		Uri baseUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
				contactId);
		Uri dataUri = Uri.withAppendedPath(baseUri, Contacts.Data.CONTENT_DIRECTORY);

		Cursor c = getContentResolver().query(
				dataUri,
				new String[] { ContactsContract.Data._ID, Phone.NUMBER,
						ContactsContract.Data.IS_SUPER_PRIMARY,
						"account_type",Phone.TYPE,Phone.LABEL },
				ContactsContract.Data.MIMETYPE + "=?" + " AND "
						+ ContactsContract.Data._ID + " = " + Dataid,
					new String[] { Phone.CONTENT_ITEM_TYPE }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				return c;
			}
			c.close();
		}
		return null;
	}
    
    /**
     * Lets the dialog end this activity via finishActivity.
     */
    private final class StrequentContactListFragmentListener implements SeniorCallDialog.Listener{
    	@Override
		public void finishActivity(){
			finish();
		}
    }
}
