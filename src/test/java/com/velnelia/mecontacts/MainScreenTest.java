/*
 * Checks what the main screen and grid list show first. Launch opens the seeded Friends grid of 20
 * empty cells and shows the what's new dialog once, and each Help menu shows its own help text.
 */
package com.velnelia.mecontacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppCase {

    /**
     * Both the what's new and the help dialogs put their text in the help_text view.
     */
    private static String helpText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.help_text)).getText().toString();
    }

    @Test
    public void launcherOpensTheSeededGridAndShowsWhatsNewOncePerVersion() {
        MeContacts activity = launch();

        assertEquals("MeContacts: Friends", activity.getTitle().toString());
        assertEquals(1, activity.grids.size());
        assertEquals(20, activity.activeGrid.getCells().size());
        for (Cell cell : activity.activeGrid.getCells().values())
            assertFalse(cell.hasContact());
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.whats_new), helpText(whatsNew));

        // A second launch opens no new dialog, so the latest one is still the first.
        launch();
        assertSame(whatsNew, ShadowDialog.getLatestDialog());
    }

    @Test
    public void helpMenuShowsTheHelpText() {
        MeContacts activity = launch();
        clickMenu(activity, "Help");
        assertEquals(context.getString(R.string.help_main), helpText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void gridListHelpShowsTheGridHelp() {
        GridList gridList = Robolectric.buildActivity(GridList.class, new Intent(context, GridList.class)).setup().get();
        clickMenu(gridList, "Help");
        assertEquals(context.getString(R.string.help_grids), helpText(ShadowDialog.getLatestDialog()));
    }
}
