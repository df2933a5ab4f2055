/*
 * Behaves exactly as the small service and returns whatever factory it builds for the intent's
 * widget id.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.content.Intent;

public class SeniorWidgetRemoteViewService extends SeniorWidgetRemoteViewSmallService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return super.onGetViewFactory(intent);
    }
}
