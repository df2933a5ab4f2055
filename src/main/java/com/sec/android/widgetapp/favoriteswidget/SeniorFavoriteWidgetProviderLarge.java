/*
 * Large widget variant that configures the shared base class with the value 3.
 */
package com.sec.android.widgetapp.favoriteswidget;

public class SeniorFavoriteWidgetProviderLarge extends SeniorFavoriteWidgetProviderBase{
    public SeniorFavoriteWidgetProviderLarge() {
        super(3);
    }
}
