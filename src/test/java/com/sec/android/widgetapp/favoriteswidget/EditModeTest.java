/*
 * Checks edit mode on one small widget with one contact ready: the edit button, the lock that
 * drops taps right after it, and removing a slot through RemoveDialogActivity. Taps and button
 * clicks start services that Launcher runs in order, and edit() waits 500 ms so that the next tap
 * is not dropped. Removal tests store a row, enter edit mode, tap the stored slot and press a
 * dialog button, then check the rows, the edit flag and the labels.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditModeTest {

    private final Launcher launcher = new Launcher();
    private int id;
    private long[] ann;

    @Before
    public void addWidget() {
        id = launcher.add(SeniorFavoriteWidgetProviderSmall.class, R.layout.grid_widget_main_small);
        ann = launcher.addContact("Ann Lee", "Lee, Ann", "555 0101", Phone.TYPE_MOBILE);
    }

    /**
     * The 500 ms wait lets the tap lock expire; tapWhileTheEditLockIsHeldIsDropped shows that a
     * tap inside it starts nothing.
     */
    private void edit() {
        launcher.tapEdit(id);
        launcher.runServices();
        launcher.idleFor(500);
    }

    @Test
    public void editButtonTogglesEditModeAndRelabels() {
        // With no stored entries, the edit button only shows the help toast, and the flag and the
        // "Edit" label stay as they were.
        edit();
        assertEquals(launcher.context.getString(R.string.help_edit), ShadowToast.getTextOfLatestToast());
        assertFalse(SeniorSettingManager.getEditFlag(launcher.context, id, false));
        assertEquals("Edit", launcher.editLabel(id));

        launcher.store(id, 0, ann, "Ann Lee", "Lee, Ann");
        // With one stored entry, the same button turns edit mode on, relabels it "Done", reloads
        // the grid and shows the slot's delete button.
        edit();
        assertTrue(SeniorSettingManager.getEditFlag(launcher.context, id, false));
        assertEquals("Done", launcher.editLabel(id));
        assertTrue(launcher.reloads.contains(id + ":" + R.id.gridview_small));
        assertEquals(View.VISIBLE, launcher.slot(id, 0).findViewById(R.id.delete_button).getVisibility());

        // The grid's loading view asks the provider to relabel the button from the stored flag.
        SeniorSettingManager.setEditFlag(launcher.context, id, false);
        // The loading view is requested from a freshly bound factory; idle and runServices let
        // what it posts and starts complete before the label is read.
        launcher.factory(id).getLoadingView();
        launcher.idle();
        launcher.runServices();
        assertEquals("Edit", launcher.editLabel(id));
    }

    @Test
    public void tapWhileTheEditLockIsHeldIsDropped() {
        launcher.tapEdit(id);
        launcher.runServices();
        // This tap comes before any idleFor, so the lock is still held and no activity is started.
        launcher.tap(id, 1);
        launcher.runServices();
        assertNull(shadowOf(launcher.context).getNextStartedActivity());

        // After 500 ms the same tap on empty slot 1 reaches the add flow's selector.
        launcher.idleFor(500);
        launcher.tap(id, 1);
        launcher.runServices();
        assertEquals(SeniorContactSelector.class.getName(),
                shadowOf(launcher.context).getNextStartedActivity().getComponent().getClassName());
    }

    private Activity removeDialogFor(int position) {
        // In edit mode, a tap on a stored slot starts RemoveDialogActivity with the widget id,
        // position and row count.
        launcher.tap(id, position);
        launcher.runServices();
        Intent remove = shadowOf(launcher.context).getNextStartedActivity();
        assertEquals(RemoveDialogActivity.class.getName(), remove.getComponent().getClassName());
        return Robolectric.buildActivity(RemoveDialogActivity.class, remove).create().get();
    }

    @Test
    public void removeConfirmedDeletesTheSlotAndEndsEditMode() {
        launcher.store(id, 0, ann, "Ann Lee", "Lee, Ann");
        edit();

        Activity remove = removeDialogFor(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // OK deletes the row for this widget and position, and idle lets the dismissal finish the
        // activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        launcher.idle();

        assertEquals(List.of(), launcher.stored(id));
        assertTrue(remove.isFinishing());
        // With no entries left, edit mode ends, the button reads "Edit" again and slot 0 shows the
        // empty-slot text.
        assertFalse(SeniorSettingManager.getEditFlag(launcher.context, id, false));
        assertEquals("Edit", launcher.editLabel(id));
        assertEquals("Add favourite", launcher.slotText(id, 0));
    }

    @Test
    public void removeCancelledDeletesNothing() {
        launcher.store(id, 2, ann, "Ann Lee", "Lee, Ann");
        edit();

        Activity remove = removeDialogFor(2);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        launcher.idle();

        assertEquals(List.of("2:Ann Lee:Mobile"), launcher.stored(id));
        assertTrue(remove.isFinishing());
    }
}
