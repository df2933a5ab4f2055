/*
 * Asks whether to remove the contact in one widget slot. The widget id, position and row count
 * arrive on the launching intent from SeniorEventProcessService. OK deletes that slot's row and
 * redraws the widget; Cancel, the back key or a touch outside deletes nothing. Any dismissal
 * finishes this activity, so it does not outlive its dialog.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class RemoveDialogActivity extends Activity {

    private AlertDialog dialog;
    private int mAppWidgetID;
    private int mPosition;
    private int mWidgetRowCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppWidgetID = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        mPosition = getIntent().getIntExtra("position", -1);
        mWidgetRowCount = getIntent().getIntExtra("widget_row_count", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.remove_favorite);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SeniorFavoriteDBControl dbControll = new SeniorFavoriteDBControl(RemoveDialogActivity.this);
                dbControll.delete("widget_id = ? AND position = ?", new String[] {
                        String.valueOf(mAppWidgetID), String.valueOf(mPosition) });
                dbControll.close();
                // Reloads the grid and, with no entries left, leaves edit mode.
                SeniorFavoriteWidgetProviderBase.manuallyUpdateRemoteView(RemoveDialogActivity.this,
                        getIntent(), mAppWidgetID, mWidgetRowCount);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Both buttons dismiss the dialog, so this also finishes after OK.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                finish();
            }
        });
        dialog.show();
    }
}
