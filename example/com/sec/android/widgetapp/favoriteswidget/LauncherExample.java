/*
 * The start: plays the launcher's part in the Robolectric host. It registers the contacts
 * stand-in, adds one small and one large favourites widget, binds each widget's RemoteViews
 * service as a launcher does, and prints what each slot and the edit button show.
 * Run with: mvn -q test -Dtest=LauncherExample
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import contactsprovider.ContactsStandInProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

    @Test
    public void start() {
        Application context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(context));

        // The shadow manager plays the launcher here: createWidget adds a widget of the given
        // provider and layout, and getViewFor returns the view hosted for that id.
        int small = launcher.createWidget(SeniorFavoriteWidgetProviderSmall.class,
                R.layout.grid_widget_main_small);
        show("small", launcher.getViewFor(small), small, SeniorWidgetRemoteViewSmallService.class);
        int large = launcher.createWidget(SeniorFavoriteWidgetProviderLarge.class,
                R.layout.grid_widget_main_large);
        show("large", launcher.getViewFor(large), large, SeniorWidgetRemoteViewLargeService.class);
    }

    private static void show(String name, View widget, int appWidgetId,
            Class<? extends RemoteViewsService> service) {
        // The widget id is the only extra, and the same intent is passed both to the service build
        // and to onGetViewFactory, the way a host binds a collection's service.
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        // onCreate runs before getCount and getViewAt because a host calls it first; onDestroy
        // closes the same cycle once every slot has been printed.
        factory.onCreate();
        for (int position = 0; position < factory.getCount(); position++) {
            // Each item's RemoteViews is inflated in the hosted widget's context with no parent,
            // and only its add_name text is read.
            View slot = factory.getViewAt(position).apply(widget.getContext(), null);
            System.out.println(name + " widget, slot " + position + ": "
                    + ((TextView) slot.findViewById(R.id.add_name)).getText());
        }
        factory.onDestroy();
        // The edit button's text is read from the hosted widget view, not from the factory, so it
        // shows what the provider's own views set.
        System.out.println(name + " widget, edit button: "
                + ((TextView) widget.findViewById(R.id.edit_text)).getText());
    }
}
