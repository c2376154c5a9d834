/*
 * Exercises the home-screen widget end to end under Robolectric's AppWidgetManager shadow. A
 * widget id is created on the shadow host, MeContactsAppWidgetConfigure is built for it, and its
 * spinners and cell buttons are set before confirm. The test then reads the appwidgets and
 * appwidget_cells tables as text and inspects the ImageViews the provider drew for that id. Later
 * tests save widgets directly through the database adapters, then drive redraws through
 * broadcasts, taps in MeContacts and the settings' fix operation. All helpers share the one
 * database reached through DatabaseHelper and the shadow host for the test's context.
 */
package com.velnelia.mecontacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import android.preference.PreferenceManager;

import com.velnelia.mecontacts.appwidget.AppWidget;
import com.velnelia.mecontacts.appwidget.AppWidgetCell;
import com.velnelia.mecontacts.appwidget.MeContactsAppWidgetConfigure;
import com.velnelia.mecontacts.appwidget.MeContactsAppWidgetProvider;
import com.velnelia.mecontacts.database.AppWidgetCellsDbAdapter;
import com.velnelia.mecontacts.database.AppWidgetsDbAdapter;
import com.velnelia.mecontacts.database.DatabaseHelper;
import com.velnelia.mecontacts.preferences.PreferencesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

public class WidgetTest extends AppCase {

    /**
     * Shadow of the AppWidgetManager for this context; it creates widget ids and renders the views
     * the provider sends.
     */
    private ShadowAppWidgetManager host() {
        return shadowOf(AppWidgetManager.getInstance(context));
    }

    private int placeWidget() {
        // Creates a widget for the app's provider with the provider layout and returns its new id.
        return host().createWidget(MeContactsAppWidgetProvider.class, R.layout.appwidget_provider);
    }

    /**
     * Builds the configure screen as a host would launch it, with the widget id in
     * EXTRA_APPWIDGET_ID, then idles so work posted during setup is done.
     */
    private MeContactsAppWidgetConfigure configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(context, MeContactsAppWidgetConfigure.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        MeContactsAppWidgetConfigure configure = Robolectric.buildActivity(MeContactsAppWidgetConfigure.class, intent).setup().get();
        idle();
        return configure;
    }

