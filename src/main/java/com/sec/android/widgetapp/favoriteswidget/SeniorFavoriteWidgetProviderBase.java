/*
 * Keeps a local database of favourite-contact entries in step with the contacts provider and
 * drives small and large grid home-screen widgets that display them, with subclasses picked out by
 * instanceof checks and a row count passed to the constructor. Broadcasts that carry a widget id
 * are forwarded to SeniorEventProcessService, while onUpdate attaches each widget's grid to a
 * remote adapter service, an edit-button broadcast and a click template for the grid items. One
 * static ContentObserver on the contacts URI starts UpdateFavoriteDBTask, which rewrites names,
 * phone type labels and photos in the local store and then tells both grid sizes to reload. Static
 * flags shared by every provider instance in the process hold pending locale or configuration
 * changes until the next home-resume broadcast, and mIsDBTaskRunning keeps label rewrites from
 * running while the background refresh is active.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.DisplayPhoto;
import android.provider.ContactsContract.RawContacts;
import android.util.secutil.Log;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * State that must outlive one callback sits in static fields, because the framework may hand each
 * broadcast to a different provider instance; per-instance fields are set again at the start of
 * each callback that uses them.
 */
public class SeniorFavoriteWidgetProviderBase extends AppWidgetProvider {

    /**
     * Replaced on every onEnabled, onReceive and onUpdate, and read later by the observer, the
     * task finishers and the delayed runnables, so they all use the most recent context.
     */
    Context mContext;
    /**
     * Loaded from the enable_ICS_service boolean resource at the start of every onReceive; it
     * decides whether SeniorFavoriteWidgetProvider or SeniorFavoriteWidgetProviderSmall counts as
     * the small widget class. It is static so manuallyUpdateRemoteView can read it, and it stays
     * false until onReceive has run once in this process.
     */
    private static boolean isJasper;
    public static boolean invalidationFlag = false;
    /**
     * One observer per process, shared by every subclass; the null checks in onReceive and
     * onUpdate use it both as a "registered" marker and as the trigger for the first background
     * refresh.
     */
    private static ContentObserver observer = null;
    /**
     * Set while a delayed small or large grid refresh is queued, so repeated home-resume
     * broadcasts do not queue a second one before the first has run.
     */
    private static boolean mSmallUpdateflag = false;
    private static boolean mLargeUpdateflag = false;
    /**
     * Set by locale or configuration change broadcasts and cleared by the delayed runnable once
     * the matching grid has been told to reload.
     */
    private static boolean mSmallLocaleChangeflag = false;
    private static boolean mLargeLocaleChangeflag = false;
    private static boolean mSmallConfigurationChangeflag = false;
    private static boolean mLargeConfigurationChangeflag = false;
    /**
     * True from the start of doInBackground until onPostExecute runs on the main thread; onReceive
     * skips updateTypeLabelResource during that time so both never write the type column at once.
     */
    private static boolean mIsDBTaskRunning = false;
    /**
     * Created lazily from the current context in updateTypeLabelResource and onDeleted, and closed
     * and cleared at the end of each; the background task opens its own instance.
     */
    private SeniorFavoriteDBControl mDbControll;
    /**
     * Supplied by the subclass and sent to SeniorEventProcessService as widget_row_count with
     * every forwarded click.
     */
    private int mWidgetRowCount= 0;
    private final String TAG = getClass().getSimpleName();

    /**
     * Used only to map a stored raw contact id to its current aggregate contact id; just the
     * CONTACT_ID column is read.
     */
    static final String[] RAW_CONTACTS_PROJECTION = new String[] {
            ContactsContract.RawContacts._ID,
            ContactsContract.RawContacts.CONTACT_ID,
            ContactsContract.RawContacts.ACCOUNT_TYPE
    };
    
