/*
 * Opens when a widget slot is tapped to add a contact. It reads the widget id, slot position and
 * row count from the launching intent and looks the slot up in the local favorites table. An empty
 * slot starts SeniorShowOrCreateDialogActivity, and a filled one fires a QUICK_CONTACT intent on its
 * contact.
 * IneractionCheck is kept across recreation through the saved-instance bundle, so the empty-slot
 * screen is launched once per activity instance and not again after a configuration change. The
 * database is opened and closed within onCreate.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.Toast;

import com.sec.android.app.CscFeature;

public class SeniorContactSelector extends Activity{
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
     * Built in onCreate with mListener, whose finishActivity callback ends this activity.
     */
    private SeniorShoworCreateDialog mCallDialog;
    private SeniorShoworCreateDialog.Listener mListener;
 
    StringBuilder mStringBuilder = new StringBuilder();

    private int mAppWidgetId;
	private int mPosition;
	private int mWidgetRowCount;
    private SeniorFavoriteDBControl mDbControll;
    
    /**
     * Stays true until the empty-slot screen has been started. It is restored from the key
     * InteractionCheck, which must match the key written in onSaveInstanceState.
     */
    public boolean IneractionCheck= true;
    
    Uri mContactUri = Contacts.CONTENT_URI;
    String mSortOrder = Contacts.DISPLAY_NAME_ALTERNATIVE + " COLLATE LOCALIZED ASC";
    String mStrNumber = null;

    boolean isPhoneNumber = false;
    boolean isPhotoAvaiable = false;
    
    Bitmap imageTemp = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        // On recreation the stored flag wins, so a slot whose screen was already launched does not
        // launch it a second time.
        if(savedInstanceState != null){
        	IneractionCheck = savedInstanceState.getBoolean("InteractionCheck");
        }
    	
    	mListener = new StrequentContactListFragmentListener();
        super.onCreate(savedInstanceState);

        mCallDialog = new SeniorShoworCreateDialog(this);
		mCallDialog.setListener(mListener);
                
        mDbControll = new SeniorFavoriteDBControl(SeniorContactSelector.this);
        // Missing extras fall back to widget id 0, position -1 and row count 0, and these defaults
        // still go into the query and the forwarded extras.
        mAppWidgetId= getIntent().getIntExtra("appWidgetId", 0);
        mPosition= getIntent().getIntExtra("position", -1);
        mWidgetRowCount= getIntent().getIntExtra("widget_row_count", 0);
        mCallDialog.setWidgetInfo(mAppWidgetId, mPosition, mWidgetRowCount);

        // The builder is a field, so it is reset first. For widget 12 and position 3 the result is
        // widget_id = '12' AND position = '3', with both values quoted as strings.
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

			 Cursor favDbCursor = null;
		  // idQuery returns the favorites rows matching the selection. A null cursor skips both
		  // branches, and only the database is closed.
		  if (mDbControll != null) {
		        favDbCursor = mDbControll.idQuery(selectionLocalDb);
			   if(favDbCursor != null) {
					   int count = favDbCursor.getCount() ;
					   if(count == 0) {
						   // empty slot: offer to pick or create a contact, only once per instance
						   if(IneractionCheck == true ) {
							   // Cleared before starting the activity, so a repeat run in this
							   // instance, or a restore from saved state, does not open the screen
							   // again.
							   IneractionCheck = false;
							   Intent addIntent = new Intent(getBaseContext(), SeniorShowOrCreateDialogActivity.class);
					           // NEW_TASK with CLEAR_TASK starts the screen as the only activity
					           // of a fresh task. The widget id, row count and position are
					           // forwarded so it can fill this same slot.
					           addIntent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
					           addIntent.putExtra("appWidgetId", mAppWidgetId);
					           addIntent.putExtra("widget_row_count", mWidgetRowCount);
					           addIntent.putExtra("position", mPosition);
					          try {
					              startActivity(addIntent);
					          } catch(Exception e) {
					            e.printStackTrace();
					            Toast.makeText(getBaseContext(), R.string.quickcontact_missing_app, Toast.LENGTH_LONG).show();	 
					           }
						  }
					} else {
						Intent intentQuick;
						// The QUICK_CONTACT action name depends on the
						// CscFeature_Contact_ReplacePackageAs string: com.android.jcontacts
						// selects that package's action, and any other value selects the standard
						// contacts action.
						if (CscFeature.getInstance().getString(
								"CscFeature_Contact_ReplacePackageAs").equals(
								"com.android.jcontacts")) {
							intentQuick = new Intent(
									"com.android.jcontacts.action.QUICK_CONTACT");
						} else {
							intentQuick = new Intent(
									"com.android.contacts.action.QUICK_CONTACT");
						}
						// The slot's first row names the contact to show.
						favDbCursor.moveToFirst();
						intentQuick.setData(ContentUris.withAppendedId(Contacts.CONTENT_URI,
								favDbCursor.getLong(favDbCursor.getColumnIndex("contact_id"))));
						intentQuick.setFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						 try {
								startActivity(intentQuick);
							} catch (Exception e) {
								e.printStackTrace();
							}	
					}
		           }
		         // Closed here for both the empty and the filled case, before the database itself
		         // is closed below.
		         if (favDbCursor != null) {
		             favDbCursor.close();
		         }
			}

        if (mDbControll != null){
        	mDbControll.close();
        }
    }
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("InteractionCheck", IneractionCheck );
		super.onSaveInstanceState(outState);
	}
    
    /**
     * Gives the dialog a way to finish this activity through finishActivity.
     */
    private final class StrequentContactListFragmentListener implements SeniorShoworCreateDialog.Listener{
    	@Override
		public void finishActivity(){
			finish();
		}
    }

}
