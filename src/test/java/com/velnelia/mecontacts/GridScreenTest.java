/*
 * Exercises the main screen as a user would. Swipes across cells change grids or start messaging
 * and the dialer, Edit grids mode moves and clears cells, and an idle timer sends the task to the
 * back. It also checks that repeated failed starts reset the app and that DebugInfo reports what
 * was loaded. Settings are written straight into the default shared preferences, and cells and
 * recent calls are seeded through the adapters and LastCalls before launch.
 */
package com.velnelia.mecontacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.velnelia.mecontacts.database.CellsDbAdapter;
import com.velnelia.mecontacts.database.GridsDbAdapter;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GridScreenTest extends AppCase {

    /**
     * The app's default preferences, where tests switch on the options the screen reads.
     */
    private SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void swipesChangeGridWrappingAndOpenMessagingOrTheDialer() {
        new GridsDbAdapter(context).open().createGrid("Family", 3, 3, 1);
        MeContacts activity = launch();
        Cell cell = activity.activeGrid.getContactView(0);

        // A swipe 150 pixels to the left moves to the next grid, Family, which slides in from the
        // right; a second swipe wraps past the last grid back to Friends.
        swipe(cell, -150, 0);
        assertEquals("MeContacts: Family", activity.getTitle().toString());
        assertEquals(activity.activeGrid.gridLayout, activity.flipper.getCurrentView());
        assertSame(AnimationFactory.animInRight, activity.flipper.getInAnimation());
        swipe(cell, -150, 0);
        assertEquals("MeContacts: Friends", activity.getTitle().toString());
        // With the slide animation off, a swipe to the right goes back to Family with no in
        // animation on the flipper.
        settings().edit().putBoolean("pref_ui_grid_slide_animation", false).commit();
        swipe(cell, 150, 0);
        assertEquals("MeContacts: Family", activity.getTitle().toString());
        assertEquals(activity.activeGrid.gridLayout, activity.flipper.getCurrentView());
        assertNull(activity.flipper.getInAnimation());

        // A mostly upward swipe starts messaging and a downward one the dialer; once Group SMS is
        // chosen, the downward swipe starts nothing.
        swipe(cell, 30, -200);
        assertEquals("vnd.android-dir/mms-sms", shadowOf(activity).getNextStartedActivity().getType());
        swipe(cell, 0, 200);
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        clickMenu(activity, "Group SMS");
        swipe(cell, 0, 200);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void moveSwapsCellsAcrossGridsAndClearRemovesTheCellItsPhotoAndRecentCalls() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        long bob = addContact("Bob Brown", "bob-key", "555 0002");
        addPhoto(anna);
        // Family is the second grid, 4 by 5, and holds Bob in cell 3, while Anna sits in cell 0 of
        // Friends.
        long family = new GridsDbAdapter(context).open().createGrid("Family", 4, 5, 1);
        putCell(0, anna, "Anna", 0, "555 0003", "anna-key", 0);
        new CellsDbAdapter(context).open().createCell((int) family, 3, 0, (int) bob, "Bob", "", 0, false, "bob-key", "555 0002", 0);
        LastCalls lastCalls = new LastCalls(context);
        lastCalls.addLastCall(new CallInfo(anna, 0, "555 0003", "Anna", "", true));
        lastCalls.addLastCall(new CallInfo(bob, 0, "555 0002", "Bob", "", false));
        lastCalls.save();
        MeContacts activity = launch();
        wait(1);
        clickMenu(activity, "Edit grids");

        // In Edit grids mode a tap opens the cell menu: item 1 picks Anna's cell to move, the
        // swipe changes to Family, and the tap on cell 3 drops her there, swapping her with Bob.
        tap(activity.activeGrid.getContactView(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        swipe(activity.activeGrid.getContactView(0), -150, 0);
        tap(activity.activeGrid.getContactView(3));
        wait(1);
        assertEquals(anna, activity.activeGrid.getContactView(3).getContact().id);
        assertEquals(bob, activity.grids.get(0).getContactView(0).getContact().id);
        // Family still has a single cell row after the swap, now holding Anna.
        assertEquals(1, new CellsDbAdapter(context).open().fetchAllCellsForGrid((int) family).getCount());

        File annaPhoto = new File(android.os.Environment.getExternalStorageDirectory(), "mecontacts/contact_" + anna + ".jpg");
        assertTrue(annaPhoto.exists());
        // Item 2 clears the cell: its row, Anna's stored photo and her recent call go, Bob's call
        // stays, and one broadcast is sent.
        tap(activity.activeGrid.getContactView(3));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertFalse(activity.activeGrid.getContactView(3).hasContact());
        assertEquals(0, new CellsDbAdapter(context).open().fetchAllCellsForGrid((int) family).getCount());
        assertFalse(annaPhoto.exists());
        assertEquals(1, new LastCalls(context).getList().size());
        assertEquals(bob, new LastCalls(context).getList().get(0).getPersonId());
        assertEquals(1, shadowOf((android.app.Application) context).getBroadcastIntents().size());

        // Back in Friends a move is started on Bob's cell and Back cancels it; afterwards the
        // empty cell 3 starts nothing and Bob's cell places a call.
        swipe(activity.activeGrid.getContactView(3), 150, 0);
        tap(activity.activeGrid.getContactView(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tap(activity.activeGrid.getContactView(3));
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(activity.activeGrid.getContactView(0));
        wait(1);
        assertEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Instrumented, the app's clock is the test's: System.currentTimeMillis follows wait(). */
    @Test
    @Config(instrumentedPackages = "com.velnelia.mecontacts")
    public void idleCloseSendsTheTaskBackAfter15SecondsWithoutUseButNotInSelectMode() {
        settings().edit().putBoolean("pref_gen_inactivity_auto_close", true).commit();
        MeContacts activity = launch();
        ShadowDialog.getLatestDialog().dismiss();
        // Eleven seconds, then a key press, then eleven more: no stretch reaches 15 seconds
        // without use, so the task stays in front.
        wait(11);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        wait(11);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // A tap every four seconds keeps resetting the timer.
        for (int taps = 0; taps < 5; taps++) {
            tap(activity.activeGrid.getContactView(0));
            wait(4);
        }
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        clickMenu(activity, "Help");
        // While the help dialog is showing, even 30 seconds do not close the app; once it is
        // dismissed, 21 idle seconds do.
        wait(30);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        ShadowDialog.getLatestDialog().dismiss();
        wait(21);
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // Opened with ACTION_PICK, the screen is in select mode, where 60 idle seconds never send
        // it back.
        Intent pick = new Intent(Intent.ACTION_PICK).setClass(context, MeContacts.class);
        MeContacts select = org.robolectric.Robolectric.buildActivity(MeContacts.class, pick).setup().get();
        wait(60);
        assertFalse(shadowOf(select).isTaskMovedToBack());
    }

    @Test
    public void theThirdFailedStartSinceTheLastCellEditResetsTheApp() {
        GridsDbAdapter grids = new GridsDbAdapter(context).open();
        // A 7 by 7 grid makes every launch throw, which counts as a failed start; turning off cell
        // spacing gives the reset a setting to wipe.
        long broken = grids.createGrid("Broken", 7, 7, 0);
        settings().edit().putBoolean("pref_ui_cell_spacing", false).commit();
        for (int start = 1; start <= 2; start++)
            assertStartFails();
        // With the broken grid gone the app starts, and choosing item 0 on a cell in Edit grids
        // mode sets crash_count back to 0.
        grids.open().deleteGrid(broken);
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        putCell(0, anna, "Anna", 0, "555 0003", "anna-key", 0);
        MeContacts activity = launch();
        clickMenu(activity, "Edit grids");
        tap(activity.activeGrid.getContactView(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, settings().getInt("crash_count", -1));

        // After a new broken grid, two failures leave both grids in place; the third resets the
        // app, shows the reset toast, and leaves only Friends with no cells and no settings, so
        // the next launch works.
        grids.open().createGrid("Broken", 7, 7, 0);
        assertStartFails();
        assertStartFails();
        assertEquals(2, grids.open().fetchAllGrids().getCount());
        assertStartFails();
        assertEquals(context.getString(R.string.msg_after_crash_reset), ShadowToast.getTextOfLatestToast());
        android.database.Cursor left = grids.open().fetchAllGrids();
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("Friends", left.getString(1));
        assertEquals(0, new CellsDbAdapter(context).open().getCellCount());
        assertFalse(settings().contains("pref_ui_cell_spacing"));
        assertEquals("MeContacts: Friends", launch().getTitle().toString());
    }

    /**
     * Launch must throw a RuntimeException; a launch that succeeds fails the test.
     */
    private void assertStartFails() {
        try {
            launch();
            fail("start should fail on a grid of 7 columns");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void debugInfoGivesTheCountsAndTheFirstCells() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        // Anna goes in cell 1, so cell 0 stays empty.
        putCell(1, anna, "Anna", 0, "555 0003", "anna-key", 0);
        launch();
        // After launch, DebugInfo counts one grid and one cell, shows cell 0 with a null contact,
        // and shows cell 1 labelled Anna.
        assertEquals("1", DebugInfo.getDebugInfo(DebugInfo.GRID_COUNT));
        assertEquals("1", DebugInfo.getDebugInfo(DebugInfo.CELL_COUNT));
        assertTrue(DebugInfo.getDebugInfo(DebugInfo.CELL_0).contains("cellNo=0, contact=null"));
        assertTrue(DebugInfo.getDebugInfo(DebugInfo.CELL_1).contains("labels=Anna "));
    }
}
