/*
 * Checks small contact rules under Robolectric: how a display name is split, how colour rows map
 * to background resources, that the cell editor returns the action it was opened with, how a phone
 * list finds an index by id, and how a lookup key becomes a contact URI. Each test stands alone on
 * the context and helpers it inherits from AppCase.
 */
package com.velnelia.mecontacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.velnelia.mecontacts.compatibility.Common;
import com.velnelia.mecontacts.compatibility.PhoneListBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactRulesTest extends AppCase {

    @Test
    public void namesSplitOnEachSpace() {
        assertArrayEquals(new String[] {"Ann", "Lee"}, Utils.getNameParts("Ann Lee"));
        assertArrayEquals(new String[] {"Madonna"}, Utils.getNameParts("Madonna"));
        // Splitting happens on every single space, so a double space yields an empty middle part
        // rather than being collapsed.
        assertArrayEquals(new String[] {"Ann", "", "Lee"}, Utils.getNameParts("Ann  Lee"));
    }

    @Test
    public void eachColourRowGivesTheColourItNames() {
        String[] names = context.getResources().getStringArray(R.array.colours);
        // The string array and the enum must stay the same length and in the same order, because
        // row i of the array must name constant i, compared ignoring case.
        assertEquals(CellEditor.BackgroundResource.values().length, names.length);
        for (int row = 0; row < names.length; row++)
            assertTrue(names[row], CellEditor.BackgroundResource.getFromRowId(row).name().equalsIgnoreCase(names[row]));
        // Row 8 is pinned to TRANSPARENT on its own, apart from the name check above.
        assertEquals(CellEditor.BackgroundResource.TRANSPARENT, CellEditor.BackgroundResource.getFromRowId(8));
    }

    @Test
    public void theCellEditorHandsBackTheActionItWasGivenAndUnknownOnesAsDefault() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        MeContacts main = launch();
        // Each pair is {action sent, action expected back}: 0 to 3 come back unchanged, while 7,
        // not a known action, comes back as 0.
        int[][] actions = {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {7, 0}};
        for (int[] action : actions) {
            Bundle bundle = new Bundle();
            bundle.putInt("PersonId", (int) anna);
            bundle.putString("ContactKey", "anna-key");
            bundle.putInt("Action", action[0]);
            Intent intent = new Intent(main, CellEditor.class).putExtra("CellEditorBundle", bundle);
            CellEditor editor = Robolectric.buildActivity(CellEditor.class, intent).setup().get();
            // Two clicks on next step the editor to the point where it sets its result; -1 in the
            // read below means the Action extra was missing.
            editor.findViewById(R.id.next).performClick();
            editor.findViewById(R.id.next).performClick();
            assertEquals(action[1], shadowOf(editor).getResultIntent().getIntExtra("Action", -1));
        }
    }

    @Test
    public void getIndexGivesTheLastPhoneWithTheIdOrMinusOne() {
        PhoneListBase phones = new PhoneListBase();
        phones.add(new Phone(5, 2, "1", "Mobile"));
        phones.add(new Phone(6, 1, "2", "Home"));
        phones.add(new Phone(5, 3, "3", "Work"));
        // Id 5 sits at indexes 0 and 2, and the later one, 2, is returned; an id absent from the
        // list gives -1.
        assertEquals(2, phones.getIndex(5));
        assertEquals(1, phones.getIndex(6));
        assertEquals(-1, phones.getIndex(7));
    }

    @Test
    public void aLookupKeyFindsTheContactsCurrentIdElseTheGivenIdIsKept() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        // A key that finds a contact gives that contact's real id and ignores the passed 99; an
        // unknown or null key falls back to 99.
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, anna),
                Common.getPersonUri(context, "anna-key", 99));
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 99),
                Common.getPersonUri(context, "gone-key", 99));
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 99),
                Common.getPersonUri(context, null, 99));
    }
}
