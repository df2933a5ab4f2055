/*
 * Small widget variant that passes 1 to the shared base, like the default provider.
 */
package com.sec.android.widgetapp.favoriteswidget;

public class SeniorFavoriteWidgetProviderSmall extends SeniorFavoriteWidgetProviderBase {

    public SeniorFavoriteWidgetProviderSmall() {
        super(1);
    }
}
