/*
 * Tests what a tap, a long press, group SMS mode and a pick request from another app do with a
 * cell. Each test seeds contacts in the fake provider and cells through putCell, and often turns
 * cell animations off so the started intent can be taken right after the tap. It then launches
 * MeContacts and checks the intents started, the activity's result and whether it is finishing.
 */
package com.velnelia.mecontacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CellActionTest extends AppCase {

    @Test
    public void tappingACellAnimatesThenCallsAndRecordsTheCall() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        long phone = addPhone(anna, "555 9999");
        // Action 0 means the default action, which calls when the settings are at their defaults.
        putCell(4, anna, "Anna", phone, "555 9999", "anna-key", 0);
        MeContacts activity = launch();

        tap(activity.activeGrid.getContactView(4));
        // With animations on, the call is deferred: nothing has started right after the tap, and
        // the call intent appears after one second of fake time.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        wait(1);

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call targets the chosen phone row, 555 9999, not the contact's first number.
        assertEquals(ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone), call.getData());
        // The call is recorded first in LastCalls, with the same person and phone ids.
        CallInfo last = new LastCalls(context).getList().get(0);
        assertEquals(anna, last.getPersonId());
        assertEquals(phone, last.getPhoneId());
        // The first broadcast sent carries the widget receiver's class name as its action.
        assertEquals("com.velnelia.mecontacts.appwidget.MeContactsAppWidgetBroadcastReceiver",
                shadowOf((android.app.Application) context).getBroadcastIntents().get(0).getAction());
        assertFalse(activity.isFinishing());
    }

    /**
     * Writes to the default shared preferences with commit. The later checks in the same launch
     * show that the activity reads these values when a cell is tapped.
     */
    private void setting(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.putString(key, (String) value);
        editor.commit();
    }

    /**
     * Only works with animations off, because otherwise the intent starts later.
     */
    private Intent tapAndTakeStarted(MeContacts activity, int cellNo) {
        tap(activity.activeGrid.getContactView(cellNo));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theCellsActionOrElseTheDefaultActionSettingChoosesCallSmsOrView() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        long phone = addPhone(anna, "555 9999");
        // Actions 1, 2 and 3 give call, SMS and view, as asserted below.
        putCell(0, anna, "Anna", phone, "555 9999", "anna-key", 1);
        putCell(1, anna, "Anna", phone, "555 9999", "anna-key", 2);
        // The stored person id is out of date: the lookup key finds the contact's current id.
        putCell(2, 99, "Anna", phone, "555 9999", "anna-key", 3);
        putCell(3, anna, "Anna", phone, "555 9999", "anna-key", 0);
        // With animations off, each intent starts during the tap itself.
        setting("pref_ui_cell_animations", false);
        MeContacts activity = launch();

        assertEquals(Intent.ACTION_CALL, tapAndTakeStarted(activity, 0).getAction());
        Intent sms = tapAndTakeStarted(activity, 1);
        // SMS starts a compose intent of type vnd.android-dir/mms-sms, with the number in the
        // address extra.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("555 9999", sms.getStringExtra("address"));
        Intent view = tapAndTakeStarted(activity, 2);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, anna), view.getData());

        assertEquals(Intent.ACTION_CALL, tapAndTakeStarted(activity, 3).getAction());
        // For action 0, pref_gen_default_action decides the result: unset calls, "1" sends an SMS,
        // and "2" views the contact.
        setting("pref_gen_default_action", "1");
        assertEquals("vnd.android-dir/mms-sms", tapAndTakeStarted(activity, 3).getType());
        setting("pref_gen_default_action", "2");
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, anna),
                tapAndTakeStarted(activity, 3).getData());
    }

    @Test
    public void smsOpensAnExistingThreadCallByNumberUsesTheNumberAndAutoCloseFinishes() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        // An SMS row for Anna with thread_id 42 makes the SMS action open that conversation.
        ContentValues message = new ContentValues();
        message.put("person", anna);
        message.put("thread_id", 42);
        context.getContentResolver().insert(Uri.parse("content://sms"), message);
        putCell(0, anna, "Anna", 0, "555 0003", "anna-key", 2);
        putCell(1, anna, "Anna", 0, "555 0003", "anna-key", 1);
        setting("pref_ui_cell_animations", false);
        // With this setting, a call uses a tel: uri built from the cell's number, as asserted
        // below.
        setting("pref_adv_call_using_phoneno", true);
        MeContacts activity = launch();

        assertEquals(Uri.parse("content://mms-sms/conversations/42"), tapAndTakeStarted(activity, 0).getData());
        assertEquals(Uri.parse("tel: 555 0003"), tapAndTakeStarted(activity, 1).getData());
        assertFalse(activity.isFinishing());
        // Auto-close makes the activity finish once the action has started.
        setting("pref_gen_action_auto_close", true);
        tapAndTakeStarted(activity, 1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOffersPickingForAnEmptyCellAndTheActionsForAFilledOne() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        putCell(0, anna, "Anna", 0, "555 0003", "anna-key", 1);
        MeContacts activity = launch();

        // Cell 1 is empty, so the first item of its long-press dialog starts the in-app picker for
        // a result, with SINGLE_SELECTION.
        activity.activeGrid.getContactView(1).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PickContactActivity.SINGLE_SELECTION, pick.getAction());

        activity.activeGrid.getContactView(0).performLongClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A filled cell's dialog has three items: item 2 views the contact and item 1 composes an
        // SMS.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(2);
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, anna),
                shadowOf(activity).getNextStartedActivity().getData());
        // The same dialog is clicked a second time, for the SMS item.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("555 0003", shadowOf(activity).getNextStartedActivity().getStringExtra("address"));
    }

    @Test
    public void groupSmsSendsToTheSelectedCellsAndCancelSendsNothing() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        long bob = addContact("Bob Brown", "bob-key", "555 0002");
        // These cells store no number, so the SMS addresses come from the contacts' own mobile
        // numbers.
        putCell(0, anna, "Anna", 0, "", "anna-key", 0);
        putCell(1, bob, "Bob", 0, "", "bob-key", 0);
        // Bob is also in cell 2, which is selected and then cancelled.
        putCell(2, bob, "Bob", 0, "", "bob-key", 0);
        setting("pref_ui_cell_animations", false);
        // Separator setting "1" puts a comma after every number, including the last, as the smsto
        // uri below shows.
        setting("pref_adv_phone_seperator_char", "1");
        MeContacts activity = launch();

        clickMenu(activity, "Group SMS");
        tap(activity.activeGrid.getContactView(2));
        clickMenu(activity, "Cancel");
        // Cancel clears the selection marker and starts nothing.
        assertEquals(View.INVISIBLE, activity.activeGrid.getContactView(2).selectedView.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        clickMenu(activity, "Group SMS");
        tap(activity.activeGrid.getContactView(0));
        tap(activity.activeGrid.getContactView(1));
        assertEquals(View.VISIBLE, activity.activeGrid.getContactView(1).selectedView.getVisibility());
        clickMenu(activity, "SMS Contacts");

        // Numbers follow the order in which cells were selected, each followed by the separator.
        assertEquals(Uri.parse("smsto:555 0003,555 0002,"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(View.INVISIBLE, activity.activeGrid.getContactView(1).selectedView.getVisibility());
        // After sending, the mode has ended, so a tap calls again.
        tap(activity.activeGrid.getContactView(0));
        assertEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void anotherAppPicksAFilledCellOrCancelsWithBack() {
        // ACTION_PICK makes MeContacts act as a picker that returns a cell to its caller.
        Intent pick = new Intent(Intent.ACTION_PICK).setClass(context, MeContacts.class);
        MeContacts empty = Robolectric.buildActivity(MeContacts.class, pick).setup().get();
        // With no cells, it shows a setup toast; back then finishes with RESULT_CANCELED.
        assertEquals(context.getString(R.string.msg_setup_contacts), ShadowToast.getTextOfLatestToast());
        empty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());

        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        // Phone id 7 is returned unchanged in PHONE_ID, so the result copies the cell's stored
        // fields.
        putCell(3, anna, "Anna", 7, "555 0003", "anna-key", 0);
        MeContacts activity = Robolectric.buildActivity(MeContacts.class, pick).setup().get();
        idle();
        // In pick mode, a tap on a filled cell returns the cell's fields and finishes instead of
        // running an action.
        tap(activity.activeGrid.getContactView(3));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // PERSON_ID is an int extra and PHONE_ID a long; LABEL2 and USE_PHOTO come back as putCell
        // wrote them.
        assertEquals((int) anna, result.getIntExtra("PERSON_ID", -1));
        assertEquals(7, result.getLongExtra("PHONE_ID", -1));
        assertEquals("anna-key", result.getStringExtra("CONTACT_KEY"));
        assertEquals("555 0003", result.getStringExtra("PHONE_NO"));
        assertEquals("Anna", result.getStringExtra("LABEL1"));
        assertEquals("", result.getStringExtra("LABEL2"));
        assertFalse(result.getBooleanExtra("USE_PHOTO", true));
    }
}
