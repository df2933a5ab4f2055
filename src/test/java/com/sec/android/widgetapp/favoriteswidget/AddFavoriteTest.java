/*
 * Drives the add-favourite flow from a tap on an empty slot to a stored row, through the shared
 * Launcher. The tap's started service leads to SeniorContactSelector, then
 * SeniorShowOrCreateDialogActivity, whose list choice starts SeniorAddDialogActivity. Each test
 * then answers that activity's contacts request and checks the stored rows, the grid reloads, the
 * slot text and whether the activity finishes. Each step takes the next started activity from the
 * application's shadow, so the steps must run in this order.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddFavoriteTest {

    private final Launcher launcher = new Launcher();

    /** Taps an empty slot and goes through to the contacts app's request; item 0 creates, 1 selects. */
    private Activity addThrough(int id, int position, int choice) {
        launcher.tap(id, position);
        launcher.runServices();
        Intent selector = shadowOf(launcher.context).getNextStartedActivity();
        assertEquals(SeniorContactSelector.class.getName(), selector.getComponent().getClassName());
        // The selector and the choice dialog are only created, which is enough for each to start
        // the next activity.
        Robolectric.buildActivity(SeniorContactSelector.class, selector).create();
        Robolectric.buildActivity(SeniorShowOrCreateDialogActivity.class,
                shadowOf(launcher.context).getNextStartedActivity()).create();
        // The choice is a list item index: 0 leads to ACTION_INSERT and 1 to ACTION_PICK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        return Robolectric.buildActivity(SeniorAddDialogActivity.class,
                shadowOf(launcher.context).getNextStartedActivity()).create().get();
    }

    @Test
    public void selectedPhoneFillsTheTappedSlot() {
        int id = launcher.add(SeniorFavoriteWidgetProviderSmall.class, R.layout.grid_widget_main_small);
        // addContact returns the contact, raw contact and phone ids, so ann[2] is the phone's data
        // id that a pick returns.
        long[] ann = launcher.addContact("Ann Lee", "Lee, Ann", "555 0101", Phone.TYPE_MOBILE);

        Activity add = addThrough(id, 1, 1);
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_URI, pick.getData());
        // A pick answers with a Data URI of the phone row, which storeFavorite queries directly
        // for the contact, raw contact, type and label.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(Data.CONTENT_URI, ann[2])));

        // "Mobile" is the type label that Phone.getTypeLabel gives TYPE_MOBILE in the default
        // locale.
        assertEquals(List.of("1:Ann Lee:Mobile"), launcher.stored(id));
        // Launcher records each reload as "widget id:view id", so this checks that the small grid
        // was told to reload.
        assertTrue(launcher.reloads.contains(id + ":" + R.id.gridview_small));
        assertEquals("Ann Lee", launcher.slotText(id, 1));
        assertTrue(add.isFinishing());
    }

    @Test
    public void createdContactStoresItsSuperPrimaryPhone() {
        int id = launcher.add(SeniorFavoriteWidgetProviderLarge.class, R.layout.grid_widget_main_large);
        long[] bo = launcher.addContact("Bo Park", "Park, Bo", "555 0102", Phone.TYPE_HOME);
        // The added work phone is super-primary, so the IS_SUPER_PRIMARY DESC order puts it before
        // the home phone, and the row stores "Work".
        launcher.addPhone(bo[1], "555 0103", Phone.TYPE_WORK, 1);

        Activity add = addThrough(id, 4, 0);
        Intent insert = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(Contacts.CONTENT_URI, insert.getData());
        // A create answers with the contact's URI, whose id storeFavorite parses before reading
        // its phones.
        shadowOf(add).receiveResult(insert, Activity.RESULT_OK, new Intent().setData(Launcher.contactUri(bo)));
        assertEquals(List.of("4:Bo Park:Work"), launcher.stored(id));
    }

    @Test
    public void cancelledOrUnhandledChoiceStoresNothing() {
        int id = launcher.add(SeniorFavoriteWidgetProviderSmall.class, R.layout.grid_widget_main_small);
        Activity add = addThrough(id, 0, 1);
        // RESULT_CANCELED with null data fails the RESULT_OK check, so nothing is stored, yet the
        // activity still finishes.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(add.isFinishing());

        // No contacts app to create the contact.
        shadowOf(launcher.context).checkActivities(true);
        add = addThrough(id, 0, 0);
        assertEquals(launcher.context.getString(R.string.quickcontact_missing_app), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        // Neither attempt at position 0 left a row.
        assertEquals(List.of(), launcher.stored(id));
    }
}
