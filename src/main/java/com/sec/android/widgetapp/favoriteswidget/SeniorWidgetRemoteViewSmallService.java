/*
 * Builds the small grid's item factory for the widget id carried by the intent. It returns null
 * when the id is missing (defaulting to -1) or negative.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class SeniorWidgetRemoteViewSmallService extends RemoteViewsService{

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        return (appWidgetId < 0 ? null :
            new StackRemoteViewsSmallFactory(this.getApplicationContext(), appWidgetId));
    }

}
