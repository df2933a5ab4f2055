/*
 * Widget provider that configures the shared base class with the value 1.
 */
package com.sec.android.widgetapp.favoriteswidget;

public class SeniorFavoriteWidgetProvider extends SeniorFavoriteWidgetProviderBase {

    public SeniorFavoriteWidgetProvider() {
        super(1);
    }
}
