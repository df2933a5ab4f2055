/*
 * Groups a finisher callback, context and favorites database helper, with no behavior.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.content.Context;

class UpdateFavoriteDBData {
Runnable finisher;
Context context;
SeniorFavoriteDBControl dbControll;

}
