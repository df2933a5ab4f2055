/*
 * Builds the large grid's item factory for the widget id carried by the intent. A missing id
 * defaults to -1, so a missing or negative id yields no factory.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class SeniorWidgetRemoteViewLargeService extends RemoteViewsService{

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        return (appWidgetId < 0 ? null :
            new StackRemoteViewsLargeFactory(this.getApplicationContext(), appWidgetId));
    }

}
