/*
 * Holds widget-wide settings: a per-widget edit-mode flag kept in the "widget_id"
 * SharedPreferences, a static EditmodeCheck flag, and an observer type that only logs changes.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.util.secutil.Log;

public class SeniorSettingManager {

    private final String TAG = getClass().getSimpleName();

    static public favoriteObserver mFavoriteObserver = null;

    /**
     * The key is "flag_edit" plus the id, so widget 7 reads flag_edit7. The flag argument is
     * returned when nothing has been stored yet.
     */
    static public boolean getEditFlag(Context context, int id, boolean flag) {
        SharedPreferences pref = context.getSharedPreferences("widget_id", Context.MODE_PRIVATE);
        return pref.getBoolean("flag_edit" + id, flag);
    }

    static public void  setEditFlag(Context context, int id, boolean flag) {
        SharedPreferences pref = context.getSharedPreferences("widget_id", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // commit writes synchronously, so a getEditFlag call made right afterwards sees the new
        // value.
        edit.putBoolean("flag_edit" + id, flag).commit();
    }

    public static boolean EditmodeCheck = false;

    /**
     * As a non-static inner class it needs a SeniorSettingManager instance to be constructed, and
     * it logs under that instance's TAG.
     */
    class favoriteObserver extends ContentObserver {

        @Override
        public void onChange(boolean selfChange) {
            Log.secD(TAG,"BuddiesObserver OnChange called!!!+ Contact Uri :" + selfChange);
        }
        protected favoriteObserver() {
            super(null);
        }
    }

}
