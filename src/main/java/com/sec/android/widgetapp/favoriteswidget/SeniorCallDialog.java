/*
 * The dialog SeniorDialogShow creates for the stored slot it opens, on the QuickContact theme.
 * The back key goes through onBackPressed, which tells the hosting Listener to finish its activity
 * and then cancels the dialog, so setListener must be called before the dialog can be cancelled.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.app.Dialog;
import android.content.Context;

public class SeniorCallDialog extends Dialog {

    private Listener mListener;

    public SeniorCallDialog(Context context) {
        super(context, R.style.Theme_QuickContact);
    }

    public interface Listener {
        void finishActivity();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onBackPressed() {
        mListener.finishActivity();
        super.onBackPressed();
    }
}
