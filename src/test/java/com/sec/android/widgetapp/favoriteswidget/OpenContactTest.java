/*
 * Checks when a tap on the favourites widget opens a contact's quick-contact screen and when it
 * opens nothing. Before each test, one contact is stored in slot 2 of a small widget. After each
 * test, the feature property read through CscFeature is cleared. Each test drives the widget
 * through Launcher, a tap, a broadcast or a dialog activity. It then reads the activities started
 * on the launcher's context, in order, through started().
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenContactTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own Launcher, widget id and
     * contact.
     */
    private final Launcher launcher = new Launcher();
    private int id;
    /**
     * The ids returned by addContact; element 0 goes out as the contact_id extra, and the whole
     * array builds the expected contact URI.
     */
    private long[] ann;

    @Before
    public void storeAnn() {
        id = launcher.add(SeniorFavoriteWidgetProviderSmall.class, R.layout.grid_widget_main_small);
        ann = launcher.addContact("Ann Lee", "Lee, Ann", "555 0101", Phone.TYPE_MOBILE);
        launcher.store(id, 2, ann, "Ann Lee", "Lee, Ann");
    }

    @After
    public void clearFeature() {
        System.clearProperty("CscFeature_Contact_ReplacePackageAs");
    }

    private Intent started() {
        // Robolectric hands out each started intent once, in start order, and gives null when none
        // is left; that null is what the empty cases assert.
        return shadowOf(launcher.context).getNextStartedActivity();
    }

    @Test
    public void tapOnFilledSlotOpensQuickContact() {
        launcher.tap(id, 2);
        // The started activity is checked only after runServices, so the tap's result is expected
        // to reach it through the launcher's services.
        launcher.runServices();

        Intent quick = started();
        assertEquals("com.android.contacts.action.QUICK_CONTACT", quick.getAction());
        assertEquals(Launcher.contactUri(ann), quick.getData());
        // A start from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, or Android
        // refuses it.
        assertTrue((quick.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void dialogShowAndSelectorOpenTheStoredSlotWithTheReplacedPackagesAction() {
        // With the feature set, the action's package prefix changes from com.android.contacts to
        // the value given here.
        System.setProperty("CscFeature_Contact_ReplacePackageAs", "com.android.jcontacts");
        Intent slot = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("position", 2);
        Robolectric.buildActivity(SeniorDialogShow.class, slot).create();
        // The selector finds the slot filled when it was filled after the tap.
        Robolectric.buildActivity(SeniorContactSelector.class, slot).create();

        // Two intents are expected, from the dialog and then from the selector, with the same
        // action and the same contact URI.
        for (int i = 0; i < 2; i++) {
            Intent quick = started();
            assertEquals("com.android.jcontacts.action.QUICK_CONTACT", quick.getAction());
            assertEquals(Launcher.contactUri(ann), quick.getData());
        }
    }

    @Test
    public void nothingOpensInEditModeOrForAnEmptySlot() {
        SeniorSettingManager.setEditFlag(launcher.context, id, true);
        // A cell drawn before edit mode began still sends ITEM_VIEW.
        launcher.broadcast(new Intent(launcher.context, SeniorFavoriteWidgetProviderSmall.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("position", 2)
                .putExtra("contact_id", ann[0]).putExtra("ACTION_MODE", "ITEM_VIEW"));
        // The service does receive the ITEM_VIEW request, yet the edit flag keeps any activity
        // from starting.
        assertEquals("ITEM_VIEW", launcher.runServices().getStringExtra("ACTION_MODE"));
        assertNull(started());

        // Only slot 2 holds a contact, so position 0 is empty and the dialog must start nothing.
        Robolectric.buildActivity(SeniorDialogShow.class, new Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("position", 0)).create();
        assertNull(started());
    }
}
