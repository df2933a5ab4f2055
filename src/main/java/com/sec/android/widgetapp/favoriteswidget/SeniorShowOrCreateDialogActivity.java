/*
 * Shows a two-item dialog that lets the user either create a new contact or pick an existing one
 * for a widget slot, then starts SeniorAddDialogActivity. The widget id, position and row count
 * arrive on the launching intent and are passed on unchanged. The choice itself travels through
 * the static SeniorAddDialogActivity.mShoworCreate, with 1 for create and 0 for select. Any
 * dismissal, the back key or a pause finishes this activity, so it does not outlive its dialog.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SeniorShowOrCreateDialogActivity extends Activity {

    private AlertDialog dialog;
    private int mAppWidgetID;
    private int mPosition;
    private int mWidgetRowCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extra = intent.getExtras();
        if (extra == null) {
            finish();
        }
        // A missing widget id or position defaults to -1, which the check below treats as invalid.
        // A missing row count defaults to 0.
        mAppWidgetID = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                -1);
        mPosition = intent.getIntExtra("position",
                -1);
        mWidgetRowCount = intent.getIntExtra("widget_row_count", 0);
        if((mAppWidgetID == -1 ||
                mPosition == -1)) {
            finish();
        }
        final LayoutInflater dialogInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // The adapter holds string resource ids rather than text. getView turns each id into text,
        // which lets the click listener switch on the id instead of the index.
        final ArrayAdapter<Integer> menuAdapter = new ArrayAdapter<Integer>(
                                                                    this, R.layout.select_dialog_item){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // The inflated root is cast straight to TextView, so select_dialog_item must
                    // be a bare TextView.
                    convertView = dialogInflater.inflate(R.layout.select_dialog_item, parent, false);
                }
                int resId = getItem(position);
                ((TextView) convertView).setText(resId);
                return convertView;
            }
        };
        //Adding Create Contact option
        menuAdapter.add(R.string.create_contact);
        //Adding Choose Contact
        menuAdapter.add(R.string.select_contact);
        //On Click Listener
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The clicked index is mapped back to its resource id: item 0 is create, item 1 is
                // select.
                int resId = menuAdapter.getItem(which);
                switch (resId) {
                    case R.string.create_contact:
                        dialog.dismiss();
                        // The choice is passed through a static field, not an intent extra, so it
                        // must be set before processActionChooseOrCreate starts the next activity.
                        SeniorAddDialogActivity.mShoworCreate = 1;
                        processActionChooseOrCreate();
                        break;
                    case R.string.select_contact:
                        dialog.dismiss();
                        SeniorAddDialogActivity.mShoworCreate = 0;
                        processActionChooseOrCreate();
                        break;
                    default:
                    break;
                }
                // finish runs for every click, including the default branch.
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Title
        builder.setTitle(R.string.add_contact);
        // Choices
        builder.setSingleChoiceItems(menuAdapter, -1, clickListener);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false after finishing lets the dialog also handle the back key and
                // cancel itself.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                return false;
            }
        });
        dialog = builder.create();
        // A touch outside cancels the dialog, which dismisses it, and the dismiss listener then
        // finishes the activity.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause keeps this activity from staying in the task once the add screen
        // appears or the user leaves.
        finish();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing, as when the user leaves, goes with the activity.
        dialog.dismiss();
        super.onDestroy();
    }

    /**
     * After clicking on an option start SeniorAddDialogActivity Activity.
     */
    private void processActionChooseOrCreate() {
        Intent myIntent = new Intent(this.getBaseContext(),
                SeniorAddDialogActivity.class);
        // NEW_TASK with CLEAR_TASK starts the add activity as the root of a fresh task and clears
        // whatever that task already held.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        myIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetID);
        myIntent.putExtra("position", mPosition);
        myIntent.putExtra("widget_row_count", mWidgetRowCount);
        startActivity(myIntent);
    }

}
