/*
 * Drives the grid list screen end to end. The main screen opens the list from its menu, each add
 * or edit runs a GridEdit activity whose result is handed back to the list, and context menu items
 * reorder or delete rows. Closing the list with Back returns its result to the main screen, which
 * must then reload the title, grid sizes, styles and flipper. The helpers read rows through the
 * list adapter and pick context menu entries by their title.
 */
package com.velnelia.mecontacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnelia.mecontacts.database.CellsDbAdapter;
import com.velnelia.mecontacts.database.GridsDbAdapter;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class GridListTest extends AppCase {

    /**
     * Builds each row's view from the adapter and joins the text1 labels with single spaces, so a
     * whole order can be compared as one string such as "Friends Home".
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text1)).getText()).append(' ');
        return names.toString().trim();
    }

    /** Runs the GridEdit the grid list started, with this name, size and style. */
    private void editGrid(GridList gridList, String expectName, String name, int size, int style) {
        // The grid list must have started GridEdit for a result; that intent is replayed into a
        // fresh GridEdit so the prefilled name can be checked before the form is changed and
        // confirmed.
        Intent started = shadowOf(gridList).getNextStartedActivityForResult().intent;
        GridEdit edit = Robolectric.buildActivity(GridEdit.class, started).setup().get();
        EditText nameText = (EditText) edit.findViewById(R.id.name);
        assertEquals(expectName, nameText.getText().toString());
        nameText.setText(name);
        ((Spinner) edit.findViewById(R.id.SpinnerGridSize)).setSelection(size);
        ((Spinner) edit.findViewById(R.id.SpinnerGridStyle)).setSelection(style);
        edit.findViewById(R.id.confirm).performClick();
        // The row only appears in the list once the edit's result is handed back to the grid list.
        returnResult(gridList, started, edit);
    }

    private void contextMenu(ListView list, int position, String item) {
        list.getAdapter().getView(position, null, list);
        list.showContextMenuForChild(list.getChildAt(position));
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        // Entries are matched by title, so every entry with that title is clicked; idle then lets
        // the chosen action finish before the list is read.
        for (int i = 0; i < items.getCount(); i++)
            if (((android.view.MenuItem) items.getItem(i)).getTitle().toString().equals(item))
                shadowOf(menu).clickOnItem(i);
        idle();
    }

    @Test
    public void gridsAreAddedEditedMovedAndDeletedAndTheMainScreenReloadsThem() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        // Cell 0 of the seeded grid gets Anna, so deleting that grid later must leave the cell
        // table empty.
        putCell(0, anna, "Anna", 0, "555 0003", "anna-key", 0);
        // A photo file for contact id 77, which no cell uses; it is created later and must be gone
        // once the main screen reloads.
        File stale = new File(android.os.Environment.getExternalStorageDirectory(), "mecontacts/contact_77.jpg");
        MeContacts activity = launch();
        clickMenu(activity, "Edit grids");
        wait(1);
        GridList gridList = manageGrids(activity);
        ListView list = gridList.getListView();
        assertEquals("Friends", names(list));

        clickMenu(gridList, "Add grid");
        // A new grid opens with an empty name; spinner position 2 is picked for size and position
        // 1 for style.
        editGrid(gridList, "", "Family", 2, 1);
        assertEquals("Friends Family", names(list));
        click(list, 1);
        editGrid(gridList, "Family", "Home", 2, 1);
        assertEquals("Friends Home", names(list));

        // Moving the first row up changes nothing; the order stays the same.
        contextMenu(list, 0, "Move up");
        assertEquals("Friends Home", names(list));
        contextMenu(list, 1, "Move up");
        assertEquals("Home Friends", names(list));
        contextMenu(list, 0, "Move down");
        contextMenu(list, 1, "Move down");
        assertEquals("Friends Home", names(list));
        // Deleting Friends also removes its one cell.
        contextMenu(list, 0, "Delete grid");
        assertEquals("Home", names(list));
        assertEquals(0, new CellsDbAdapter(context).open().getCellCount());

        try {
            stale.createNewFile();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // Back is sent as a down and up pair; the list must be finishing before its intent is
        // handed back as the result.
        gridList.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        gridList.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(gridList.isFinishing());
        returnResult(activity, gridList.getIntent(), gridList);

        // After the reload the only grid is Home, shown in the title and on the flipper; size
        // position 2 gave 5 columns, and style position 1 was stored as 1.
        assertEquals("MeContacts: Home", activity.getTitle().toString());
        assertEquals(1, activity.grids.size());
        assertEquals(5, activity.activeGrid.getContactView(0).gridSize.cols);
        assertEquals(activity.activeGrid.gridLayout, activity.flipper.getCurrentView());
        assertFalse(stale.exists());
        assertFalse(shadowOf((android.app.Application) context).getBroadcastIntents().isEmpty());
        android.database.Cursor home = new GridsDbAdapter(context).open().fetchAllGrids();
        home.moveToFirst();
        assertEquals(1, home.getInt(home.getColumnIndexOrThrow("style")));

        gridList = manageGrids(activity);
        contextMenu(gridList.getListView(), 0, "Delete grid");
        returnResult(activity, gridList.getIntent(), gridList);
        // With every grid deleted there is no active grid, and adding one again makes it the
        // active grid named in the title.
        assertNull(activity.activeGrid);
        gridList = manageGrids(activity);
        clickMenu(gridList, "Add grid");
        editGrid(gridList, "", "Work", 0, 0);
        returnResult(activity, gridList.getIntent(), gridList);
        assertEquals("MeContacts: Work", activity.getTitle().toString());
    }

    /**
     * Opens Manage grids from the main screen and builds the GridList from the intent it started
     * for a result.
     */
    private GridList manageGrids(MeContacts activity) {
        clickMenu(activity, "Manage grids");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(GridList.class, started).setup().get();
    }
}
