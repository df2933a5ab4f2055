/*
 * Supplies the RemoteViews for each cell of a large favourites grid. Each cell is looked up by
 * widget id and position through SeniorFavoriteDBControl. A filled slot shows the contact's name
 * in the system display order and either its photo or a placeholder; an empty slot shows an add
 * prompt. Every cell gets a fill-in intent whose ACTION_MODE tells the receiver to add, to view
 * or, in edit mode, to delete. onCreate opens the database control and onDestroy closes it.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

class StackRemoteViewsLargeFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Static, so it is shared by every instance, and each constructor overwrites it.
     */
    private static int mContactCount = 0;
    private StringBuilder mStringBuilder = new StringBuilder();
    private Context mContext;
    private int mAppWidgetId;
    private Cursor mCursor;
    private int mAddDefaultResourceId;
    private SeniorFavoriteDBControl mDbControll;
    boolean flag = false;

    /**
     * These placeholder pictures are picked by contact id when a favourite has no stored photo.
     */
    private final int[] SPEEDDIAL_DEFAULT_IMAGES = {
            R.drawable.easy_contact_thumb_dummy_1, R.drawable.easy_contact_thumb_dummy_2,
            R.drawable.easy_contact_thumb_dummy_3, R.drawable.easy_contact_thumb_dummy_4,
            R.drawable.easy_contact_thumb_dummy_5,
    };

    public StackRemoteViewsLargeFactory(Context context, int appWidgetId) {
        mContext = context;
        mAppWidgetId = appWidgetId;
        // getCount returns this value, so the grid shows this many cells whether or not they are
        // filled.
        mContactCount = 9;
    }

    @Override
    public void onCreate() {
        // The framework calls onCreate before asking for views, and getViewAt relies on this
        // control being open.
        mDbControll = new SeniorFavoriteDBControl(mContext);

    }

    @Override
    public void onDestroy() {
        if (mDbControll != null) {
            mDbControll.close();
        }
    }

    @Override
    public int getCount() {
        return mContactCount;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Item ids are positions, and the count is fixed, so positions stay stable.
        return true;
    }

    @Override
    public void onDataSetChanged() {

        if (mCursor != null) {
            mCursor.close();
        }
    }

    @Override
    public RemoteViews getViewAt(int position) {
        byte[] image;
        long contactId = -1;
        Bitmap imageTemp;
        int orderOfValue;

        RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                R.layout.grid_widget_row);
        // The selection matches exactly one slot, by widget_id and position.
        String selection = stringbuild(mAppWidgetId, position);
        Cursor cursor = mDbControll.idQuery(selection);

        boolean isEditModeEnabled;
        boolean isEmpty;

        // When the query returns no cursor, no view is returned and the static EditmodeCheck is
        // reset.
        if (cursor == null) {

            SeniorSettingManager.EditmodeCheck = false;
            return null;
        }
        cursor.moveToFirst();

        isEditModeEnabled = false;
        // A zero row count marks the slot as unused. The moveToFirst call above makes the column
        // reads below valid when a row exists.
        isEmpty = (0 == cursor.getCount());
        if (isEmpty == false) {

            rv.setViewVisibility(R.id.add_name, View.VISIBLE);
            contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
            String itemName = cursor.getString(cursor.getColumnIndex("display_name"));

            String itemNamePrimary = cursor.getString(cursor
                    .getColumnIndex("display_name_primary"));

            // Reads the contacts display-order setting, defaulting to 0. The alternative order
            // shows display_name; any other value shows display_name_primary.
            orderOfValue = Settings.System.getInt(
                    mContext.getContentResolver(),
                    "android.contacts.DISPLAY_ORDER",
                    0);

            if (orderOfValue == 2) {
                rv.setTextViewText(R.id.add_name, itemName);
            } else {
                rv.setTextViewText(R.id.add_name, itemNamePrimary);
            }
            // The delete button is visible only while this widget's edit flag is set, and the flag
            // defaults to false.
            isEditModeEnabled = SeniorSettingManager.getEditFlag(mContext, mAppWidgetId, false);

            if (isEditModeEnabled) {
                rv.setViewVisibility(R.id.delete_button, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.delete_button, View.INVISIBLE);
            }
            int photoIndex = cursor.getColumnIndex("photo");
            // A null photo column takes the placeholder branch; otherwise the stored blob is
            // decoded.
            boolean isPhotoAvaiable = !cursor.isNull(photoIndex);

            if (isPhotoAvaiable) {
                image = cursor.getBlob(photoIndex);

                if (image != null) {
                    imageTemp = byteArrayToBitmap(image);
                    rv.setBitmap(R.id.grid_contact_photo, "setImageBitmap", imageTemp);
                    rv.setViewVisibility(R.id.contact_name_shadow_area, View.VISIBLE);
                }
            } else {
                try {
                    // For example, contact id 12 with five placeholders gives 12 % 5 = 2, the
                    // third dummy image.
                    mAddDefaultResourceId = getSpeedDialDefaultImage(contactId);
                } catch (OutOfMemoryError e) {
                    // catch the Out of memory Error here!!!
                }
                rv.setImageViewResource(R.id.grid_contact_photo, mAddDefaultResourceId);
                rv.setViewVisibility(R.id.contact_name_shadow_area, View.INVISIBLE);
            }

        } else {
            rv.setViewVisibility(R.id.delete_button, View.INVISIBLE);
            rv.setViewVisibility(R.id.add_name, View.VISIBLE);

            try {
                rv.setTextViewText(R.id.add_name, mContext.getResources()
                        .getString(R.string.add_favorite));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            // An empty slot always uses the add image and hides the name shadow.
            mAddDefaultResourceId = R.drawable.easy_contact_thumb_add_1;
            rv.setImageViewResource(R.id.grid_contact_photo, mAddDefaultResourceId);
            rv.setViewVisibility(R.id.contact_name_shadow_area, View.INVISIBLE);
        }

        // The cursor is closed once its values are read, before the tap intents are built.
        cursor.close();
        Intent fillInIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        bundle.putInt("widget_row_count", 3);
        bundle.putBoolean("is_large", true);

        String CONTACT_ID = "contact_id";

        // An empty slot sends ITEM_ADD. A filled slot sends ITEM_VIEW together with its contact
        // id.
        if (isEmpty) {
            bundle.putString("ACTION_MODE", "ITEM_ADD");
        } else {
            bundle.putLong(CONTACT_ID, contactId);
            bundle.putString("ACTION_MODE", "ITEM_VIEW");
        }

        fillInIntent.putExtras(bundle);
        boolean isContactNotEmptyAndEditable = isEmpty == false
                && isEditModeEnabled;

        // Only a filled slot in edit mode gets the DELETE intent. An empty slot in edit mode still
        // sends ITEM_ADD.
        if (isContactNotEmptyAndEditable == false) {
            // A fill-in intent is merged with the collection's pending-intent template when the
            // cell is tapped.
            rv.setOnClickFillInIntent(R.id.photo_container, fillInIntent);
        } else {
            Intent deleteIntent = new Intent();
            Bundle deleteBundle = new Bundle();

            deleteBundle.putInt("position", position);
            deleteBundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            deleteBundle.putString("ACTION_MODE", "DELETE");
            // Unlike the add and view intent, the delete intent carries no widget_row_count or
            // is_large.
            deleteBundle.putLong(CONTACT_ID, contactId);

            deleteIntent.putExtras(deleteBundle);
            rv.setOnClickFillInIntent(R.id.photo_container, deleteIntent);
        }
        return rv;
    }

    /**
     * For example, widget 5 and position 2 give the selection widget_id = '5' AND position = '2'.
     */
    String stringbuild(int widgetID, int pos) {
        mStringBuilder.setLength(0);
        mStringBuilder.append("widget_id");
        mStringBuilder.append(" = '");
        mStringBuilder.append(widgetID);
        mStringBuilder.append("' AND ");
        mStringBuilder.append("position");
        mStringBuilder.append(" = '");
        mStringBuilder.append(pos);
        mStringBuilder.append("'");
        String selectionLocalDb = mStringBuilder.toString();
        return selectionLocalDb;
    }

    public int getSpeedDialDefaultImage(long nContactID) {
        // The index is the contact id modulo the number of placeholder images.
        return SPEEDDIAL_DEFAULT_IMAGES[(int) (nContactID % SPEEDDIAL_DEFAULT_IMAGES.length)];
    }

    @Override
    public RemoteViews getLoadingView() {

        // Broadcasts an edit-mode check for this widget. Returning null lets the host use its
        // default loading view.
        Intent in = new Intent(
                "android.action.favoritecontacts.EDITMODEINTENT_LARGE");
        in.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        in.putExtra("ACTION_MODE", "EDITCHECK");
        in.putExtra("is_large", true);
        mContext.sendBroadcast(in);

        return null;
    }

    public Bitmap byteArrayToBitmap(byte[] byteArray) {
        // decodeByteArray returns null for bytes it cannot decode, and that null is then passed to
        // setImageBitmap.
        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0,
                byteArray.length);
        return bitmap;
    }
}
