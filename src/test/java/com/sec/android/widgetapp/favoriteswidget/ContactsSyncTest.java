package com.sec.android.widgetapp.favoriteswidget;

import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

    private final Launcher launcher = new Launcher();

    @Test
    public void contactChangesAreFollowedAndBothGridsReload() throws IOException {
        int small = launcher.add(SeniorFavoriteWidgetProviderSmall.class, R.layout.grid_widget_main_small);
        int large = launcher.add(SeniorFavoriteWidgetProviderLarge.class, R.layout.grid_widget_main_large);
        long[] ann = launcher.addContact("Ann Lee", "Lee, Ann", "555 0101", Phone.TYPE_MOBILE);
        long[] bo = launcher.addContact("Bo Park", "Park, Bo", "555 0102", Phone.TYPE_HOME);
        // Ann's favourite is her second number.
        ann[2] = launcher.addPhone(ann[1], "555 0201", Phone.TYPE_WORK, 0);
        launcher.store(small, 0, ann, "Ann Lee", "Lee, Ann");
        launcher.store(large, 3, bo, "Bo Park", "Park, Bo");
        launcher.reloads.clear();
        // Two widgets share a single observer on Contacts.CONTENT_URI.
        assertEquals(1, shadowOf(launcher.contacts).getContentObservers(Contacts.CONTENT_URI).size());

        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME_PRIMARY, "Ann Kim");
        values.put(Contacts.DISPLAY_NAME_ALTERNATIVE, "Kim, Ann");
        launcher.contacts.update(Launcher.contactUri(ann), values, null, null);
        values.clear();
        values.put(Data.RAW_CONTACT_ID, ann[1]);
        values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        values.put(Photo.PHOTO, launcher.context.getResources()
                .openRawResource(R.drawable.easy_contact_thumb_dummy_3).readAllBytes());
        // A photo data row on Ann's raw contact gives her a thumbnail, so the refreshed slot can
        // show a bitmap.
        launcher.contacts.insert(Data.CONTENT_URI, values);
        // Bo's raw contact is joined into a new contact.
        long[] joined = launcher.addContact("Bo Park-Lee", "Park-Lee, Bo", "555 0103", Phone.TYPE_WORK);
        values.clear();
        values.put(RawContacts.CONTACT_ID, joined[0]);
        // Moving Bo's raw contact to the new contact changes its contact id; the row takes the new
        // contact's name but keeps "Home", since its data_id still points at Bo's first phone.
        launcher.contacts.update(ContentUris.withAppendedId(RawContacts.CONTENT_URI, bo[1]), values, null, null);
        // idle delivers the change notifications to the observer, whose refresh then runs inline
        // on the overridden executor.
        launcher.idle();

        assertEquals(List.of("0:Ann Kim:Work"), launcher.stored(small));
        assertEquals(List.of("3:Bo Park-Lee:Home"), launcher.stored(large));
        assertTrue(launcher.reloads.contains(small + ":" + R.id.gridview_small));
        assertTrue(launcher.reloads.contains(large + ":" + R.id.gridview_large));
        View slot = launcher.slot(small, 0);
        assertTrue(((ImageView) slot.findViewById(R.id.grid_contact_photo)).getDrawable() instanceof BitmapDrawable);
        // The name shadow area shows once a photo is shown in the slot.
        assertEquals(View.VISIBLE, slot.findViewById(R.id.contact_name_shadow_area).getVisibility());

        // A refresh that reads Ann's display photo leaves no file open.
        int open = new File("/proc/self/fd").list().length;
        values.clear();
        values.put(Contacts.DISPLAY_NAME_PRIMARY, "Ann Lee");
        launcher.contacts.update(Launcher.contactUri(ann), values, null, null);
        launcher.idle();
        assertEquals(open, new File("/proc/self/fd").list().length);
    }

    @Test
    public void entryOfAGoneRawContactIsDropped() {
        int small = launcher.add(SeniorFavoriteWidgetProviderSmall.class, R.layout.grid_widget_main_small);
        long[] ann = launcher.addContact("Ann Lee", "Lee, Ann", "555 0101", Phone.TYPE_MOBILE);
        launcher.store(small, 1, ann, "Ann Lee", "Lee, Ann");

        // The row keeps raw_contact_id ann[1], and the refresh drops the row once that raw contact
        // is gone.
        launcher.contacts.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, ann[1]), null, null);
        launcher.idle();

        assertEquals(List.of(), launcher.stored(small));
    }

    @Test
    public void localeChangeRelabelsTypesAndReloadsOnHomeResume() {
        int small = launcher.add(SeniorFavoriteWidgetProviderSmall.class, R.layout.grid_widget_main_small);
        int large = launcher.add(SeniorFavoriteWidgetProviderLarge.class, R.layout.grid_widget_main_large);
        launcher.store(large, 0, launcher.addContact("Ann Lee", "Lee, Ann", "555 0101", Phone.TYPE_MOBILE),
                "Ann Lee", "Lee, Ann");
        launcher.reloads.clear();

        // setQualifiers changes the resource locale, so the type labels come out in German after
        // the locale broadcast.
        RuntimeEnvironment.setQualifiers("de");
        launcher.broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals(List.of("0:Ann Lee:Mobil"), launcher.stored(large));
        RuntimeEnvironment.setQualifiers("fr");
        // A configuration change relabels too; "Mobile" is the label under the French qualifier.
        launcher.broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertEquals(List.of("0:Ann Lee:Mobile"), launcher.stored(large));

        launcher.broadcast(new Intent("com.sec.android.intent.action.HOME_RESUME"));
        // The reload after HOME_RESUME is delayed on the main looper clock: nothing has reloaded
        // at 699 ms, and both grids have at 700 ms.
        launcher.idleFor(699);
        assertEquals(List.of(), launcher.reloads);
        launcher.idleFor(1);
        assertTrue(launcher.reloads.contains(small + ":" + R.id.gridview_small));
        assertTrue(launcher.reloads.contains(large + ":" + R.id.gridview_large));
    }

    @Test
    public void removedWidgetsLoseTheirEntriesAndTheLastStopsWatchingContacts() {
        // Three small widgets each store the same contact at position 0, so deleting one must not
        // touch the others' rows.
        int[] small = new int[3];
        long[] ann = launcher.addContact("Ann Lee", "Lee, Ann", "555 0101", Phone.TYPE_MOBILE);
        for (int i = 0; i < small.length; i++) {
            small[i] = launcher.add(SeniorFavoriteWidgetProviderSmall.class, R.layout.grid_widget_main_small);
            launcher.store(small[i], 0, ann, "Ann Lee", "Lee, Ann");
        }
        assertFalse(shadowOf(launcher.contacts).getContentObservers(Contacts.CONTENT_URI).isEmpty());

        // Deleting each of the first two small widgets removes only its own rows, and the third
        // keeps its row.
        for (int i = 0; i < 2; i++) {
            launcher.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                    .setClass(launcher.context, SeniorFavoriteWidgetProviderSmall.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, small[i]));
            assertEquals(List.of(), launcher.stored(small[i]));
        }
        assertEquals(List.of("0:Ann Lee:Mobile"), launcher.stored(small[2]));
        int large = launcher.add(SeniorFavoriteWidgetProviderLarge.class, R.layout.grid_widget_main_large);
        launcher.store(large, 0, ann, "Ann Lee", "Lee, Ann");
        // Disabling the small provider removes the contacts observer even though a large widget
        // with a stored row remains.
        launcher.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setClass(launcher.context, SeniorFavoriteWidgetProviderSmall.class));

        assertTrue(shadowOf(launcher.contacts).getContentObservers(Contacts.CONTENT_URI).isEmpty());
        // The next broadcast to the remaining large widget watches contacts again.
        launcher.broadcast(new Intent("com.sec.android.intent.action.HOME_RESUME"));
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME_PRIMARY, "Ann Kim");
        launcher.contacts.update(Launcher.contactUri(ann), values, null, null);
        launcher.idle();
        // The name update reached the large widget's row again, with its type kept.
        assertEquals(List.of("0:Ann Kim:Mobile"), launcher.stored(large));
    }
}
