/*
 * Handles taps and edit-button presses from the favorites widget on an IntentService worker
 * thread, dispatching on the ACTION_MODE extra to the add, view, delete, toggle-edit or relabel
 * handler. Add, view and delete launch activities, forwarding the widget id, slot position and row
 * count. The static SeniorSettingManager.EditmodeCheck flag acts as a short lock:
 * processActionEdit sets it and mHandler clears it 500 ms later. Add, view and delete requests
 * that arrive during that window only reschedule the clear and are otherwise dropped. The
 * per-widget edit flag decides whether a tap opens a contact and which label the edit button
 * shows.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.sec.android.app.CscFeature;

public class SeniorEventProcessService extends IntentService {

    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * service, which is the main thread and not the worker. Its only job is to clear
     * EditmodeCheck.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if(SeniorSettingManager.EditmodeCheck){
                SeniorSettingManager.EditmodeCheck=false;	
            }
        }
    };

	public SeniorEventProcessService() {
		// The name passed to the superclass is used for the worker thread.
		super("SeniorContactSelectorService");
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // The comparison is case-insensitive and is called on the constant, so a missing extra
        // (null) matches nothing and the intent is ignored, as are NONE and unknown values.
        String action = intent.getStringExtra( "ACTION_MODE" );
   
        if( "NONE".equalsIgnoreCase( action ) ){       
        } 
        else if( "ITEM_ADD".equalsIgnoreCase( action ) ){
            processActionAdd( intent );
        }
        else if( "ITEM_VIEW".equalsIgnoreCase( action ) ){
            processActionItemView( intent );
        }
        else if( "EDIT".equalsIgnoreCase( action ) ) {
        	processActionEdit( intent );
        }
        else if( "DELETE".equalsIgnoreCase( action ) ) {
        	processActionDelete( intent );
        }
        else if( "EDITCHECK".equalsIgnoreCase( action ) ) {
        	processEditCheck( intent );
        }
    }

	/**
	 * Posts to the main looper, so the toast is shown from the main thread rather than from the
	 * worker thread that runs onHandleIntent.
	 */
	private Handler handler = new Handler();
    private void processActionEdit( Intent intent ) {
    	final int appWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, -1 );
    	int widgetRow = intent.getIntExtra("widget_row_count", 0);
    	// A second edit press inside the 500 ms window is ignored, so one burst of presses toggles
    	// the flag once.
    	if(!SeniorSettingManager.EditmodeCheck) {
    		SeniorSettingManager.EditmodeCheck=true;
	    	// Reads the current per-widget edit flag (default false) and stores its inverse; for
	    	// example, false becomes true, which enters edit mode.
	    	boolean bEditCheck = SeniorSettingManager.getEditFlag(getBaseContext(),appWidgetId, false );
	    	boolean bRealEdit =  !bEditCheck;
	    	SeniorSettingManager.setEditFlag(getBaseContext(),appWidgetId, bRealEdit);
			 Context context = getBaseContext();
			 SeniorFavoriteDBControl mDbControll = new SeniorFavoriteDBControl(context);
			 Cursor favDbCursor = null;
			 // The selection is unquoted here, for example widget_id = 7, and matches every slot
			 // of the widget.
			 favDbCursor = mDbControll.idQuery("widget_id = " +  appWidgetId);

				// The help toast appears only when entering edit mode on a widget with no stored
				// contacts.
				if (favDbCursor.getCount() == 0 && bEditCheck == false) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getBaseContext(), R.string.help_edit,
									Toast.LENGTH_LONG).show();
						}
					});
				}

			 favDbCursor.close();
			 mDbControll.close();
	    	// Redraws the widget with the new flag before the lock release is scheduled.
	    	SeniorFavoriteWidgetProviderBase.manuallyUpdateRemoteView(context, intent, appWidgetId, widgetRow); 
	    	// Releases EditmodeCheck after 500 ms on the main thread.
	    	if ( mHandler != null )
                mHandler.sendEmptyMessageDelayed( 0, 500 );
    	}
    }
    
	/**
	 * Relabels the edit button: edit_done while the widget's edit flag is set and edit_delete
	 * otherwise, on the small or large layout chosen by is_large. partiallyUpdateAppWidget changes
	 * only that text and leaves the rest of the current widget views as they are.
	 */
	private void processEditCheck(Intent intent) {
		int appWidgetId = intent.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				-1);
		Context context = getBaseContext();
		boolean is_large = intent.getBooleanExtra("is_large", false);
		RemoteViews rv_large = new RemoteViews(context.getPackageName(),
				R.layout.grid_widget_main_large);
		RemoteViews rv_small = new RemoteViews(context.getPackageName(),
				R.layout.grid_widget_main_small);

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getBaseContext());

		if (is_large == false && rv_small != null) {
			if (SeniorSettingManager.getEditFlag(getBaseContext(), appWidgetId,
					false)) {

				rv_small.setTextViewText(
						R.id.edit_text,
						context.getResources()
								.getString(R.string.edit_done));		
			} else {

				rv_small.setTextViewText(
						R.id.edit_text,
						context.getResources().getString(
								R.string.edit_delete));
			}

			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv_small);
		}

		if (is_large == true && rv_large != null) {

			if (SeniorSettingManager.getEditFlag(getBaseContext(), appWidgetId,
					false)) {

				rv_large.setTextViewText(
						R.id.edit_text,
						context.getResources()
								.getString(R.string.edit_done));	
				
			} else {

				rv_large.setTextViewText(
						R.id.edit_text,
						context.getResources().getString(
								R.string.edit_delete));
			}

			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv_large);
		}
	}
    
    private void processActionDelete( Intent intent ) {

    	// During the lock window the request is dropped and the release is rescheduled 500 ms out.
    	if(SeniorSettingManager.EditmodeCheck){
    		if ( mHandler != null )
                mHandler.sendEmptyMessageDelayed( 0, 500 );
    	}
        else {
        	int appWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, -1 );
        	int position = intent.getIntExtra( "position", -1 );
        	long contactId = intent.getLongExtra( "contact_id", -1 );
            // All three extras must be present. contact_id gates the request but is not forwarded
            // to RemoveDialogActivity.
            if ( contactId != -1 && appWidgetId != -1 && position != -1) {
            	SeniorSettingManager.EditmodeCheck=false;
                Intent deleteIntent = new Intent( getBaseContext( ), RemoveDialogActivity.class );

                deleteIntent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                deleteIntent.putExtra( "appWidgetId", appWidgetId );
                deleteIntent.putExtra( "widget_row_count", intent.getIntExtra( "widget_row_count", 0 ) );
                deleteIntent.putExtra( "position", position );
                // Started through the application context, which needs NEW_TASK because it is not
                // an activity.
                getApplication().startActivity( deleteIntent );
            }
        }
    }
	
    private void processActionAdd( Intent intent ) {
        
        if(SeniorSettingManager.EditmodeCheck){
        	if ( mHandler != null )
                mHandler.sendEmptyMessageDelayed( 0, 500 );
        } 
    	else {
        	// Missing extras pass through as -1 to SeniorContactSelector.
        	int appWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, -1 );
        	int position = intent.getIntExtra( "position", -1 );

            Intent addIntent = new Intent( getBaseContext( ), SeniorContactSelector.class );
            addIntent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            addIntent.putExtra( "appWidgetId", appWidgetId );
            addIntent.putExtra( "widget_row_count", intent.getIntExtra( "widget_row_count", 0 ) );
            addIntent.putExtra("is_large", intent.getBooleanExtra("is_large", false));
            addIntent.putExtra( "position", position );
            getApplication().startActivity(addIntent);           
        }
    }
    
	private void processActionItemView(Intent intent) {

		// Taps during the lock window do nothing except push the release back.
		if (SeniorSettingManager.EditmodeCheck) {
			if ( mHandler != null )
                mHandler.sendEmptyMessageDelayed( 0, 500 );
		} else {
			int appWidgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					-1);
			long contactId = intent.getLongExtra("contact_id", -1);
			if (contactId != -1) {
				boolean bRealEdit = SeniorSettingManager.getEditFlag(
						getBaseContext(), appWidgetId, false);
				// In edit mode a tap on a contact does not open it. Outside edit mode
				// QUICK_CONTACT is started, using the same action choice as the selector
				// activities.
				if (bRealEdit == false) {
					SeniorSettingManager.EditmodeCheck = false;
					Uri contactUri = ContentUris
							.withAppendedId(
									ContactsContract.Contacts.CONTENT_URI,
									contactId);
					Intent quickContackedIntent = null;
					if (CscFeature.getInstance().getString("CscFeature_Contact_ReplacePackageAs")
							.equals("com.android.jcontacts")) {
						quickContackedIntent = new Intent("com.android.jcontacts.action.QUICK_CONTACT");
					} else {
						quickContackedIntent = new Intent("com.android.contacts.action.QUICK_CONTACT");
					}
					quickContackedIntent.setData(contactUri);
					quickContackedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					startActivity(quickContackedIntent);	
				}
			}
		}
	}

}
