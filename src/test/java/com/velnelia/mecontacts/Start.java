/*
 * Launches MeContacts through the shared test base and prints the title, then each cell of the
 * active grid as either the contact's two labels or "empty". It runs under JUnit only so that
 * Robolectric can host it, and asserts nothing.
 */
package com.velnelia.mecontacts;

import org.junit.Test;

/**
 * The app's start on this machine, where Robolectric is the Android host: launches MeContacts as
 * the launcher does and prints what the main screen shows. Not a test; run it with
 * mvn -q test -Dtest=Start
 */
public class Start extends AppCase {

    @Test
    public void start() {
        MeContacts activity = launch();
        System.out.println(activity.getTitle());
        for (int i = 0; i < activity.activeGrid.cellCount; i++) {
            Cell cell = activity.activeGrid.getContactView(i);
            System.out.println("cell " + i + ": " + (cell.hasContact()
                    ? cell.getContact().getLabel1() + " " + cell.getContact().getLabel2() : "empty"));
        }
    }
}
