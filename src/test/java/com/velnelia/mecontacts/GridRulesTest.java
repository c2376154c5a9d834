/*
 * Checks how grids are sized, coloured and stored. It covers the cell sizes Display works out for
 * portrait, denser and landscape screens, and how a grid numbers and shades its cells. It also
 * covers how LastCalls trims, deduplicates and saves recent calls, how CallInfo equality works,
 * and how the grid table orders grids by position. Each screen variant comes from a Robolectric
 * qualifier on its test.
 */
package com.velnelia.mecontacts;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.Cursor;
import android.widget.LinearLayout;

import com.velnelia.mecontacts.database.GridsDbAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class GridRulesTest extends AppCase {

    @Test
    public void portraitGridsFitWholeCellsUnderTheTitle() {
        Display display = new Display(Robolectric.buildActivity(Activity.class).setup().get());
        assertFalse(display.landscape);
        // Each row is {columns asked, rows expected, image size}: on the default portrait screen,
        // 3 columns fit 3 rows at 106, 4 fit 5 rows at 80 and 5 fit 6 rows at 64.
        int[][] expected = {{3, 3, 106}, {4, 5, 80}, {5, 6, 64}};
        for (int[] size : expected) {
            GridSize gridSize = display.buildGridSize(size[0]);
            assertEquals(size[0], gridSize.cols);
            assertEquals(size[1], gridSize.rows);
            assertEquals(size[2], gridSize.imageSize);
        }
        // Six columns are not offered, so no size is built.
        assertNull(display.buildGridSize(6));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void aDenserScreenKeepsTheRowsUnderATallerTitle() {
        Display display = new Display(Robolectric.buildActivity(Activity.class).setup().get());
        // At xxhdpi the top decor is 150, yet 3 and 5 columns still give 3 and 6 rows, as on the
        // default screen.
        assertEquals(150, display.topDecor);
        assertEquals(3, display.buildGridSize(3).rows);
        assertEquals(6, display.buildGridSize(5).rows);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGridsSwapRowsAndColumns() {
        Display display = new Display(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(display.landscape);
        GridSize gridSize = display.buildGridSize(4);
        // Asking for 4 in landscape gives 5 columns of 4 rows, the portrait 4 by 5 turned on its
        // side, at the same image size of 80.
        assertEquals(5, gridSize.cols);
        assertEquals(4, gridSize.rows);
        assertEquals(80, gridSize.imageSize);
    }

    @Test
    public void cellsAreNumberedRowByRowOnACheckerboard() {
        Grid grid = launch().activeGrid;
        int even = GridStyle.BLACK.getBackgroundEven(), odd = GridStyle.BLACK.getBackgroundOdd();
        LinearLayout row2 = (LinearLayout) grid.gridLayout.getChildAt(1);
        // Row ids are the grid id times ten plus the one-based row number, so the second row of
        // grid 1 would be 12.
        assertEquals(grid.id * 10 + 2, row2.getId());
        Cell firstOfRow2 = (Cell) ((android.widget.FrameLayout) row2.getChildAt(0)).getChildAt(0);
        // With four columns, the first cell of the second row is cell 4.
        assertEquals(4, firstOfRow2.cellNo);
        // Colours alternate along a row and the pattern shifts on the next row: cell 0 is even and
        // cell 1 odd, then cell 4 is odd and cell 5 even below them.
        assertEquals(even, grid.getContactView(0).emptyColour);
        assertEquals(odd, grid.getContactView(1).emptyColour);
        assertEquals(odd, grid.getContactView(4).emptyColour);
        assertEquals(even, grid.getContactView(5).emptyColour);
        assertTrue(GridStyle.isDarkColour(even));
        assertFalse(GridStyle.isDarkColour(GridStyle.BLUE.getBackgroundEven()));
    }

    @Test
    public void lastCallsKeepTheFiveMostRecentOnceEachAndSurviveASave() {
        LastCalls lastCalls = new LastCalls(context);
        // Persons 1 to 6 are added in order, then person 4 again with a different number.
        for (int person = 1; person <= 6; person++)
            lastCalls.addLastCall(new CallInfo(person, person * 10, "55" + person, "P" + person, "", false));
        lastCalls.addLastCall(new CallInfo(4, 40, "other number", "P4", "", true));
        lastCalls.save();

        LastCalls loaded = new LastCalls(context);
        long[] persons = new long[loaded.getList().size()];
        for (int i = 0; i < persons.length; i++)
            persons[i] = loaded.getList().get(i).getPersonId();
        // Only five are kept, newest first: the repeat moves person 4 to the front with its new
        // number, and person 1, the oldest, drops off.
        assertArrayEquals(new long[] {4, 6, 5, 3, 2}, persons);
        assertEquals("other number", loaded.getList().get(0).getPhoneNo());

        // A contact built with 3 and 99 removes nothing, while one built with 3 and 30, the ids of
        // person 3's call, removes it; null removes nothing.
        assertFalse(loaded.removeReferences(new Contact(3, 99, "", "")));
        assertTrue(loaded.removeReferences(new Contact(3, 30, "", "")));
        assertFalse(loaded.removeReferences(null));
        loaded.save();
        assertEquals(4, new LastCalls(context).getList().size());

        loaded.clearLastCalls();
        loaded.save();
        assertTrue(new LastCalls(context).getList().isEmpty());
    }

    @Test
    public void callInfosAreEqualByPersonAndPhoneIdAlone() {
        CallInfo call = new CallInfo(3, 42, "555", "Ann", "Lee", true);
        CallInfo sameIds = new CallInfo(3, 42, "666", "Bob", "", false);
        // Only person id and phone id count: the number, names and flag differ, yet the two calls
        // are equal and hash alike, and changing either id makes them unequal.
        assertEquals(call, sameIds);
        assertEquals(call.hashCode(), sameIds.hashCode());
        assertNotEquals(call, new CallInfo(3, 43, "555", "Ann", "Lee", true));
        assertNotEquals(call, new CallInfo(4, 42, "555", "Ann", "Lee", true));
    }

    @Test
    public void newGridsGoLastAndPositionsOrderTheGrids() {
        GridsDbAdapter grids = new GridsDbAdapter(context).open();
        long family = grids.createGrid("Family", 3, 3, 0);
        long work = grids.createGrid("Work", 3, 3, 0);
        // With the seeded grid and the two new ones, the highest position is 2, so new grids go
        // last.
        assertEquals(2, grids.fetchMaxPosition());
        // Setting Work to -1 puts it ahead of every other grid; updating an id that does not exist
        // returns false.
        assertTrue(grids.updateGridPosition(work, -1));
        assertFalse(grids.updateGridPosition(99, 5));
        Cursor c = grids.fetchAllGrids();
        StringBuilder order = new StringBuilder();
        while (c.moveToNext())
            order.append(c.getString(c.getColumnIndexOrThrow("name"))).append(' ');
        c.close();
        // The fetch returns grids ordered by position, so Work now comes first.
        assertEquals("Work Friends Family ", order.toString());
        assertTrue(family > 1);
    }
}
