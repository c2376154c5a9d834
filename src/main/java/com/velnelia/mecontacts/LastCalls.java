package com.velnelia.mecontacts;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manage the saved last calls
 */
public class LastCalls {
    /**
     * The package used for storing
     */
    public static final String PACKAGE = "com.velnelia.mecontacts.appwidget";
    /**
     * The prefs id under which the last calls list shall be stored
     */
    public static final String PREFS_ID =
            PACKAGE + ".LastCalls";

    /**
     * The last 5 calls stored as CallInfo objects
     */
    private final ArrayList<CallInfo> lastCalls = new ArrayList<CallInfo>();
    /**
     * The shared preferences for the last calls
     */
    private final SharedPreferences prefs;

    /**
     * The number of last calls to save
     */
    public final int LIST_SIZE = 5;

    /**
     * Create a list of the last calls
     *
     * @param ctx The context for finding the preferences
     * @param id  The id used to save the last call
     */
    public LastCalls(Context ctx, String id) {
        // Slots are read in order from 1 and stop at the first one whose person id is -1. Later
        // slots are never loaded.
        super();
        prefs = ctx.getSharedPreferences(id, Context.MODE_PRIVATE);

        // populate the last calls
        for (int pos = 1; pos <= LIST_SIZE; pos++) {
            CallInfo ci = new CallInfo(prefs, pos);
            if (ci.getPersonId() == -1) {
                break;
            }
            // Slots are consecutive, so index pos - 1 is always the end of the list.
            lastCalls.add(pos - 1, ci);
        }
    }

    /**
     * Create a list of the last calls
     *
     * @param ctx The context for finding the preferences :- uses default prefs id
     */
    public LastCalls(Context ctx) {
        this(ctx, PREFS_ID);
    }

    /**
     * Gets the list of last calls as a list of CallInfos
     *
     * @return The list of CallInfos stored in order
     */
    public ArrayList<CallInfo> getList() {
        // Returns the live list, not a copy. Changes to it are what save writes.
        return this.lastCalls;
    }

    /**
     * Add a new entry into the list of last calls
     *
     * @param lastCall The entry to add
     */
    public void addLastCall(CallInfo lastCall) {

        // if the callInfo is already in the list, then remove it
        if (lastCalls.contains(lastCall)) {
            // Removing an equal entry first means a repeated call moves to the front instead of
            // appearing twice. Matching relies on CallInfo.equals.
            lastCalls.remove(lastCall);
        }

        // now add into the beginning of the list
        lastCalls.add(0, lastCall);

        // remove items from the list until there are only 5 left
        while (lastCalls.size() > LIST_SIZE) {
            // Index LIST_SIZE is the oldest entry past the limit; with 6 entries, index 5 is
            // dropped.
            lastCalls.remove(LIST_SIZE);
        }
    }

    /**
     * Save the last calls to the preferences store
     */
    public void save() {
        // The store is cleared before rewriting. Otherwise, saving 3 calls after 5 would leave
        // slots 4 and 5, and the constructor would load them again. Slots are numbered from 1 to
        // match the constructor.
        SharedPreferences.Editor editor = prefs.edit();

        // clear the old values from the preferences store
        editor.clear();

        // update all the entries
        int pos = 1;
        for (CallInfo callInfo : lastCalls) {
            callInfo.save(editor, pos);
            pos++;
        }
        editor.commit();
    }


    /**
     * Remove references to a particular contact and entry
     *
     * @param c The contact
     * @return True if some references were removed
     */
    public boolean removeReferences(Contact c) {
        // An entry is removed only when both person id and phone id match. A null contact removes
        // nothing. Changes are in memory until save is called.
        boolean some = false;

        if (c != null) {
            Iterator<CallInfo> iterator = lastCalls.iterator();
            while (iterator.hasNext()) {
                CallInfo callInfo = iterator.next();
                if ((callInfo.getPersonId() == c.id) &&
                        (callInfo.getPhoneId() == c.phoneId)) {
                    iterator.remove();
                    some = true;
                }
            }
        }

        return some;
    }

    /**
     * Clear all the list of last calls
     */
    public void clearLastCalls() {

        lastCalls.clear();
        SharedPreferences.Editor editor = prefs.edit();

        // clear the old values from the preferences store
        editor.clear();
        editor.commit();
    }
}