    private static String rows(String sql) {
        // The helper is fetched with a null context; every call here comes after the test has
        // already opened the database through the adapters or the app.
        Cursor c = DatabaseHelper.getHelper(null).getReadableDatabase().rawQuery(sql, null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++)
                rows.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
        }
        c.close();
        return rows.toString();
    }

    private ImageView widgetCell(int widgetId, int cell) {
        // The five cells map in order to ImageView01 through ImageView05, so a cell index above 4
        // would throw.
        int[] ids = {R.id.ImageView01, R.id.ImageView02, R.id.ImageView03, R.id.ImageView04, R.id.ImageView05};
        return (ImageView) host().getViewFor(widgetId).findViewById(ids[cell]);
    }

    private void pressCell(MeContactsAppWidgetConfigure configure, int buttonId, int choice) {
        configure.findViewById(buttonId).performClick();
        // Clicks entry choice in the latest AlertDialog, the one the cell button just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        idle();
    }

    @Test
    public void aStandardWidgetIsSavedDrawnAndReturnsItsId() {
        // Without a widget id, the configure screen finishes at once with RESULT_CANCELED.
        Intent noId = new Intent(context, MeContactsAppWidgetConfigure.class);
        MeContactsAppWidgetConfigure cancelled = Robolectric.buildActivity(MeContactsAppWidgetConfigure.class, noId).setup().get();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        int widgetId = placeWidget();
        MeContactsAppWidgetConfigure configure = configure(widgetId);
        // Cell buttons start out with a bitmap background.
        assertTrue(configure.findViewById(R.id.WidgetConfButton01).getBackground() instanceof BitmapDrawable);
        ((Spinner) configure.findViewById(R.id.SpinnerWidgetStyle)).setSelection(1);
        ((Spinner) configure.findViewById(R.id.SpinnerWidgetAction)).setSelection(1);
        idle();
        configure.findViewById(R.id.WidgetConfButton01).performClick();
        // For the standard type, a cell button opens no choice dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        configure.findViewById(R.id.confirm).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Spinner position 1 for both style and action is stored as 2, one more than the position;
        // type 1 is the standard widget.
        assertEquals(widgetId + ",1,2,2;", rows("select _id, type, action, style from appwidgets"));
        // A standard widget fills positions 0 to 3 with type 3 and position 4 with type 1; cell 4
        // is drawn and opens MeContacts when tapped.
        assertEquals("0,3;1,3;2,3;3,3;4,1;", rows("select pos_no, type from appwidget_cells where appwidget_id = " + widgetId));
        assertNotNull(widgetCell(widgetId, 4).getDrawable());
        widgetCell(widgetId, 4).performClick();
        Intent open = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(MeContacts.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void aCustomWidgetTakesAPickedContactARecentCellAndTheGridButton() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        putCell(6, 99, "Anna", 7, "555 0003", "anna-key", 0);
        int widgetId = placeWidget();
        MeContactsAppWidgetConfigure configure = configure(widgetId);
        ((Spinner) configure.findViewById(R.id.SpinnerWidgetType)).setSelection(1);
        idle();
        assertEquals(context.getString(R.string.info_custom_widget),
                ((android.widget.TextView) configure.findViewById(R.id.InfoText)).getText().toString());

        // Choice 0 on button 02 starts an ACTION_PICK for a result. The test answers it by running
        // MeContacts with that intent and tapping cell 6, whose stored person 99, phone 7 and
        // number go into widget position 1.
        pressCell(configure, R.id.WidgetConfButton02, 0);
        Intent pick = shadowOf(configure).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        MeContacts select = Robolectric.buildActivity(MeContacts.class, pick).setup().get();
        idle();
        tap(select.activeGrid.getContactView(6));
        returnResult(configure, pick, select);
        // Choice 1 on button 03 and choice 2 on button 05 store type 3 at position 2 and type 1 at
        // position 4. Buttons 01 and 04 are left untouched, so positions 0 and 3 get no rows.
        pressCell(configure, R.id.WidgetConfButton03, 1);
        pressCell(configure, R.id.WidgetConfButton05, 2);
        configure.findViewById(R.id.confirm).performClick();

        assertEquals(widgetId + ",2,1,1;", rows("select _id, type, action, style from appwidgets"));
        assertEquals("1,2;2,3;4,1;", rows("select pos_no, type from appwidget_cells"));
        // The stored number is kept exactly as putCell gave it, leading space included.
        assertEquals("99,7,Anna,anna-key, 555 0003;", rows("select person_id, phone_id, label1, contact_key,"
                + " phone_no from appwidget_cells where pos_no = 1"));
        assertNotNull(widgetCell(widgetId, 1).getDrawable());
        // Position 0 was never set, so its view has no drawable.
        assertNull(widgetCell(widgetId, 0).getDrawable());
        widgetCell(widgetId, 1).performClick();
        Intent view = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent ends in Anna's id, the contact found by the key "anna-key", not the
        // stored person 99.
        assertEquals("" + anna, view.getData().getLastPathSegment());
    }

    /** Saves a widget as the configure screen does: standard, or custom with these cells. */
    private int savedWidget(int type, int action, AppWidgetCell... cells) {
        int widgetId = placeWidget();
        AppWidget widget = new AppWidget(widgetId);
        widget.type = type;
        widget.action = action;
        widget.style = 1;
        new AppWidgetsDbAdapter(context).open().createAppWidget(widget);
        AppWidgetCellsDbAdapter cellsDb = new AppWidgetCellsDbAdapter(context).open();
        // The array index becomes pos_no, and a null entry leaves that position with no row.
        for (int i = 0; i < cells.length; i++)
            if (cells[i] != null)
                cellsDb.createAppWidgetCell(widgetId, i, cells[i]);
        return widgetId;
    }

    private static AppWidgetCell cell(int type) {
        return new AppWidgetCell(type);
    }

    @Test
    public void widgetsAreRedrawnOnTheAppsBroadcastAndConfigurationChangesAndForgottenWhenDeleted() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        long phone = addPhone(anna, "555 9999");
        putCell(0, anna, "Anna", phone, "555 9999", "anna-key", 0);
        int recent = AppWidgetCell.TYPE_RECENT_CONTACT;
        // Positions 0, 2 and 3 are recent-contact cells, 1 is empty and 4 is the grid button; the
        // widget has type 1 and action 2.
        int widgetId = savedWidget(1, 2, cell(recent), null, cell(recent), cell(recent), cell(AppWidgetCell.TYPE_GRID));
        // Saving the rows draws nothing; the widget is drawn only once the update broadcast
        // reaches the provider.
        assertNull(widgetCell(widgetId, 4).getDrawable());
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(context, MeContactsAppWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        idle();
        assertNotNull(widgetCell(widgetId, 4).getDrawable());
        // No call has been recorded yet, so the first recent cell stays empty.
        assertNull(widgetCell(widgetId, 0).getDrawable());

        MeContacts activity = launch();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_ui_cell_animations", false).commit();
        tap(activity.activeGrid.getContactView(0));
        // Calling Anna from grid cell 0 fills the first recent cell. With action 2, tapping that
        // cell starts ACTION_CALL on the same phone row.
        assertNotNull(widgetCell(widgetId, 0).getDrawable());
        assertNull(widgetCell(widgetId, 1).getDrawable());
        widgetCell(widgetId, 0).performClick();
        Intent call = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("" + phone, call.getData().getLastPathSegment());

        LastCalls lastCalls = new LastCalls(context);
        // A second call, on phone 1234, is saved directly. The configuration-change broadcast
        // alone redraws the widget: the next recent cell at position 2 now shows, while position 1
        // stays empty because it has no cell.
        lastCalls.addLastCall(new CallInfo(anna, 1234, "555 0003", "Anna", "Home", false));
        lastCalls.save();
        context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        assertNull(widgetCell(widgetId, 1).getDrawable());
        assertNotNull(widgetCell(widgetId, 2).getDrawable());
        clickMenu(activity, "Edit grids");
        tap(activity.activeGrid.getContactView(0));
        // Item 2 of the edit menu on grid cell 0 leaves the recent cell at position 2 blank and
        // not clickable.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertNull(widgetCell(widgetId, 2).getDrawable());
        assertFalse(widgetCell(widgetId, 2).performClick());

        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(context, MeContactsAppWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        context.sendBroadcast(deleted);
        idle();
        // Deleting the widget removes its row and all of its cell rows.
        assertEquals("", rows("select * from appwidgets") + rows("select * from appwidget_cells"));
    }

    @Test
    public void fixWidgetMovesTheStoredWidgetsToTheIdsTheHostReports() {
        int first = placeWidget();
        int second = placeWidget();
        // The stored widget uses an id the host never issued (second + 100), so the fix has to
        // move it.
        AppWidget stale = new AppWidget(second + 100);
        stale.type = 2;
        stale.action = 1;
        stale.style = 2;
        new AppWidgetsDbAdapter(context).open().createAppWidget(stale);
        AppWidgetCell grid = cell(AppWidgetCell.TYPE_GRID);
        new AppWidgetCellsDbAdapter(context).open().createAppWidgetCell(second + 100, 2, grid);
        MeContacts activity = launch();
        clickMenu(activity, "Preferences");
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();

        SettingsTest.confirm(SettingsTest.press(settings, "Advanced operations", "Fix widgets"));
        assertEquals("Widgets fixed", ShadowToast.getTextOfLatestToast());
        // The stored row moves to the host's last id, second, keeping style 2; its cell moves with
        // it, and first gets nothing.
        assertEquals(second + ",2;", rows("select _id, style from appwidgets"));
        assertEquals(second + ",2;", rows("select appwidget_id, pos_no from appwidget_cells"));
        assertNotNull(widgetCell(second, 2).getDrawable());
        assertNull(widgetCell(first, 2).getDrawable());
    }
}
