/*
 * Checks that toggles and choices made in PreferencesActivity change how MeContacts draws and
 * behaves. openSettings opens the settings screen from the main menu and builds the started intent
 * into an activity. press walks a path of titles down the preference list, entering nested screens
 * through their dialog's list. choose and confirm answer list dialogs and positive-button dialogs,
 * and closeSettings finishes the screen and hands its result back to MeContacts. The started
 * intent is kept in a field between opening and closing, so each open must be followed by its own
 * close before the next open.
 */
package com.velnelia.mecontacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.ListView;

import com.velnelia.mecontacts.database.GridsDbAdapter;
import com.velnelia.mecontacts.preferences.PreferencesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import phone.WallpaperStandIn;

@Config(shadows = WallpaperStandIn.class)
public class SettingsTest extends AppCase {
    /**
     * Intent that MeContacts last started for a result; closeSettings passes it back together with
     * the settings result.
     */
    private Intent started;

    private PreferencesActivity openSettings(MeContacts activity) {
        clickMenu(activity, "Preferences");
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PreferencesActivity.class, started).setup().get();
    }

    /**
     * Back, as the platform does it: it calls finish(), which PreferencesActivity overrides.
     * (Robolectric's Back only marks the activity finished.)
     */
    private void closeSettings(MeContacts activity, PreferencesActivity settings) {
        settings.finish();
        // The result is handed over only after finish() has run, so whatever the overridden
        // finish() sets is what reaches the main screen.
        returnResult(activity, started, settings);
    }

    /** Taps the settings with these titles in turn, going into each screen on the way. */
    static Preference press(PreferencesActivity settings, String... titles) {
        ListView list = settings.getListView();
        Preference pressed = null;
        for (String title : titles) {
            // Reset for each title, so a title missing from the current screen fails the assertion
            // instead of reusing the previous match.
            pressed = null;
            // Stops at the first preference whose title matches exactly, and clicks it through
            // performItemClick with a freshly built row view, as a tap on the list would.
            for (int i = 0; pressed == null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                    pressed = (Preference) item;
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                }
            }
            assertNotNull(title, pressed);
            // A nested screen opens as a dialog, and later titles are searched in that dialog's
            // list. So the path "Advanced preferences", "Number separator" presses the first on
            // the main list and the second inside it.
            if (pressed instanceof PreferenceScreen)
                list = (ListView) ((PreferenceScreen) pressed).getDialog().findViewById(android.R.id.list);
        }
        // Idles once after the whole path so work posted by the clicks has run; the last
        // preference pressed is returned.
        idle();
        return pressed;
    }

    /**
     * Picks entry item in the ListPreference's dialog; the preference must already have been
     * pressed so that its dialog exists.
     */
    static void choose(Preference list, int item) {
        shadowOf((AlertDialog) ((ListPreference) list).getDialog()).clickOnItem(item);
        idle();
    }

    /**
     * Presses the positive button of the DialogPreference's dialog, which must already be showing
     * from an earlier press.
     */
    static void confirm(Preference operation) {
        ((AlertDialog) ((DialogPreference) operation).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void wallpaperSpacingAndAnimationSettingsChangeTheMainScreen() throws Exception {
        // A 10x10 wallpaper is set first, so the flipper starts out with a background that "Hide
        // wallpaper" can then remove.
        WallpaperManager.getInstance(context).setBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        new GridsDbAdapter(context).open().createGrid("Family", 3, 3, 1);
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        putCell(0, anna, "Anna", 0, "555 0003", "anna-key", 1);
        MeContacts activity = launch();
        assertNotNull(activity.flipper.getBackground());

        PreferencesActivity settings = openSettings(activity);
        press(settings, "Hide wallpaper");
        press(settings, "Cell animations");
        press(settings, "Grid slide animation");
        closeSettings(activity, settings);

        // Each toggled setting is checked in turn: no wallpaper background, a tap that starts
        // ACTION_CALL, and a swipe that changes grid without setting an in-animation.
        assertNull(activity.flipper.getBackground());
        tap(activity.activeGrid.getContactView(0));
        assertEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
        swipe(activity.activeGrid.getContactView(0), -150, 0);
        assertNull(activity.flipper.getInAnimation());
        // None of the changes made so far finishes the main screen.
        assertFalse(activity.isFinishing());

        // The grid starts with padding 2. Toggling "Cell spacing" and closing settings finishes
        // MeContacts, and a fresh launch lays out the grid with padding 0.
        assertEquals(2, activity.activeGrid.gridLayout.getPaddingLeft());
        settings = openSettings(activity);
        press(settings, "Cell spacing");
        closeSettings(activity, settings);
        assertTrue(activity.isFinishing());
        assertEquals(0, launch().activeGrid.gridLayout.getPaddingLeft());
    }

    @Test
    @Config(instrumentedPackages = "com.velnelia.mecontacts")
    public void actionSettingsChangeWhatTheCellsDo() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        // Cell 0 has an empty number and cell 1 has a number, so the two taps below take different
        // paths.
        putCell(0, anna, "Anna", 0, "", "anna-key", 0);
        putCell(1, anna, "Anna", 0, "555 0003", "anna-key", 1);
        MeContacts activity = launch();

        PreferencesActivity settings = openSettings(activity);
        press(settings, "Cell animations");
        // After choosing entry 1 of "Default action", a tap on cell 0 starts the SMS compose type
        // instead of a call.
        choose(press(settings, "Default action"), 1);
        // The chosen separator and "Call using number" shape the URIs checked below: "tel: 555
        // 0003" for the call, and "smsto:555 0003," with a trailing separator for the group SMS.
        choose(press(settings, "Advanced preferences", "Number separator"), 1);
        press(settings, "Advanced preferences", "Call using number");
        press(settings, "Advanced preferences", "Android contact picker");
        closeSettings(activity, settings);

        tap(activity.activeGrid.getContactView(0));
        assertEquals("vnd.android-dir/mms-sms", shadowOf(activity).getNextStartedActivity().getType());
        tap(activity.activeGrid.getContactView(1));
        assertEquals(Uri.parse("tel: 555 0003"), shadowOf(activity).getNextStartedActivity().getData());
        // In Group SMS mode a tap selects a cell instead of acting on it; "SMS Contacts" then
        // starts a single smsto URI.
        clickMenu(activity, "Group SMS");
        tap(activity.activeGrid.getContactView(0));
        clickMenu(activity, "SMS Contacts");
        assertEquals(Uri.parse("smsto:555 0003,"), shadowOf(activity).getNextStartedActivity().getData());
        // With "Android contact picker" on, tapping the empty cell 2 in edit mode starts an
        // ACTION_PICK intent.
        clickMenu(activity, "Edit grids");
        tap(activity.activeGrid.getContactView(2));
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());
        // A Back key press ends the edit-grids step before settings are reopened.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        settings = openSettings(activity);
        press(settings, "Close when idle");
        closeSettings(activity, settings);
        // With "Close when idle" on, the task is moved to the back once the wait of 21 has passed.
        wait(21);
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        settings = openSettings(activity);
        press(settings, "Close after action");
        closeSettings(activity, settings);
        // "Close after action" does not finish the activity at once; only the next action, a tap
        // on cell 1, finishes it.
        assertFalse(activity.isFinishing());
        tap(activity.activeGrid.getContactView(1));
        assertTrue(activity.isFinishing());
    }
}
