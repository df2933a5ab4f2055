/*
 * Builds the rows of a small favorites widget. Each getViewAt call looks up the local favorites
 * database for the row that matches this widget id and slot position, then fills a grid row with
 * the contact's name, a photo or placeholder, and a click fill-in intent. onCreate must run before
 * getViewAt because it opens the database helper that onDestroy closes. The edit flag from
 * SeniorSettingManager shows the delete button and makes a click on an occupied slot delete it
 * instead of viewing it.
 */
package com.sec.android.widgetapp.favoriteswidget;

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

// 위젯한 RemoteViews 를 만들어야 하는 것과 상호작용하는 Adaptor 인 RemoteViewsFactory
// Remoteviewsservicefactory 의 구현은 각 항목의 rmoteviee 들을 만든다.
class StackRemoteViewsSmallFactory implements
RemoteViewsService.RemoteViewsFactory {

	private Context mContext; // 공통 context : widger instance
	private SeniorFavoriteDBControl mDbControll;
	private Cursor mCursor;
	private int mAppWidgetId;
	/**
	 * This is static, so all instances share it, but every constructor sets it back to 3, so
	 * getCount always reports three slots.
	 */
	private static int mContactCount = 0;
	private int mAddDefaultResourceId;
	boolean flag =false;

	private StringBuilder mStringBuilder = new StringBuilder();

	public StackRemoteViewsSmallFactory(Context context, int appWidgetId) {

		mContext = context;
		mAppWidgetId = appWidgetId;
		mContactCount = 3;

	}

	@Override
	public void onCreate() {
		mDbControll = new SeniorFavoriteDBControl(mContext);
	}

	@Override
	public void onDestroy() {
		if (mDbControll != null)
			mDbControll.close();
	}

	@Override
	public int getCount() {

		return mContactCount;
	}

	@Override
	public RemoteViews getViewAt(int position) {

		RemoteViews rv = new RemoteViews(mContext.getPackageName(),
				R.layout.grid_widget_row);
		// The selection is plain WHERE text: widget 7 at position 2 gives "widget_id = '7' AND
		// position = '2'".
		String selection = stringbuild(mAppWidgetId, position);

		Cursor cursor = mDbControll.idQuery(selection);
		// With no cursor, the edit check in SeniorSettingManager is cleared and null is returned
		// instead of a row.
		if (cursor == null) {
			SeniorSettingManager.EditmodeCheck = false;
			 rv = null;
		} else {
			cursor.moveToFirst();
			int count = cursor.getCount();
			long contactId = -1;

			boolean isEditModeEnabled = SeniorSettingManager.getEditFlag(
					mContext, mAppWidgetId, false);
			boolean isEmpty;
			// No matching row means the slot holds no favorite yet, so it shows the add prompt
			// further down.
			isEmpty = count == 0;

			if (!isEmpty) {
				rv.setViewVisibility(R.id.add_name, View.VISIBLE);
				contactId = cursor.getLong(cursor
						.getColumnIndex("contact_id"));

				String itemName = cursor
						.getString(cursor
								.getColumnIndex("display_name"));
				String itemNamePrimary = cursor
						.getString(cursor
								.getColumnIndex("display_name_primary"));
				// A setting of 2 shows display_name; any other value, including the default 0,
				// shows display_name_primary.
				int orderOfValue = Settings.System.getInt(
						mContext.getContentResolver(),
						"android.contacts.DISPLAY_ORDER",
						0);
				if (orderOfValue == 2) {
					rv.setTextViewText(R.id.add_name, itemName);
				} else {

					rv.setTextViewText(R.id.add_name, itemNamePrimary);
				}

				if (isEditModeEnabled) {
					rv.setViewVisibility(R.id.delete_button, View.VISIBLE);
				} else {
					rv.setViewVisibility(R.id.delete_button, View.INVISIBLE);
				}

				int photoIndex = cursor
						.getColumnIndex("photo");
				boolean isPhotoAvaiable = !cursor.isNull(photoIndex);

				if (isPhotoAvaiable) {
					// A stored photo is decoded and shown with the name shadow area visible; if
					// the blob is null, the layout's defaults stay.
					byte[] image = cursor.getBlob(photoIndex);

					if (image != null) {
						Bitmap imageTemp = byteArrayToBitmap(image);
						rv.setBitmap(R.id.grid_contact_photo, "setImageBitmap",
								imageTemp);
						rv.setViewVisibility(R.id.contact_name_shadow_area,
								View.VISIBLE);
					}
				} else {
					// If OutOfMemoryError is caught, mAddDefaultResourceId keeps the value from an
					// earlier call, or 0 on the first one.
					try {
						mAddDefaultResourceId = getSpeedDialDefaultImage(contactId);
					} catch (OutOfMemoryError e) {
					}

					rv.setImageViewResource(R.id.grid_contact_photo,mAddDefaultResourceId);
					rv.setViewVisibility(R.id.contact_name_shadow_area,

					View.INVISIBLE);

				}

			} else {

				rv.setViewVisibility(R.id.delete_button, View.INVISIBLE);
				rv.setViewVisibility(R.id.add_name, View.VISIBLE);
				try {
					rv.setTextViewText(
							R.id.add_name,
							mContext.getResources().getString(
									R.string.add_favorite));
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}

				// Every empty slot uses the same add thumbnail, whatever its position.
				mAddDefaultResourceId = R.drawable.easy_contact_thumb_add_1;
				rv.setImageViewResource(R.id.grid_contact_photo,
						mAddDefaultResourceId);
				rv.setViewVisibility(R.id.contact_name_shadow_area,

				View.INVISIBLE);

			}

			// The cursor can be closed here because contactId and isEmpty were already copied out
			// of it for the intents below.
			cursor.close();

			// 항목 클릭 시 전달할 fill-in intent 를 구성한다
			{
				Intent fillInIntent = new Intent();
				Bundle extras = new Bundle();

				extras.putInt("position", position);
				extras.putInt("appWidgetId", mAppWidgetId);
				// These extras mark the click as coming from the small, one-row layout.
				extras.putInt("widget_row_count", 1);
				extras.putBoolean("is_large", false);
				if (isEmpty) {
					extras.putString("ACTION_MODE", "ITEM_ADD");
				}

				else {
					extras.putLong("contact_id", contactId);
					extras.putString("ACTION_MODE", "ITEM_VIEW");
				}

				fillInIntent.putExtras(extras);
				// Only an occupied slot in edit mode gets DELETE; an empty slot keeps ITEM_ADD
				// even in edit mode.
				boolean isContactNotEmptyAndEditable = !isEmpty
						&& isEditModeEnabled;

				// 클릭하이라이트부분 세팅
				if (!isContactNotEmptyAndEditable) {
					rv.setOnClickFillInIntent(R.id.photo_container, fillInIntent);
				} else {
					// EDIT모드에서 item클릭 시 INTENT 코드
					Intent deleteIntent = new Intent();
					Bundle deleteExtras = new Bundle();
					deleteExtras.putInt("position", position);
					deleteExtras.putInt("appWidgetId", mAppWidgetId);
					deleteExtras.putString("ACTION_MODE", "DELETE");
					deleteExtras.putLong("contact_id", contactId);
					deleteIntent.putExtras(deleteExtras);
					rv.setOnClickFillInIntent(R.id.photo_container, deleteIntent);
				}

			}

		}
		return rv;
	}

	/**
	 * mStringBuilder is reused, so each call overwrites the last result's buffer; the returned
	 * String is a separate copy.
	 */
	String stringbuild(int widgetId, int position) {
		mStringBuilder.setLength(0); // 재사용을 위한 초기화
		mStringBuilder.append("widget_id");
		mStringBuilder.append(" = '");
		mStringBuilder.append(widgetId);
		mStringBuilder.append("' AND ");
		mStringBuilder.append("position");
		mStringBuilder.append(" = '");
		mStringBuilder.append(position);
		mStringBuilder.append("'");

		String selectionLocalDb = mStringBuilder.toString();
		return selectionLocalDb;
	}

	private final int[] SPEEDDIAL_DEFAULT_IMAGES = {
			R.drawable.easy_contact_thumb_dummy_1,
			R.drawable.easy_contact_thumb_dummy_2,
			R.drawable.easy_contact_thumb_dummy_3,
			R.drawable.easy_contact_thumb_dummy_4,
			R.drawable.easy_contact_thumb_dummy_5 };

	public int getSpeedDialDefaultImage(long contactId) {
		// The contact id modulo five picks a placeholder: id 12 gives index 2, which is
		// easy_contact_thumb_dummy_3, so the same contact always gets the same image.
		return SPEEDDIAL_DEFAULT_IMAGES[(int) (contactId % SPEEDDIAL_DEFAULT_IMAGES.length)];
	}

	@Override
	public RemoteViews getLoadingView() {
		// Each time the host asks for a loading view, an EDITCHECK broadcast for this widget goes
		// out; returning null lets the host use its default loading view.
		Intent in = new Intent(
				"android.action.favoritecontacts.EDITMODEINTENT_SMALL");
		in.putExtra("appWidgetId", mAppWidgetId);
		in.putExtra("ACTION_MODE", "EDITCHECK");
		in.putExtra("is_large", false);
		mContext.sendBroadcast(in);

		return null;
	}

	@Override
	public int getViewTypeCount() {

		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, and they stay stable because the slot count is fixed.
		return position;
	}

	@Override
	public boolean hasStableIds() {

		return true;
	}

	@Override
	public void onDataSetChanged() {
		if (mCursor != null) {
			mCursor.close();
		}

	}

	public Bitmap byteArrayToBitmap(byte[] byteArray) {
		// decodeByteArray returns null when the bytes are not a decodable image.
		Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0,
				byteArray.length);
		return bitmap;
	}
}
