/*
 * Tests the edit-grids flow that fills or changes cells. A tap in edit mode starts the in-app or
 * Android contact picker, then the phone picker and CellEditor. child runs each of these in turn
 * and hands its result back to MeContacts, which saves the cell row and redraws the cell. Other
 * tests cover drawing a cell without a usable photo and filling empty cells in order from a
 * multiple pick.
 */
package com.velnelia.mecontacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.velnelia.mecontacts.database.CellsDbAdapter;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CellEditTest extends AppCase {

    /** Runs the activity the parent started, lets the test work in it, returns its result. */
    interface Step<T extends Activity> { void in(T activity); }

    <T extends Activity> T child(Activity parent, Class<T> type, Step<T> step) {
        // Takes the next intent started for a result, so the children must be run in the order the
        // parent starts them.
        Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The child is built from a copy of the started intent and run through setup, so it sees
        // the extras the parent added.
        T child = Robolectric.buildActivity(type, new Intent(started)).setup().get();
        idle();
        step.in(child);
        returnResult(parent, started, child);
        return child;
    }

    private Cursor cellRow(MeContacts activity, int cellNo) {
        CellsDbAdapter cells = new CellsDbAdapter(context).open();
        Cursor c = cells.fetchAllCellsForGrid(activity.activeGrid.id);
        // The cursor is taken to be on its first row when it is not empty, then stepped forward
        // until cell_no matches; the row is returned open at that position.
        for (boolean ok = c.getCount() > 0; ok; ok = c.moveToNext())
            if (c.getInt(c.getColumnIndexOrThrow("cell_no")) == cellNo)
                return c;
        throw new AssertionError("no row for cell " + cellNo);
    }

    @Test
    public void aPickedContactGoesIntoTheTappedEmptyCell() {
        // Two numbers give the phone picker a choice; row 1 is 555 9999.
        long anna = addContact("Anna Lee", "anna-key", "555 0003", "555 9999");
        MeContacts activity = launch();
        clickMenu(activity, "Edit grids");
        // In edit mode, a tap on an empty cell starts the contact picker.
        tap(activity.activeGrid.getContactView(5));

        child(activity, PickContactActivity.class, picker -> {
            click(picker.getListView(), 0);
        });
        child(activity, PickContactPhoneActivity.class, phonePicker -> {
            click(phonePicker.getListView(), 1);
        });
        child(activity, CellEditor.class, editor -> {
            Spinner phones = (Spinner) editor.findViewById(R.id.SpinnerPhone);
            assertEquals(2, phones.getCount());
            // The editor preselects the phone chosen in the picker and fills line_1 with the first
            // name; the photo box is disabled because Anna has no photo.
            assertEquals(1, phones.getSelectedItemPosition());
            assertEquals("Anna", ((EditText) editor.findViewById(R.id.line_1)).getText().toString());
            assertFalse(editor.findViewById(R.id.CheckBoxUseAndroidPhoto).isEnabled());
            // next is pressed twice: the first press leaves the labels page for the phone and
            // action page, and the second saves and finishes.
            editor.findViewById(R.id.next).performClick();
            editor.findViewById(R.id.next).performClick();
        });

        Cell cell = activity.activeGrid.getContactView(5);
        assertTrue(cell.hasContact());
        assertEquals("Anna", cell.getContact().label1);
        // The full name is split, so "Anna" and "Lee" become the two labels.
        assertEquals("Lee", cell.getContact().label2);
        assertNotNull(cell.getDrawable());
        Cursor row = cellRow(activity, 5);
        assertEquals(anna, row.getLong(row.getColumnIndexOrThrow("person_id")));
        assertEquals("anna-key", row.getString(row.getColumnIndexOrThrow("contact_key")));
        // The stored number is expected with a leading space before 555 9999.
        assertEquals(" 555 9999", row.getString(row.getColumnIndexOrThrow("phone_no")));
        assertEquals("Anna", row.getString(row.getColumnIndexOrThrow("label1")));
        // Action 0, the default, is saved when no option is changed.
        assertEquals(0, row.getInt(row.getColumnIndexOrThrow("action")));
    }

    @Test
    public void theAndroidPickersContactIsUsedAndAContactWithoutPhoneGetsNoCell() {
        long ben = addContact("Ben", "ben-key", "555 0004");
        long nophone = addContact("No Phone", "np-key");
        MeContacts activity = launch();
        // The Android picker setting is written after launch and still applies to the tap.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_adv_use_android_contact_picker", true).commit();
        clickMenu(activity, "Edit grids");

        // The phoneless contact is tried first; its cell must stay empty, so Ben's attempt then
        // uses the same cell 0.
        for (long person : new long[] {nophone, ben}) {
            tap(activity.activeGrid.getContactView(0));
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
            // receiveResult delivers the chosen contact's uri as the system picker's result.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person)));
            child(activity, CellEditor.class, editor -> {
                editor.findViewById(R.id.next).performClick();
                editor.findViewById(R.id.next).performClick();
            });
            if (person == nophone) {
                // A contact without a phone gets a toast and no cell, even after the editor has
                // finished.
                assertEquals(context.getString(R.string.msg_phoneless_contacts), ShadowToast.getTextOfLatestToast());
                assertFalse(activity.activeGrid.getContactView(0).hasContact());
            }
        }
        Cell cell = activity.activeGrid.getContactView(0);
        assertEquals("Ben", cell.getContact().label1);
        // getString(8) reads the phone number column, which again starts with a space.
        assertEquals(" 555 0004", cellRow(activity, 0).getString(8));
    }

    @Test
    public void editingAFilledCellSavesAndRedrawsIt() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        long work = addPhone(anna, "555 9999");
        addPhoto(anna);
        MeContacts launched = launch();
        // The cell is added after a first launch, once activeGrid.id is known; a second launch
        // then loads it.
        new CellsDbAdapter(context).open().createCell(launched.activeGrid.id, 2, 0xFF89D787, (int) anna, "Anna", "", 0, true, "anna-key", "555 0003", 0);
        MeContacts activity = launch();
        clickMenu(activity, "Edit grids");
        tap(activity.activeGrid.getContactView(2));
        // On a filled cell, the edit-mode tap shows a dialog whose first item opens CellEditor.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        child(activity, CellEditor.class, editor -> {
            CheckBox photo = (CheckBox) editor.findViewById(R.id.CheckBoxUseAndroidPhoto);
            assertTrue(photo.isEnabled());
            assertTrue(photo.isChecked());
            // Clicking the enabled, checked photo box clears it, so use_photo is saved as 0.
            photo.performClick();
            // The stored colour 0xFF89D787 shows as spinner position 2; choosing position 1 below
            // saves 0xFF9FC0DF.
            assertEquals(2, ((Spinner) editor.findViewById(R.id.SpinnerBgColour)).getSelectedItemPosition());
            ((EditText) editor.findViewById(R.id.line_1)).setText("Annie");
            ((EditText) editor.findViewById(R.id.line_2)).setText("Work");
            ((Spinner) editor.findViewById(R.id.SpinnerBgColour)).setSelection(1);
            editor.findViewById(R.id.next).performClick();
            ((Spinner) editor.findViewById(R.id.SpinnerPhone)).setSelection(1);
            ((RadioButton) editor.findViewById(R.id.cell_action_opt3)).setChecked(true);
            editor.findViewById(R.id.next).performClick();
        });

        Contact contact = activity.activeGrid.getContactView(2).getContact();
        assertEquals("Annie", contact.label1);
        assertEquals(2, contact.action);
        Cursor row = cellRow(activity, 2);
        assertEquals("Annie", row.getString(row.getColumnIndexOrThrow("label1")));
        assertEquals("Work", row.getString(row.getColumnIndexOrThrow("label2")));
        assertEquals(0xFF9FC0DF, row.getInt(row.getColumnIndexOrThrow("bgcolour")));
        // Choosing the second phone stores the work phone's id and number.
        assertEquals(work, row.getLong(row.getColumnIndexOrThrow("phone_id")));
        assertEquals(" 555 9999", row.getString(row.getColumnIndexOrThrow("phone_no")));
        assertEquals(0, row.getInt(row.getColumnIndexOrThrow("use_photo")));
        assertEquals(2, row.getInt(row.getColumnIndexOrThrow("action")));
    }

    @Test
    public void aCellWithoutAUsablePhotoIsDrawnOnItsColourWithDarkText() throws Exception {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        // An empty jpg at the contact's photo path in the storage folder is not a usable photo, so
        // the cell is drawn on its colour.
        new File(Environment.getExternalStorageDirectory(), "mecontacts/contact_" + anna + ".jpg").createNewFile();
        new CellsDbAdapter(context).open().createCell(1, 2, 0xFF9FC0DF, (int) anna, "Anna", "", 0, true, "anna-key", "555 0003", 0);
        MeContacts activity = launch();

        // Layer 1 of the cell drawable is the text bitmap; every pixel with non-zero alpha must
        // have a red value of at most 127 to count as dark.
        LayerDrawable cell = (LayerDrawable) activity.activeGrid.getContactView(2).getDrawable();
        Bitmap text = ((BitmapDrawable) cell.getDrawable(1)).getBitmap();
        int drawn = 0, light = 0;
        for (int x = 0; x < text.getWidth(); x++)
            for (int y = 0; y < text.getHeight(); y++)
                if (Color.alpha(text.getPixel(x, y)) > 0) {
                    drawn++;
                    if (Color.red(text.getPixel(x, y)) > 127)
                        light++;
                }
        // Requiring drawn > 0 makes sure some text was painted, so that zero light pixels is a
        // real result.
        assertTrue(drawn > 0);
        assertEquals(0, light);
    }

    @Test
    public void addContactsFillsTheEmptyCellsInOrder() {
        long anna = addContact("Anna Lee", "a", "555 0003");
        addContact("Bob Brown", "b", "555 0002");
        long zoe = addContact("Zoe Young", "z", "555 0001");
        MeContacts launched = launch();
        // Cell 0 already holds a contact, so the added contacts must skip it.
        new CellsDbAdapter(context).open().createCell(launched.activeGrid.id, 0, 0, 99, "Old", "", 0, false, "old", "1", 0);
        MeContacts activity = launch();
        clickMenu(activity, "Edit grids");
        clickMenu(activity, "Add contacts");

        child(activity, PickContactActivity.class, picker -> {
            assertEquals(PickContactActivity.MULTIPLE_SELECTION, picker.getIntent().getAction());
            // Rows 0 and 2 select Anna and Zoe and leave Bob out.
            click(picker.getListView(), 0);
            click(picker.getListView(), 2);
            picker.findViewById(R.id.ButtonDone).performClick();
        });

        assertEquals("Old", activity.activeGrid.getContactView(0).getContact().label1);
        assertEquals(anna, activity.activeGrid.getContactView(1).getContact().id);
        // Anna and Zoe fill cells 1 and 2 in pick order, and cell 3 stays empty.
        assertEquals(zoe, activity.activeGrid.getContactView(2).getContact().id);
        assertFalse(activity.activeGrid.getContactView(3).hasContact());
        // getString(9) reads the first-name label saved for Zoe.
        assertEquals("Zoe", cellRow(activity, 2).getString(9));
    }
}
