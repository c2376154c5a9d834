/*
 * Drives the contact pickers under Robolectric and checks what each one lists and hands back. A
 * picker activity is built with an action, or with a contact URI in its intent. The test then
 * reads its ListView adapter, clicks or filters rows, and compares the result code and result
 * intent recorded by the shadow against URIs built from the ids the contact helpers returned. Each
 * test seeds its own contacts before building the activity, so they exist when the activity loads
 * its list.
 */
package com.velnelia.mecontacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PickerTest extends AppCase {

    /**
     * Builds and fully sets up the picker for the given action, then idles so any work posted
     * during setup has run before the list is read.
     */
    private PickContactActivity picker(String action) {
        Intent intent = new Intent(context, PickContactActivity.class).setAction(action);
        PickContactActivity picker = Robolectric.buildActivity(PickContactActivity.class, intent).setup().get();
        idle();
        return picker;
    }

    /**
     * Casts each adapter row to ContactListItem and collects its text, so both order and filtering
     * can be compared as one array; a row of any other type would fail the cast.
     */
    private static String[] shown(ListView list) {
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((ContactListItem) list.getAdapter().getItem(i)).text;
        return names;
    }

    @Test
    public void singleSelectionListsContactsWithAPhoneByNameAndReturnsTheChosenPerson() {
        addContact("Zoe Young", "z", "555 0001");
        long bob = addContact("Bob Brown", "b", "555 0002");
        // No phone number is given here, so the expected list leaves this person out.
        addContact("No Phone", "n");
        addContact("anna Lee", "a", "555 0003");

        PickContactActivity picker = picker(PickContactActivity.SINGLE_SELECTION);
        ListView list = picker.getListView();
        // The expected order ignores case: "anna Lee" comes before "Bob Brown", although lowercase
        // 'a' follows uppercase 'B' in plain character order.
        assertArrayEquals(new String[] {"anna Lee", "Bob Brown", "Zoe Young"}, shown(list));

        // Row 1 of the sorted list is Bob, so the result URI must end in Bob's id.
        click(list, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath("" + bob).build(),
                shadowOf(picker).getResultIntent().getData());
    }

    @Test
    public void multipleSelectionReturnsTheChosenPeopleOnDoneAndTheFilterNarrowsTheList() {
        long anna = addContact("Anna Lee", "a", "555 0003");
        addContact("Bob Brown", "b", "555 0002");
        long zoe = addContact("Zoe Young", "z", "555 0001");

        PickContactActivity picker = picker(PickContactActivity.MULTIPLE_SELECTION);
        View done = picker.findViewById(R.id.ButtonDone);
        assertEquals(View.VISIBLE, done.getVisibility());
        // Pressing Done with nothing ticked yields RESULT_CANCELED, not an empty OK result.
        done.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        // A fresh picker is needed because the first one has already set its result.
        picker = picker(PickContactActivity.MULTIPLE_SELECTION);
        ListView list = picker.getListView();
        click(list, 0);
        click(list, 2);
        // "oun" matches only "Young", yet the ticks on rows 0 and 2 (Anna and Zoe) survive the
        // filter: Done still returns both, in list order, although only Zoe is shown.
        list.setFilterText("oun");
        idle();
        assertArrayEquals(new String[] {"Zoe Young"}, shown(list));
        picker.findViewById(R.id.ButtonDone).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<Uri> uris = shadowOf(picker).getResultIntent()
                .getParcelableArrayListExtra(PickContactActivity.class + ".PersonUris");
        assertEquals(2, uris.size());
        assertEquals("" + anna, uris.get(0).getLastPathSegment());
        assertEquals("" + zoe, uris.get(1).getLastPathSegment());
    }

    @Test
    public void phonePickerListsThePersonsNumbersAndReturnsTheChosenPhone() {
        long anna = addContact("Anna Lee", "a", "555 0003");
        long work = addPhone(anna, "555 9999");
        addContact("Bob Brown", "b", "555 0002");

        Intent intent = new Intent(context, PickContactPhoneActivity.class)
                .setData(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath("" + anna).build());
        PickContactPhoneActivity picker = Robolectric.buildActivity(PickContactPhoneActivity.class, intent).setup().get();
        ListView list = picker.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Rows here are plain strings: a type label, three spaces, then the number. Only Anna's
        // two numbers appear, because the data URI names her alone.
        assertEquals("Mobile   555 0003", list.getAdapter().getItem(0));
        assertEquals("Mobile   555 9999", list.getAdapter().getItem(1));

        list.setFilterText("9999");
        idle();
        // After filtering on "9999" the only row left is the second number, so position 0 picks
        // it. The result is a Phone data URI carrying that phone row's id, not the contact's id.
        click(list, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendPath("" + work).build(),
                shadowOf(picker).getResultIntent().getData());
    }
}
