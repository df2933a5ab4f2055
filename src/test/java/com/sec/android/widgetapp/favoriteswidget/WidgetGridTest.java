/*
 * Checks how each widget size draws its grid of favourite slots. Each test adds a widget through
 * Launcher and stores a contact in one slot. It then reads the slot views back: their count, their
 * text, the photo's resource id, and the delete button's visibility. The last test also changes
 * the name display order and edit mode, then checks that a rebuilt slot follows both.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetGridTest {

    private final Launcher launcher = new Launcher();

    /**
     * Compares the resource the slot's photo drawable was created from, so an assertion checks
     * which thumbnail was picked rather than any pixels.
     */
    private int image(View slot) {
        return shadowOf(((ImageView) slot.findViewById(R.id.grid_contact_photo)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void smallWidgetsShowThreeSlots() {
        long[] ann = launcher.addContact("Ann Lee", "Lee, Ann", "555 0101", Phone.TYPE_MOBILE);
        // The default provider is expected to draw like the small one: the same small layout and
        // three slots. Each pass adds a new widget but stores the same contact.
        for (Class<? extends SeniorFavoriteWidgetProviderBase> provider : java.util.List.of(
                SeniorFavoriteWidgetProviderSmall.class, SeniorFavoriteWidgetProvider.class)) {
            int id = launcher.add(provider, R.layout.grid_widget_main_small);
            launcher.store(id, 1, ann, "Ann Lee", "Lee, Ann");

            assertEquals("Edit", launcher.editLabel(id));
            // Three slots means positions 0 to 2, so slots 0 and 2 stay empty around the contact
            // in slot 1.
            assertEquals(3, launcher.grid(id).getAdapter().getCount());
            assertEquals("Add favourite", launcher.slotText(id, 0));
            // An empty slot shows the add thumbnail as well as the "Add favourite" text.
            assertEquals(R.drawable.easy_contact_thumb_add_1, image(launcher.slot(id, 0)));
            assertEquals("Ann Lee", launcher.slotText(id, 1));
            assertEquals("Add favourite", launcher.slotText(id, 2));
        }
    }

    @Test
    public void largeWidgetShowsNineSlots() {
        int id = launcher.add(SeniorFavoriteWidgetProviderLarge.class, R.layout.grid_widget_main_large);
        // Position 8 is the last of the nine slots, 0 to 8, which checks that the large grid
        // reaches its end.
        launcher.store(id, 8, launcher.addContact("Bo Park", "Park, Bo", "555 0102", Phone.TYPE_HOME),
                "Bo Park", "Park, Bo");

        assertEquals("Edit", launcher.editLabel(id));
        assertEquals(9, launcher.grid(id).getAdapter().getCount());
        assertEquals("Add favourite", launcher.slotText(id, 0));
        assertEquals("Bo Park", launcher.slotText(id, 8));
    }

    @Test
    public void filledSlotFollowsDisplayOrderPhotoAndEditMode() {
        int id = launcher.add(SeniorFavoriteWidgetProviderLarge.class, R.layout.grid_widget_main_large);
        long[] ann = launcher.addContact("Ann Lee", "Lee, Ann", "555 0101", Phone.TYPE_MOBILE);
        launcher.store(id, 0, ann, "Ann Lee", "Lee, Ann");

        // For a contact id of 7, 7 % 5 is 2, so easy_contact_thumb_dummy_3 would be expected.
        View slot = launcher.slot(id, 0);
        // No photo: the placeholder is picked by contact id.
        assertEquals(new int[] { R.drawable.easy_contact_thumb_dummy_1, R.drawable.easy_contact_thumb_dummy_2,
                R.drawable.easy_contact_thumb_dummy_3, R.drawable.easy_contact_thumb_dummy_4,
                R.drawable.easy_contact_thumb_dummy_5 }[(int) (ann[0] % 5)], image(slot));
        // Outside edit mode the delete button is hidden but keeps its space.
        assertEquals(View.INVISIBLE, slot.findViewById(R.id.delete_button).getVisibility());

        // With display order 2, the slot is expected to show the alternative name "Lee, Ann"
        // instead of "Ann Lee".
        Settings.System.putInt(launcher.context.getContentResolver(), "android.contacts.DISPLAY_ORDER", 2);
        SeniorSettingManager.setEditFlag(launcher.context, id, true);
        // The slot is read again because the view taken above was drawn before the order and the
        // edit flag changed.
        slot = launcher.slot(id, 0);
        assertEquals("Lee, Ann", launcher.slotText(id, 0));
        assertEquals(View.VISIBLE, slot.findViewById(R.id.delete_button).getVisibility());
    }
}