    /**
     * doInBackground reads this projection by position (1 for the alternative display name, 4 for
     * the photo id, 9 for the primary display name), so reordering entries changes what is stored;
     * PHOTO_FILE_ID is looked up by name.
     */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE,
        ContactsContract.Contacts.STARRED,
        ContactsContract.Contacts.CONTACT_PRESENCE,
        ContactsContract.Contacts.PHOTO_ID,
        ContactsContract.Contacts.LOOKUP_KEY,
        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
        "has_email",
        ContactsContract.Contacts.IN_VISIBLE_GROUP,
        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
        ContactsContract.Contacts.PHOTO_FILE_ID,
    };

    public SeniorFavoriteWidgetProviderBase(int rowcount) {
        mWidgetRowCount = rowcount;
    }

    /**
     * Called when the first widget of this provider class is added; unless onReceive has already
     * registered one, it assigns a new observer to the static field and registers it for the
     * contacts URI and all its descendants.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        mContext = context;
        // Watch contact changes
       if (observer == null) {
           observer = new SeniorFavoriteContentObserver(new Handler());
           context.getContentResolver().registerContentObserver(Contacts.CONTENT_URI, true, observer);
           Log.secD(TAG,"registerContentObserver() = " + observer);
       }
    }
    
    /**
     * Rewrites the stored type label of every local entry in the current locale. For each row from
     * queryforLabel it reads contact_id, data_id and position, checks that the contact still
     * exists, reads the phone row for that data id, picks its label and writes it to the local
     * rows matching contact_id and position. Phone.getTypeLabel returns localized text for the
     * standard types, which is why onReceive calls this after locale and configuration changes.
     * The DB handle is closed at the end.
     */
    private void updateTypeLabelResource() {
        String [] ID_PROJECTION = new String[] {
                Contacts._ID, // 0
        };
        
        String mSelectionLocalDb = null;
        // With no context yet, mDbControll stays null and the method does nothing.
        if (mDbControll == null && mContext != null)
            mDbControll = new SeniorFavoriteDBControl(mContext);
        if (mDbControll != null && mDbControll.isOpen()) {
            Cursor localcursor = mDbControll.queryforLabel();
            
            String type = null;
            // An empty or null label cursor skips the loop, so nothing is written.
            if (localcursor != null && localcursor.moveToFirst()) {
                do {
                    long pos = -1;
                    type = null;
                    long contact_id = localcursor.getLong(localcursor.getColumnIndex("contact_id"));
                    long data_id = localcursor.getLong(localcursor.getColumnIndex("data_id"));
                    pos = localcursor.getLong(localcursor.getColumnIndex("position"));
                    Cursor cursor = null;
                    ContentResolver cr = mContext.getContentResolver();
                    String selection = Contacts._ID + " = ?";

                    // This query only confirms that the contact id is still in the provider; the
                    // update below runs once per returned row, so a removed contact's entry keeps
                    // its old type.
                    cursor = cr.query(Contacts.CONTENT_URI, ID_PROJECTION, selection,
                            new String[] { Long.valueOf(contact_id).toString()}, null);
                    // A non-null result always has at least one row, because queryPhoneNumbers
                    // returns null for an empty result.
                    Cursor phoneCursor = queryPhoneNumbers(contact_id, data_id);
                    if (phoneCursor != null) {
                        if (phoneCursor.moveToFirst()) {
                            do {
                                int primary_flag = phoneCursor.getInt(phoneCursor
                                        .getColumnIndex("is_super_primary"));
                                // The label of a super-primary number is preferred; if several
                                // rows are super-primary, the last one read wins.
                                if (primary_flag == 1) {
                                    int Phone_Number_Type = phoneCursor.getInt(phoneCursor
                                            .getColumnIndexOrThrow(Phone.TYPE));
                                    String Phone_Number_Label = phoneCursor.getString(phoneCursor
                                            .getColumnIndexOrThrow(Phone.LABEL));
                                    type = (String)Phone.getTypeLabel(
                                            mContext.getResources(), Phone_Number_Type, Phone_Number_Label);
                                }
                            } while (phoneCursor.moveToNext());
                        }
                        // With no super-primary row, the first phone row's label is used.
                        if (type == null) {
                            phoneCursor.moveToFirst();
                            int Phone_Number_Type = phoneCursor.getInt(phoneCursor
                                    .getColumnIndexOrThrow(Phone.TYPE));
                            String Phone_Number_Label = phoneCursor.getString(phoneCursor
                                    .getColumnIndexOrThrow(Phone.LABEL));
                            type = (String)Phone.getTypeLabel(
                                    mContext.getResources(), Phone_Number_Type, Phone_Number_Label);
                        }
                        phoneCursor.close();
                    }
                    if (cursor != null) {
                        boolean flag = cursor.moveToFirst();
                        while (flag) {
                            // For contact 42 at position 3 this builds "contact_id = '42' AND
                            // position = '3' ". When no phone row was found, type is still null
                            // and null is stored.
                            mSelectionLocalDb = new StringBuilder()
                            .append("contact_id").append(" = '").append(contact_id)
                            .append("' AND ").append("position").append(" = '").append(pos)
                            .append("' ").toString();

                            ContentValues values = new ContentValues();
                            values.put("type", type);

                            mDbControll.update(values, mSelectionLocalDb);
                            flag = cursor.moveToNext();
                        }
                        cursor.close();
                    }
                } while (localcursor.moveToNext());
            }
            if (localcursor != null)
                localcursor.close();

            if (mDbControll != null) {
                mDbControll.close();
                mDbControll = null;
            }
        }
        
    }

    /**
     * Reads the phone rows in the contact's Data directory whose _ID equals the given data id. It
     * returns the cursor already on its first row, or null when the query fails or finds nothing,
     * and the caller must close a non-null result.
     */
    public Cursor queryPhoneNumbers(long contactId, long Dataid) {
        Uri baseUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        Uri dataUri = Uri.withAppendedPath(baseUri, Contacts.Data.CONTENT_DIRECTORY);

        Cursor c = mContext.getContentResolver().query(dataUri, new String[] {
                Phone._ID, Phone.NUMBER, Phone.IS_SUPER_PRIMARY,
                RawContacts.ACCOUNT_TYPE, Phone.TYPE, Phone.LABEL
        },
                                                      Phone.MIMETYPE + "=?" + "AND " + Phone._ID + " = " + Dataid,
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
     * Runs for every broadcast this provider gets. It forwards widget clicks to the service,
     * bootstraps the observer, handles locale and configuration changes and home-resume refreshes,
     * and only then calls super, so onUpdate, onDeleted and the other framework callbacks see
     * isJasper and mContext already set for this broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        isJasper = mContext.getResources().getBoolean(R.bool.enable_ICS_service);
        // Missing extras fall back to -1 for the widget id, position and contact id and to false
        // for is_large.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        int position = intent.getIntExtra("position", -1);
        String action_mode = intent.getStringExtra("ACTION_MODE");
        long contactId = intent.getLongExtra("contact_id", -1);
        boolean is_large = intent.getBooleanExtra("is_large", false);
        
        // Only intents with a widget id are forwarded: the edit button broadcast and grid item
        // clicks built from the template in onUpdate. The row count sent is this instance's
        // mWidgetRowCount, not any widget_row_count carried by the incoming intent.
        if (appWidgetId != -1) {
            Intent iService = new Intent(context, SeniorEventProcessService.class);
            iService.putExtra("position", position);
            iService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            iService.putExtra("widget_row_count", mWidgetRowCount);
            iService.putExtra("ACTION_MODE", action_mode);
            iService.putExtra("contact_id", contactId);
            iService.putExtra("is_large", is_large);
            context.startService(iService);
        }
        // The first broadcast in a process with no observer registers one and refreshes the local
        // store, the same bootstrap onUpdate performs.
        if (observer == null) {  
            observer = new SeniorFavoriteContentObserver(new Handler());
            context.getContentResolver().registerContentObserver(Contacts.CONTENT_URI,  
                    true, observer);
            Log.secD(TAG,"registerContentObserver() = " + observer);
            // Refresh the local db in the background
            UpdateFavoriteDBData data = new UpdateFavoriteDBData();
            data.context = mContext;
            // The field may still be null here; the task opens its own DB handle and does not need
            // this one.
            data.dbControll = mDbControll;
            // Runs on the task's background thread at the end of doInBackground. It asks both the
            // small grid (class chosen by isJasper) and the large grid to reload their data.
            data.finisher = new Runnable() {
                @Override
                public void run() {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
                    ComponentName componentName;
                    if (isJasper) {
                        componentName = new ComponentName(mContext,
                                SeniorFavoriteWidgetProvider.class);
                    } else {
                        componentName = new ComponentName(mContext,
                                SeniorFavoriteWidgetProviderSmall.class);
                    }
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
                            R.id.gridview_small);
                    componentName = new ComponentName(mContext,
                            SeniorFavoriteWidgetProviderLarge.class);
                    appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
                            R.id.gridview_large);
                }
            };
            new UpdateFavoriteDBTask().execute(data);
        }
        
     // This below lines of code update type label resource for description updation during language change.
        if ((intent != null) && (intent.getAction() != null) && intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED) && (!mIsDBTaskRunning)) {
            updateTypeLabelResource();
            // SeniorFavoriteWidgetProvider is treated as a small widget here, matching the
            // isJasper choice of small class elsewhere.
            if ((this instanceof SeniorFavoriteWidgetProviderSmall) ||
                    (this instanceof SeniorFavoriteWidgetProvider)) {
                mSmallLocaleChangeflag = true;
            } else if (this instanceof SeniorFavoriteWidgetProviderLarge) {
                mLargeLocaleChangeflag = true;
            }
        }
        // Same handling as the locale change, recorded in the configuration flags so either kind
        // of change leads to a refresh.
        if ((intent != null) && (intent.getAction() != null) && intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED) && (!mIsDBTaskRunning)) {
            updateTypeLabelResource();
            if ((this instanceof SeniorFavoriteWidgetProviderSmall) ||
                    (this instanceof SeniorFavoriteWidgetProvider)) {
                mSmallConfigurationChangeflag = true;
            } else if (this instanceof SeniorFavoriteWidgetProviderLarge) {
                mLargeConfigurationChangeflag = true;
            } 
        }
        // After a locale or configuration change, refresh the widget on the next home resume.
        if ((this instanceof SeniorFavoriteWidgetProviderSmall || this instanceof SeniorFavoriteWidgetProvider)
                && (mSmallLocaleChangeflag || mSmallConfigurationChangeflag) && (intent != null) && (intent.getAction() != null)
                && intent.getAction().equals("com.sec.android.intent.action.HOME_RESUME") && (!mSmallUpdateflag)) {
            // Set before posting so further home-resume broadcasts within the delay do not queue
            // another refresh; the runnable clears it together with both change flags.
            mSmallUpdateflag = true;
            // The Handler is bound to the looper of the thread running onReceive, and the reload
            // happens 700 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppWidgetManager appWidgetManager = AppWidgetManager
                            .getInstance(mContext);
                    ComponentName componentName;
                    if (isJasper) {
                        componentName = new ComponentName(mContext,
                                SeniorFavoriteWidgetProvider.class);
                    } else {
                        componentName = new ComponentName(mContext,
                                SeniorFavoriteWidgetProviderSmall.class);
                    }
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
                            R.id.gridview_small);
                    // Both change flags are cleared after the reload, so the next home resume does
                    // nothing until another change arrives.
                    if (mSmallLocaleChangeflag)
                        mSmallLocaleChangeflag = false;
                    if (mSmallConfigurationChangeflag)
                        mSmallConfigurationChangeflag = false;
                    mSmallUpdateflag = false;
                }
            }, 700);
        } else if ((this instanceof SeniorFavoriteWidgetProviderLarge)
                && (mLargeLocaleChangeflag || mLargeConfigurationChangeflag)
                && (intent != null) && (intent.getAction() != null)
                && intent.getAction().equals(
                        "com.sec.android.intent.action.HOME_RESUME")
                && (!mLargeUpdateflag)) {
            // Same delayed refresh as above, for the large grid and its own flags.
            mLargeUpdateflag = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppWidgetManager appWidgetManager = AppWidgetManager
                            .getInstance(mContext);
                    ComponentName componentName;
                    componentName = new ComponentName(mContext,
                            SeniorFavoriteWidgetProviderLarge.class);
                    int[] appWidgetIds = appWidgetManager
                            .getAppWidgetIds(componentName);
                    appWidgetManager.notifyAppWidgetViewDataChanged(
                            appWidgetIds, R.id.gridview_large);
                    if (mLargeLocaleChangeflag)
                        mLargeLocaleChangeflag = false;
                    if (mLargeConfigurationChangeflag)
                        mLargeConfigurationChangeflag = false;
                    mLargeUpdateflag = false;
                }
            }, 700);
         }
        
        // AppWidgetProvider dispatches by action from here to onUpdate, onDeleted, onEnabled or
        // onDisabled.
        super.onReceive(context, intent);
    }

    /**
     * Builds the RemoteViews for each widget id. The grid gets a remote adapter service, the edit
     * button gets a broadcast back to this provider, and grid items get a click template; the
     * button text follows the stored edit flag. It also starts the observer and first refresh if
     * this process has none.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        mContext = context;
        invalidationFlag = true;
        if (observer == null) {  
            observer = new SeniorFavoriteContentObserver(new Handler());
            context.getContentResolver().registerContentObserver(Contacts.CONTENT_URI,  
                    true, observer);
            Log.secD(TAG,"registerContentObserver() = " + observer);
            // Refresh the local db in the background
            UpdateFavoriteDBData data = new UpdateFavoriteDBData();
            data.context = mContext;
            data.dbControll = mDbControll;
            data.finisher = new Runnable() {
                @Override
                public void run() {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
                    ComponentName componentName;
                    if (isJasper) {
                        componentName = new ComponentName(mContext,
                                SeniorFavoriteWidgetProvider.class);
                    } else {
                        componentName = new ComponentName(mContext,
                                SeniorFavoriteWidgetProviderSmall.class);
                    }
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
                            R.id.gridview_small);
                    componentName = new ComponentName(mContext,
                            SeniorFavoriteWidgetProviderLarge.class);
                    appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
                            R.id.gridview_large);
                }
            };
            new UpdateFavoriteDBTask().execute(data);
        }
        // One RemoteViews object is reused for every id; each pass overwrites the adapter and
        // intents before updateAppWidget sends the current state for that widget.
        RemoteViews views;
        if (this instanceof SeniorFavoriteWidgetProviderLarge) {
            views = new RemoteViews(context.getPackageName(), R.layout.grid_widget_main_large);           
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.grid_widget_main_small);           
        } 
        for (int appWidgetId : appWidgetIds) {
            Intent intent;
            // The adapter service depends on the widget size and, for the small size, on isJasper.
            if (isJasper) {
                intent = new Intent(context,
                        this instanceof SeniorFavoriteWidgetProviderLarge
                                ? SeniorWidgetRemoteViewLargeService.class : SeniorWidgetRemoteViewService.class);
            } else {
                intent = new Intent(context,
                        this instanceof SeniorFavoriteWidgetProviderLarge
                                ? SeniorWidgetRemoteViewLargeService.class
                                : SeniorWidgetRemoteViewSmallService.class);
            }
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // make the intent unique per widget
            Uri data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
            intent.setData(data);
            
            views.setRemoteAdapter(this instanceof SeniorFavoriteWidgetProviderLarge ? 
                                   R.id.gridview_large : R.id.gridview_small, intent);

            // A broadcast back to the same provider class with ACTION_MODE EDIT; because it
            // carries the widget id, onReceive passes it to SeniorEventProcessService.
            Intent edit_intent;
            if (isJasper) {
                edit_intent = new Intent(context,
                        this instanceof SeniorFavoriteWidgetProviderLarge
                                ? SeniorFavoriteWidgetProviderLarge.class : SeniorFavoriteWidgetProvider.class);
            } else {
                edit_intent = new Intent(context,
                        this instanceof SeniorFavoriteWidgetProviderLarge
                                ? SeniorFavoriteWidgetProviderLarge.class
                                : SeniorFavoriteWidgetProviderSmall.class);
            }
            edit_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The data is the per-widget adapter URI, so getBroadcast with request code 0 and
            // FLAG_UPDATE_CURRENT gives each widget a distinct PendingIntent instead of updating
            // one shared one with another widget's extras.
            edit_intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            edit_intent.putExtra("ACTION_MODE", "EDIT");
            // Large widgets report 3 rows and all others 1; manuallyUpdateRemoteView uses the
            // value 3 to pick the large layout.
            edit_intent.putExtra("widget_row_count", this instanceof SeniorFavoriteWidgetProviderLarge ? 3 : 1);
            edit_intent.putExtra("is_large", this instanceof SeniorFavoriteWidgetProviderLarge);
            PendingIntent edit_pendingIntent = PendingIntent.getBroadcast(context, 0, edit_intent,
                                  PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(this instanceof SeniorFavoriteWidgetProviderLarge ? 
                    R.id.delete_mode_button_image_large : R.id.delete_mode_button_image_small, edit_pendingIntent);

            // Template for grid item clicks: the framework merges each item's fill-in intent into
            // this broadcast, which reaches onReceive with the widget id and is forwarded.
            Intent templateIntent;
            if (isJasper) {
                templateIntent = new Intent(context,
                        this instanceof SeniorFavoriteWidgetProviderLarge
                                ? SeniorFavoriteWidgetProviderLarge.class : SeniorFavoriteWidgetProvider.class);
            } else {
                templateIntent = new Intent(context,
                        this instanceof SeniorFavoriteWidgetProviderLarge
                                ? SeniorFavoriteWidgetProviderLarge.class
                                : SeniorFavoriteWidgetProviderSmall.class);
            }
            templateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // make the intent unique per widget
            templateIntent.setData(Uri.parse(templateIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    templateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(this instanceof SeniorFavoriteWidgetProviderLarge ? 
                    R.id.gridview_large : R.id.gridview_small, pi);
            
            // The label reads "done" while the widget is in edit mode and "delete" otherwise,
            // defaulting to not editing.
            boolean editFlag = SeniorSettingManager.getEditFlag(context, appWidgetId, false);
            if (editFlag) {
                views.setTextViewText(R.id.edit_text, mContext.getResources().getString(R.string.edit_done));
            } else {
                views.setTextViewText(R.id.edit_text, mContext.getResources().getString(R.string.edit_delete));
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
    /**
     * Removes every local entry of each deleted widget id, one delete per id with a selection such
     * as "widget_id = 12", then closes the DB handle.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (mDbControll == null && context != null)
            mDbControll = new SeniorFavoriteDBControl(context);
        
        if (mDbControll.isOpen()) {
            for (int i = 0; i < appWidgetIds.length; i++) {
                mDbControll.delete("widget_id = " + appWidgetIds[i]);
            }
        }
        if (mDbControll != null) {
            mDbControll.close();
            mDbControll = null;
        }
        super.onDeleted(context, appWidgetIds);
    }
    
    /**
     * Called when the last widget of this provider class is removed; it unregisters the shared
     * observer through the application context's resolver and clears the field, so the next
     * broadcast to any provider registers a new one.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        
        ContentResolver cr = context.getApplicationContext().getContentResolver();
        if (cr != null && observer != null) {
            Log.secD(TAG,"unregisterContentObserver() = " + observer);
            cr.unregisterContentObserver(observer);
            observer = null;
        }
    }
    
    /**
     * Refreshes every local entry from the contacts provider off the main thread. execute() runs
     * these tasks one at a time on AsyncTask's serial executor, so refreshes started by several
     * observer changes queue up instead of overlapping.
     */
    class UpdateFavoriteDBTask extends AsyncTask<UpdateFavoriteDBData, Void, Boolean> {
        @Override
        protected Boolean doInBackground(UpdateFavoriteDBData... data_array) {
            // Only the first element of the parameter array is used.
            Context context = data_array[0].context;
            SeniorFavoriteDBControl mDbControll = data_array[0].dbControll;

            Uri Contact_URI = Contacts.CONTENT_URI;
            // Each query below selects a single contact id, so this order has little effect on the
            // result.
            String sortOrder = Contacts.DISPLAY_NAME_ALTERNATIVE + " COLLATE LOCALIZED ASC";
            String[] projection;

            mIsDBTaskRunning = true;
            long contactId = 0;
            String type = null;
            long pos = -1;
            String name = null;
            long raw_contact_id = 0;
            long data_id = 0;
            String mSelectionLocalDb = null;
            String mSelection = null;
            String[] Selectionargs = null;
            StringBuilder mStringBuilder = new StringBuilder();
            // The task opens its own DB handle and closes it once all rows are processed.
            SeniorFavoriteDBControl mDb = new SeniorFavoriteDBControl(context);
            Cursor localcursor = mDb.query();

            if (localcursor != null && localcursor.moveToFirst()) {
                do {
                    type = null;

                        raw_contact_id = localcursor.getLong(localcursor
                                .getColumnIndex("raw_contact_id"));
                        contactId = localcursor.getLong(localcursor
                                .getColumnIndex("contact_id"));
                        data_id = localcursor.getLong(localcursor.getColumnIndex("data_id"));
                        pos = localcursor.getLong(localcursor.getColumnIndex("position"));
                    
                    Cursor cursor = null;
                    Uri mUri;
                    ContentResolver cr = context.getContentResolver();
                    // A raw_contact_id of -1 means the entry has no raw contact link, so the
                    // stored contact_id is used unchanged. Otherwise the contact id is resolved
                    // again through the raw contact, since the aggregate id can change when
                    // contacts are joined or split.
                    if(raw_contact_id != -1) {
                        Cursor tempcursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                                RAW_CONTACTS_PROJECTION, ContactsContract.RawContacts._ID + "=" + raw_contact_id, null, null);
                        if(tempcursor != null && tempcursor.moveToFirst()) {
                            contactId = tempcursor.getInt(tempcursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                        } else {
                            // The raw contact is gone, drop its entry from the local db
                            int widget_id = localcursor.getInt(localcursor.getColumnIndex("widget_id"));
                            int positionTemp = localcursor.getInt(localcursor
                                    .getColumnIndex("position"));
                            // For widget 12 at position 0 this deletes the rows matching
                            // "widget_id = '12' AND position = '0'".
                            mStringBuilder.setLength(0);
                            mStringBuilder.append("widget_id");
                            mStringBuilder.append(" = '");
                            mStringBuilder.append(widget_id);
                            mStringBuilder.append("' AND ");
                            mStringBuilder.append("position");
                            mStringBuilder.append(" = '");
                            mStringBuilder.append(positionTemp);
                            mStringBuilder.append("'");
                            String mSelectionLocalDb1 = mStringBuilder.toString();
                            mDb.delete(mSelectionLocalDb1);
                        }
                        if(tempcursor != null) {
                            tempcursor.close();
                        }
                    }
                    // Selects the contact by id, for example "_id == '42' "; if the id is no
                    // longer valid the query returns no rows and the entry is left as stored.
                    mStringBuilder.setLength(0);
                    mStringBuilder.append(ContactsContract.Contacts._ID);
                    mStringBuilder.append(" == '");
                    mStringBuilder.append(contactId);
                    mStringBuilder.append("' ");
                    mSelection = mStringBuilder.toString();
                    Selectionargs = null;
                    mUri = Contact_URI;
                    projection = CONTACTS_SUMMARY_PROJECTION;
                    cursor = cr.query(mUri, projection, mSelection,
                                Selectionargs, sortOrder);
                    // Like the outer queryPhoneNumbers, this reads only the entry's own phone row,
                    // so the label is that number's.
                    Cursor phoneCursor = queryPhoneNumbers(context, contactId, data_id);
                     if (null != phoneCursor) {
                         if (phoneCursor.moveToFirst()) {
                             do {
                                 int primary_flag = phoneCursor.getInt(phoneCursor
                                         .getColumnIndex("is_super_primary"));
                                 if (primary_flag == 1) {
                                     int Phone_Number_Type = phoneCursor.getInt(phoneCursor
                                             .getColumnIndexOrThrow(Phone.TYPE));
                                     String Phone_Number_Label = phoneCursor.getString(phoneCursor
                                             .getColumnIndexOrThrow(Phone.LABEL));
                                     type = (String)Phone.getTypeLabel(
                                             context.getResources(), Phone_Number_Type, Phone_Number_Label);
                                 }
                             } while (phoneCursor.moveToNext());
                         }
                         if (type == null) {
                             phoneCursor.moveToFirst();
                             int Phone_Number_Type = phoneCursor.getInt(phoneCursor
                                     .getColumnIndexOrThrow(Phone.TYPE));
                             String Phone_Number_Label = phoneCursor.getString(phoneCursor
                                     .getColumnIndexOrThrow(Phone.LABEL));
                             type = (String)Phone.getTypeLabel(
                                     context.getResources(), Phone_Number_Type, Phone_Number_Label);
                         }
                         phoneCursor.close();
                     }

                        if (cursor != null) {
                            boolean flag = cursor.moveToFirst();
                            while (flag) {
                                // Positions 1, 9 and 4 refer to CONTACTS_SUMMARY_PROJECTION.
                                name = cursor.getString(1);
                                String primary_Name = cursor.getString(9);
                                long PhotoId = cursor.getLong(4);

                                ContentValues values = new ContentValues();
                                values.put("raw_contact_id", raw_contact_id);
                                values.put("contact_id", contactId);
                                values.put("display_name", name);
                                values.put("display_name_primary", primary_Name);
                                values.put("type", type);

                                // Entries are matched by raw contact and position, for example
                                // "raw_contact_id = '7' AND position = '2' ", so every widget
                                // holding that contact at that position is updated.
                                mStringBuilder.setLength(0);
                                mStringBuilder.append("raw_contact_id");
                                mStringBuilder.append(" = '");
                                mStringBuilder.append(raw_contact_id);
                                mStringBuilder.append("' AND ");
                                mStringBuilder.append("position");
                                mStringBuilder.append(" = '");
                                mStringBuilder.append(pos);
                                mStringBuilder.append("' ");
                                mSelectionLocalDb = mStringBuilder.toString();
                                // A photo id of 0 means the contact has no photo, so the stored
                                // photo is cleared.
                                if (PhotoId == 0) {
                                    values.putNull("photo");
                                    mDb.update(values, mSelectionLocalDb);
                                } else {
                                    Bitmap displayPhoto = null;
                                    byte[] byteArrayTemp = null;
                                    // The full-size display photo is read through PHOTO_FILE_ID;
                                    // openAssetFileDescriptor throws FileNotFoundException, an
                                    // IOException, when no such file exists, which leaves
                                    // displayPhoto null.
                                    int columnIndex = cursor
                                            .getColumnIndex(ContactsContract.Contacts.PHOTO_FILE_ID);
                                    long photoFileId = cursor.getLong(columnIndex);
                                    Uri displayPhotoUri = ContentUris.withAppendedId(
                                            DisplayPhoto.CONTENT_URI, photoFileId);
                                    try {
                                        AssetFileDescriptor fd = context
                                                .getContentResolver()
                                                .openAssetFileDescriptor(displayPhotoUri, "r");
                                        InputStream in = fd.createInputStream();
                                        displayPhoto = BitmapFactory.decodeStream(in);
                                        in.close();
                                        fd.close();
                                    } catch (IOException e) {
                                        // fall back to the contact thumbnail below
                                    }
                                    if (displayPhoto != null) {
                                        byteArrayTemp = bitmapToByteArray(displayPhoto);
                                        values.put("photo", byteArrayTemp);
                                    } else {
                                        // Falls back to the contact's thumbnail; if that cannot be
                                        // decoded either, no photo value is put and the update
                                        // leaves the stored photo unchanged.
                                        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
                                                contactId);
                                        InputStream input = Contacts.openContactPhotoInputStream(
                                                cr, contactUri);
                                        Bitmap imageTemp = BitmapFactory.decodeStream(input);
                                        try {
                                            if (input != null) input.close();
                                        } catch (IOException e) {
                                            // the thumbnail is already decoded
                                        }
                                        if (imageTemp != null) {
                                            byte[] byteArrayTemp1 = bitmapToByteArray(imageTemp);
                                            values.put("photo", byteArrayTemp1);
                                        }
                                    }
                                    mDb.update(values, mSelectionLocalDb);
                                }
                                // An IllegalStateException from the cursor is treated as the end
                                // of the rows, so the loop ends and the cursor is closed.
                                try {
                                    flag = cursor.moveToNext();
                                } catch (IllegalStateException e) {
                                    flag = false;
                                }
                            }
                            cursor.close();
                        }
                } while (localcursor.moveToNext());
            }
            if (localcursor != null) {
                localcursor.close();
            }

            if (mDb != null) {
                mDb.close();
            }
            
            // The finisher runs here on the background thread, before onPostExecute, so
            // mIsDBTaskRunning is still true while the widgets are told to reload.
            if (data_array[0].finisher != null) {
                data_array[0].finisher.run();
            }

            // The result is always false and onPostExecute does not read it.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mIsDBTaskRunning = false;
        }

        /**
         * Encodes a bitmap as JPEG at quality 100. A bitmap wider than 256 pixels is rescaled to a
         * quarter of its width in both dimensions first, so a 1024-pixel-wide photo is stored as
         * 256 by 256.
         */
        public byte[] bitmapToByteArray(Bitmap bm) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Scale down large photos
            if (bm.getWidth() > 256) {
                bm = Bitmap.createScaledBitmap(bm, bm.getWidth() / 4, bm.getWidth() / 4, true);
            }

            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            return byteArray;
        }
        
        /**
         * Returns the contact's phone row whose _ID equals the given data id, already on its first
         * row, or null when there is none; the caller must close a non-null cursor.
         */
        public Cursor queryPhoneNumbers(Context context, long contactId, long Dataid) {

            Uri baseUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
            Uri dataUri = Uri.withAppendedPath(baseUri, Contacts.Data.CONTENT_DIRECTORY);

            Cursor c = context.getContentResolver().query(dataUri, new String[] {
                    Phone._ID, Phone.NUMBER, Phone.IS_SUPER_PRIMARY,
                    RawContacts.ACCOUNT_TYPE, Phone.TYPE, Phone.LABEL
            },
                                                          Phone.MIMETYPE + "=? AND " + Phone._ID + " = ?",
                                                        new String[] { Phone.CONTENT_ITEM_TYPE, String.valueOf(Dataid) }, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    return c;
                }
                c.close();
            }
            return null;
        }

    }
    
    /**
     * Every change under the contacts URI starts a full refresh of the local store followed by a
     * reload of both grids. Callbacks arrive on the looper of the Handler passed in, which is the
     * thread that created the observer.
     */
    private class SeniorFavoriteContentObserver extends ContentObserver {
        public SeniorFavoriteContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * Only delegates to ContentObserver.
         */
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.secD(TAG, "onChange() selfChange = " + selfChange);
            UpdateFavoriteDBData data = new UpdateFavoriteDBData();
            data.context = mContext;
            // mDbControll may be null here; the task opens its own handle.
            data.dbControll = mDbControll;
            data.finisher = new Runnable() {
                @Override
                public void run() {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
                    ComponentName componentName;
                    if (isJasper) {
                        componentName = new ComponentName(mContext,
                                SeniorFavoriteWidgetProvider.class);
                    } else {
                        componentName = new ComponentName(mContext,
                                SeniorFavoriteWidgetProviderSmall.class);
                    }
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
                            R.id.gridview_small);
                    componentName = new ComponentName(mContext,
                            SeniorFavoriteWidgetProviderLarge.class);
                    appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
                            R.id.gridview_large);
                }
            };
            new UpdateFavoriteDBTask().execute(data);
        }
    }
    
    /**
     * Rebuilds only the edit button for one widget and applies it with partiallyUpdateAppWidget,
     * so the adapter and click template set in onUpdate stay in place. A row count of 3 selects
     * the large layout, grid and provider class; any other value selects the small ones. The
     * static isJasper reflects the last onReceive in this process.
     */
    public static void manuallyUpdateRemoteView(Context context, Intent intent,
                                int appWidgetId, int widgetRowCount) {
            String TAG = "SeniorFavoriteWidgetProvider";
            Log.secD(TAG, "manuallyUpdateRemoteView appWidgetId=" + appWidgetId + " widgetRowCount=" + widgetRowCount);
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);
            SeniorFavoriteDBControl mDbControll = new SeniorFavoriteDBControl(context);
            RemoteViews views;
            if (widgetRowCount == 3) {
                views = new RemoteViews(context.getPackageName(), R.layout.grid_widget_main_large);           
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.grid_widget_main_small);           
            } 
            Intent edit_intent;
            if (isJasper) {
                edit_intent = new Intent(context,
                        widgetRowCount == 3
                                ? SeniorFavoriteWidgetProviderLarge.class : SeniorFavoriteWidgetProvider.class);
            } else {
                edit_intent = new Intent(context,
                        widgetRowCount == 3
                                ? SeniorFavoriteWidgetProviderLarge.class
                                : SeniorFavoriteWidgetProviderSmall.class);
            }
            edit_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The caller's intent supplies the data URI, and that URI is what keeps this
            // PendingIntent apart from other widgets' ones.
            Uri data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
            edit_intent.setData(data);
            edit_intent.putExtra("ACTION_MODE", "EDIT");
            edit_intent.putExtra("widget_row_count", widgetRowCount);
            edit_intent.putExtra("is_large", widgetRowCount == 3);
            PendingIntent edit_pendingIntent = PendingIntent.getBroadcast(context, 0, edit_intent,
                                  PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent( widgetRowCount == 3 ?
                    R.id.delete_mode_button_image_large : R.id.delete_mode_button_image_small, edit_pendingIntent);
            // The DB handle created above is closed inside updateEditButtonText.
            updateEditButtonText(context, mDbControll, appWidgetId, views);
            
            // Telling the grid its data changed makes the adapter reload, so edits become visible.
            if (widgetRowCount == 3) {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.gridview_large);                 
            } else {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.gridview_small);                                
            } 
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views); 
        }
    
    /**
     * Sets the edit button text for one widget from its stored entries. With no entries left it
     * turns edit mode off and shows the delete label; otherwise the label follows the stored edit
     * flag, and that branch is also taken when the query returns null. It closes both the cursor
     * and the DB handle it is given, so callers must not use that handle afterward.
     */
    private static void updateEditButtonText(Context context, SeniorFavoriteDBControl mDbControll,
                                    int appWidgetId, RemoteViews rv) { 
        Cursor c = mDbControll.idQuery(
                new StringBuilder().append("widget_id").append(" = ")
                        .append(appWidgetId).toString());
        if (c != null && c.getCount() == 0) {
            // No entries left for this widget, leave edit mode
            SeniorSettingManager.setEditFlag(context, appWidgetId, false);
            try {
                rv.setTextViewText(R.id.edit_text, context.getResources().getString(R.string.edit_delete));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        } else {
            boolean editFlag = SeniorSettingManager.getEditFlag(context, appWidgetId, false);
            if (editFlag) {
                rv.setTextViewText(R.id.edit_text, context.getResources().getString(R.string.edit_done));
            } else {
                rv.setTextViewText(R.id.edit_text, context.getResources().getString(R.string.edit_delete));
            }
        }
        if(c != null) {
            c.close();
        }
        if(mDbControll != null) {
            mDbControll.close();
        }
    }
}
