/*
 * Plays the launcher, the system and the contacts app around the widgets for the tests: it adds
 * and hosts widgets, applies the app's partial updates to them, records which grids are told to
 * reload, binds the grids' RemoteViews services and taps their cells, runs the services the app
 * starts, and fills the contacts stand-in.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.internal.appwidget.IAppWidgetService;

import contactsprovider.ContactsStandInProvider;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

final class Launcher {

    final Application context = RuntimeEnvironment.getApplication();
    final ContentResolver contacts = context.getContentResolver();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    /** Each grid the app told to reload, as "widget id:view id". */
    final List<String> reloads = new ArrayList<>();
    private final Map<Integer, View> hosted = new HashMap<>();

    Launcher() {
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        // The background refresh runs when it is started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SeniorSettingManager.EditmodeCheck = false;
        // Each test is a fresh process, with no contacts observer yet.
        ReflectionHelpers.setStaticField(SeniorFavoriteWidgetProviderBase.class, "observer", null);
        ReflectionHelpers.setField(AppWidgetManager.getInstance(context), "mService",
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IAppWidgetService.class },
                        (proxy, method, args) -> {
                            if (method.getName().equals("partiallyUpdateAppWidgetIds")) {
                                for (int id : (int[]) args[1]) {
                                    ((RemoteViews) args[2]).reapply(context, hosted.get(id));
                                }
                            } else if (method.getName().equals("notifyAppWidgetViewDataChanged")) {
                                for (int id : (int[]) args[1]) {
                                    reloads.add(id + ":" + args[2]);
                                }
                            }
                            return method.getReturnType() == boolean.class ? false : null;
                        }));
    }

    /** Adds a widget as the launcher does and hosts the views its provider gives it. */
    int add(Class<? extends AppWidgetProvider> provider, int layout) {
        int id = widgets.createWidget(provider, layout);
        Map<Integer, Object> infos = ReflectionHelpers.getField(widgets, "widgetInfos");
        RemoteViews views = ReflectionHelpers.getField(infos.get(id), "lastRemoteViews");
        AppWidgetHostView host = new AppWidgetHostView(context);
        View content = views.apply(context, host);
        host.addView(content);
        hosted.put(id, content);
        return id;
    }

    View widget(int id) {
        return hosted.get(id);
    }

    String editLabel(int id) {
        return ((TextView) widget(id).findViewById(R.id.edit_text)).getText().toString();
    }

    GridView grid(int id) {
        View grid = widget(id).findViewById(R.id.gridview_small);
        return (GridView) (grid != null ? grid : widget(id).findViewById(R.id.gridview_large));
    }

    /** The cell as the grid's adapter shows it. */
    View slot(int id, int position) {
        return grid(id).getAdapter().getView(position, null, grid(id));
    }

    String slotText(int id, int position) {
        return ((TextView) slot(id, position).findViewById(R.id.add_name)).getText().toString();
    }

    /** Binds the grid's RemoteViews service from the adapter intent the provider set. */
    RemoteViewsService.RemoteViewsFactory factory(int id) {
        Intent intent = ((RemoteViewsAdapter) grid(id).getAdapter()).getRemoteViewsServiceIntent();
        try {
            Class<? extends RemoteViewsService> service = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(RemoteViewsService.class);
            RemoteViewsService.RemoteViewsFactory factory =
                    Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
            factory.onCreate();
            return factory;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a cell: the collection item framed as the host frames it, clicked in the grid. */
    void tap(int id, int position) {
        RemoteViewsService.RemoteViewsFactory factory = factory(id);
        RemoteViews item = factory.getViewAt(position);
        factory.onDestroy();
        item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(item.apply(context, grid(id)));
        // The grid lays the frame out as its child.
        ReflectionHelpers.setField(frame, "mParent", grid(id));
        grid(id).performItemClick(frame, position, position);
        idle();
    }

    void tapEdit(int id) {
        View button = widget(id).findViewById(R.id.delete_mode_button_image_small);
        (button != null ? button : widget(id).findViewById(R.id.delete_mode_button_image_large)).performClick();
        idle();
    }

    /** Runs the services the app has started, in order, and returns the last intent. */
    Intent runServices() {
        Intent intent, last = null;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            Robolectric.buildService(SeniorEventProcessService.class, intent).create().get()
                    .onHandleIntent(intent);
            last = intent;
            idle();
        }
        return last;
    }

    void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A contact with one raw contact and one phone; returns its contact, raw contact and phone ids. */
    long[] addContact(String primary, String alternative, String number, int type) {
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME_PRIMARY, primary);
        values.put(Contacts.DISPLAY_NAME_ALTERNATIVE, alternative);
        long contact = ContentUris.parseId(contacts.insert(Contacts.CONTENT_URI, values));
        values.clear();
        values.put(RawContacts.CONTACT_ID, contact);
        long raw = ContentUris.parseId(contacts.insert(RawContacts.CONTENT_URI, values));
        long phone = addPhone(raw, number, type, 0);
        idle();
        return new long[] { contact, raw, phone };
    }

    /** A phone of a raw contact, super-primary when the flag is 1; returns its data id. */
    long addPhone(long raw, String number, int type, int superPrimary) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, type);
        values.put(Data.IS_SUPER_PRIMARY, superPrimary);
        return ContentUris.parseId(contacts.insert(Data.CONTENT_URI, values));
    }

    /** Stores a favourite as the add flow does, without its photo. */
    void store(int id, int position, long[] contact, String primary, String alternative) {
        ContentValues values = new ContentValues();
        values.put("widget_id", id);
        values.put("position", position);
        values.put("contact_id", contact[0]);
        values.put("raw_contact_id", contact[1]);
        values.put("data_id", contact[2]);
        values.put("type", "Mobile");
        values.put("display_name", alternative);
        values.put("display_name_primary", primary);
        SeniorFavoriteDBControl db = new SeniorFavoriteDBControl(context);
        db.insert(values);
        db.close();
    }

    /** The stored favourite rows of a widget as "position:display_name_primary:type". */
    List<String> stored(int id) {
        List<String> rows = new ArrayList<>();
        SeniorFavoriteDBControl db = new SeniorFavoriteDBControl(context);
        android.database.Cursor cursor = db.idQuery("widget_id = " + id);
        while (cursor.moveToNext()) {
            rows.add(cursor.getInt(cursor.getColumnIndex("position")) + ":"
                    + cursor.getString(cursor.getColumnIndex("display_name_primary")) + ":"
                    + cursor.getString(cursor.getColumnIndex("type")));
        }
        cursor.close();
        db.close();
        return rows;
    }

    static Uri contactUri(long[] contact) {
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, contact[0]);
    }
}
