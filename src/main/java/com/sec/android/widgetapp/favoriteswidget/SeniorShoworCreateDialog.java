/*
 * A Dialog form of the same create-or-select choice. Each of two clickable rows sets
 * SeniorAddDialogActivity.mShoworCreate (0 select, 1 create), dismisses the dialog and starts
 * SeniorAddDialogActivity with the dialog's widget id, position and row count fields. Touches
 * outside the dialog panel and the back key both go through onBackPressed, which tells the hosting
 * Listener to finish its activity. For that reason setListener must be called before the dialog
 * can be cancelled.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SeniorShoworCreateDialog extends Dialog implements View.OnClickListener{

    private Context mContext;
    private LinearLayout mCreateContact;
    private LinearLayout mChooseContact;
    private int mAppWidgetID;
    private int mPosition;
    private int mWidgetRowCount;
    private TextView mHeader;
    private TextView mCreateContactText;
    private TextView mSelectContactText;
    private Listener mListener;
    public SeniorShoworCreateDialog(Context context) {
        super(context,R.style.Theme_QuickContact);
        mContext=context;
        // The views are looked up right after setContentView, so these ids must exist in
        // show_or_create_dialog.
        setContentView(R.layout.show_or_create_dialog);
        mChooseContact=findViewById(R.id.select_contacts);
        mCreateContact=findViewById(R.id.create_contacts);
        mHeader=findViewById(R.id.dialog_title_text);
        mCreateContactText=findViewById(R.id.create_contacts_text);
        mSelectContactText=findViewById(R.id.select_contacts_text);
        mHeader.setText(R.string.add_contact);
        mCreateContactText.setText(R.string.create_contact);
        mSelectContactText.setText(R.string.select_contact);
        mChooseContact.setOnClickListener(this);
        mCreateContact.setOnClickListener(this);

    }

    public interface Listener {
        void finishActivity();
    }

    public void setListener(Listener listener){
        mListener = listener;
    }

    /**
     * Names the slot that the add activity fills.
     */
    public void setWidgetInfo(int appWidgetID, int position, int widgetRowCount){
        mAppWidgetID = appWidgetID;
        mPosition = position;
        mWidgetRowCount = widgetRowCount;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int)ev.getX();
        int y = (int)ev.getY();
        int top, bottom, right, left;
        RelativeLayout call_dialog = findViewById(R.id.dialog_show_create);
        left = call_dialog.getLeft();
        top = call_dialog.getTop();
        right = call_dialog.getRight();
        // The bottom edge is extended by a fixed 55, so taps up to 55 below the panel still count
        // as inside.
        bottom = call_dialog.getBottom()
                + 55;
        // Only an ACTION_DOWN outside the bounds cancels, and the event is consumed. For a panel
        // spanning y 100 to 500, a touch at y 540 passes through, while one at y 560 closes the
        // dialog.
        if ( !(x >= left && x <= right && y >= top && y <= bottom) && (ev.getAction() == MotionEvent.ACTION_DOWN) ) {
            onBackPressed();
            return true;
        }
        else
            return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View view) {
        // A click from any other view leaves mShoworCreate at its previous value.
        if(view==mChooseContact){
            SeniorAddDialogActivity.mShoworCreate = 0;
        }
        else if(view==mCreateContact){
            SeniorAddDialogActivity.mShoworCreate = 1;
        }
        dismiss();
        Intent intent = new Intent(mContext, SeniorAddDialogActivity.class);
        // NEW_TASK lets the activity start from any context, not only from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetID);
        intent.putExtra("position", mPosition);
        intent.putExtra("widget_row_count", mWidgetRowCount);
        mContext.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The listener is told first, then the default handling cancels the dialog. A listener is
        // required here.
        mListener.finishActivity();
        super.onBackPressed();
    }

}
