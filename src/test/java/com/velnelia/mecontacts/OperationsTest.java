/*
 * Runs the advanced operations from the preferences screen. Export writes an XML backup into the
 * mecontacts folder, and Import reads it back and adds its grids. Reset wipes the app back to its
 * seed grid, and Resync relinks cells to contacts by phone number. Each operation is opened from
 * the main screen's Preferences menu, pressed under Advanced operations and confirmed, then judged
 * by its toast and by what the grid and cell tables hold.
 */
package com.velnelia.mecontacts;

import static com.velnelia.mecontacts.SettingsTest.confirm;
import static com.velnelia.mecontacts.SettingsTest.press;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.velnelia.mecontacts.database.CellsDbAdapter;
import com.velnelia.mecontacts.database.GridsDbAdapter;
import com.velnelia.mecontacts.preferences.PreferencesActivity;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OperationsTest extends AppCase {
    /**
     * Path of the backup file in the mecontacts folder on external storage, set afresh before each
     * test.
     */
    private File backup;

    @org.junit.Before
    public void backupFile() {
        backup = new File(Environment.getExternalStorageDirectory(), "mecontacts/backup.xml");
    }

    private PreferencesActivity settings(MeContacts activity) {
        clickMenu(activity, "Preferences");
        return Robolectric.buildActivity(PreferencesActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Presses the operation under Advanced operations and confirms its dialog, using the helpers
     * from SettingsTest.
     */
    private void operation(PreferencesActivity settings, String title) {
        confirm(press(settings, "Advanced operations", title));
    }

    /**
     * Overwrites the backup file with the given text, so the next Import reads it.
     */
    private void write(String xml) throws Exception {
        FileWriter writer = new FileWriter(backup);
        writer.write(xml);
        writer.close();
    }

    /**
     * Counts the rows in the grid table and closes the cursor.
     */
    private int gridCount() {
        Cursor grids = new GridsDbAdapter(context).open().fetchAllGrids();
        int count = grids.getCount();
        grids.close();
        return count;
    }

    @Test
    public void exportWritesTheBackupAndImportAddsItsGrids() {
        // The ampersands in the grid and cell names must survive the XML export and import
        // unchanged.
        long grid = new GridsDbAdapter(context).open().createGrid("Tom & Jerry", 4, 5, 0);
        new CellsDbAdapter(context).open().createCell((int) grid, 2, 0, 5, "A&B", "", 7, false, "k", "555", 1);
        MeContacts activity = launch();
        PreferencesActivity settings = settings(activity);

        operation(settings, "Export");
        assertEquals("Data exported to the mecontacts folder", ShadowToast.getTextOfLatestToast());
        // Exactly one .xml file ends up in the folder.
        File[] files = backup.getParentFile().listFiles((dir, name) -> name.endsWith(".xml"));
        assertEquals(1, files.length);

        operation(settings, "Import");
        // Import adds the exported grids beside the existing ones rather than replacing them, so
        // each name appears twice, the cell count goes from 1 to 2, and the main screen is
        // finishing.
        assertEquals("2 grid(s) were imported succesfully", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        Cursor grids = new GridsDbAdapter(context).open().fetchAllGrids();
        StringBuilder names = new StringBuilder();
        while (grids.moveToNext())
            names.append(grids.getString(1)).append(';');
        assertEquals("Friends;Tom & Jerry;Friends;Tom & Jerry;", names.toString());
        assertEquals(2, new CellsDbAdapter(context).open().getCellCount());
    }

    @Test
    public void importReportsAMissingOrInvalidFileAndRejectsACellOfAnUnknownGrid() throws Exception {
        PreferencesActivity settings = settings(launch());
        operation(settings, "Import");
        assertEquals("No backup file was found in the mecontacts folder", ShadowToast.getTextOfLatestToast());

        // This file has no name on export-database and no rows, and Import reports it as invalid.
        write("<mecontacts><export-database>\n<table name=\"grids\"/></export-database></mecontacts>");
        operation(settings, "Import");
        assertEquals("Backup file is invalid", ShadowToast.getTextOfLatestToast());

        // The cell points at grid 2 while the file defines only grid 1, so the import fails and
        // adds nothing: the seeded grid stays alone and no cell is written.
        write("<mecontacts><export-database name=\"data\"><table name=\"grids\"><row>"
                + "<col name=\"_id\">1</col><col name=\"name\">Work</col><col name=\"cols\">3</col>"
                + "<col name=\"rows\">3</col><col name=\"style\">0</col><col name=\"position\">1</col>"
                + "</row></table><table name=\"cells\"><row><col name=\"grid_id\">2</col>"
                + "<col name=\"cell_no\">0</col><col name=\"person_id\">5</col><col name=\"phone_id\">7</col>"
                + "</row></table></export-database></mecontacts>");
        operation(settings, "Import");
        assertEquals("Problem importing data from backup file", ShadowToast.getTextOfLatestToast());
        assertEquals(1, gridCount());
        assertEquals(0, new CellsDbAdapter(context).open().getCellCount());
    }

    @Test
    public void resetRebuildsTheSeedGridAndClearsSettingsPhotosAndRecentCalls() throws Exception {
        new GridsDbAdapter(context).open().createGrid("Work", 3, 3, 0);
        // Seeds everything Reset must clear: an extra grid, a cell, a recent call, a stored photo
        // for person 5 and a changed setting.
        putCell(0, 5, "Anna", 7, "555", "k", 0);
        LastCalls lastCalls = new LastCalls(context);
        lastCalls.addLastCall(new CallInfo(5, 7, "555", "Anna", "", false));
        lastCalls.save();
        File photo = new File(backup.getParentFile(), "contact_5.jpg");
        Utils.savePicOnStorage(Utils.getMutableEmptyBitmap(), 5);
        MeContacts activity = launch();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_ui_cell_spacing", false).commit();

        // Reset leaves one grid with no cells, removes the photo, the recent calls and the
        // setting, and finishes the main screen.
        operation(settings(activity), "Reset");
        assertEquals("MeContacts has been reset", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(1, gridCount());
        assertEquals(0, new CellsDbAdapter(context).open().getCellCount());
        assertFalse(photo.exists());
        assertTrue(new LastCalls(context).getList().isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("pref_ui_cell_spacing"));
    }

    @Test
    public void resyncMatchesEachCellToAContactByItsNumber() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        long bob = addContact("Bob Brown", "bob-key", "555 0002");
        long bobToo = addContact("Bob Work", "bob-work-key", "555-0002");
        // Cell 0 has no key but Anna's exact number. Cell 1's number matches both Bob contacts
        // once spaces and dashes are ignored, and it ends on Bob Work, the contact its key names.
        // Cell 2 matches no contact.
        putCell(0, 99, "Anna", 7, "555 0003", null, 0);
        putCell(1, 98, "Bob", 8, "5550002", "bob-work-key", 0);
        putCell(2, 97, "Zed", 9, "555 0009", "zed-key", 0);
        MeContacts activity = launch();

        operation(settings(activity), "Resync contacts");
        assertEquals("Contacts resynchronised", ShadowToast.getTextOfLatestToast());
        Cursor cells = new CellsDbAdapter(context).open().fetchAllCellsForAllGrids();
        StringBuilder rows = new StringBuilder();
        // Rows are read before the first moveToNext, so this relies on the cursor already sitting
        // on its first row; an empty cursor skips the loop.
        for (boolean ok = cells.getCount() > 0; ok; ok = cells.moveToNext())
            rows.append(cells.getInt(cells.getColumnIndexOrThrow("person_id"))).append(' ')
                    .append(cells.getString(cells.getColumnIndexOrThrow("contact_key"))).append(';');
        cells.close();
        // Cells 0 and 1 take the current ids of Anna and Bob Work, while cell 2 keeps its old id
        // 97 and its key.
        assertEquals(anna + " anna-key;" + bobToo + " bob-work-key;97 zed-key;", rows.toString());
        assertTrue(bob != bobToo);
        // The running screen also shows Anna's current id in cell 0 after the resync.
        assertEquals(anna, activity.activeGrid.getContactView(0).getContact().id);
    }
}
