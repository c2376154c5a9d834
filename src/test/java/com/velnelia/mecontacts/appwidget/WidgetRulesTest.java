/*
 * Checks AppWidget and MeContactsAppWidgetProvider rules at unit level: cell bounds, the bitmap
 * fallback chain, how recent-contact cells are filled, and how performFix pairs stored widget ids
 * with host ids. contact builds a contact-type cell with a given phone id. store writes a widget
 * and its non-null cells through the adapters, so the static provider methods find them in the
 * database.
 */
package com.velnelia.mecontacts.appwidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.velnelia.mecontacts.AppCase;
import com.velnelia.mecontacts.CallInfo;
import com.velnelia.mecontacts.LastCalls;
import com.velnelia.mecontacts.R;
import com.velnelia.mecontacts.Utils;
import com.velnelia.mecontacts.database.AppWidgetCellsDbAdapter;
import com.velnelia.mecontacts.database.AppWidgetsDbAdapter;
import com.velnelia.mecontacts.database.DatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetRulesTest extends AppCase {

    private ShadowAppWidgetManager host() {
        return shadowOf(AppWidgetManager.getInstance(context));
    }

    private static AppWidgetCell contact(long phoneId) {
        AppWidgetCell cell = new AppWidgetCell(AppWidgetCell.TYPE_CONTACT);
        // Only the phone id varies between cells made here; all other data is fixed.
        cell.setData(1, phoneId, "A", "B", false, null, "555");
        return cell;
    }

    private void store(AppWidget widget) {
        new AppWidgetsDbAdapter(context).open().createAppWidget(widget);
        AppWidgetCellsDbAdapter cells = new AppWidgetCellsDbAdapter(context).open();
        for (int i = 0; i < widget.getCells().length; i++)
            if (widget.getCells()[i] != null)
                cells.createAppWidgetCell(widget.id, i, widget.getCells()[i]);
    }

    @Test
    public void cellsOutsideTheFiveAreIgnoredAndOnlyContactCellsHoldAPhone() {
        AppWidget widget = new AppWidget(1);
        // Positions -1 and 5 lie outside the five slots and are dropped without error, so phone 7
        // is not held yet.
        widget.setCell(-1, contact(7));
        widget.setCell(5, contact(7));
        assertFalse(widget.hasPhoneId(7));
        widget.setCell(4, contact(7));
        widget.setCell(0, new AppWidgetCell(AppWidgetCell.TYPE_RECENT_CONTACT));
        assertTrue(widget.hasPhoneId(7));
        // A recent-contact cell holds no phone, so hasPhoneId(0) stays false.
        assertFalse(widget.hasPhoneId(0));
        assertEquals(5, widget.getCells().length);
    }

    @Test
    public void bitmapsFallBackFromTheStoredPhotoToTheContactsPhotoToAnEmptyCell() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        addPhoto(anna);
        // The width shows which source was used: 40 for the photo added by addPhoto, 60 once a
        // 60x60 picture is saved under the id, and 80 when photos are off or the contact has none.
        assertEquals(40, MeContactsAppWidgetProvider.getBitmap(context, 1, true, "Anna", null, (int) anna).getWidth());
        Utils.savePicOnStorage(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888), (int) anna);
        assertEquals(60, MeContactsAppWidgetProvider.getBitmap(context, 1, true, "Anna", null, (int) anna).getWidth());
        assertEquals(80, MeContactsAppWidgetProvider.getBitmap(context, 1, false, "Anna", null, (int) anna).getWidth());
        assertEquals(80, MeContactsAppWidgetProvider.getBitmap(context, 2, true, "Bob", null, 99).getWidth());
    }

    @Test
    public void recentCellsSkipCallsAlreadyShownAndTakeTheRestInOrder() {
        long anna = addContact("Anna Lee", "anna-key", "555 0003");
        long bob = addContact("Bob Brown", "bob-key", "555 0002");
        int widgetId = host().createWidget(MeContactsAppWidgetProvider.class, R.layout.appwidget_provider);
        AppWidget widget = new AppWidget(widgetId);
        widget.type = AppWidget.TYPE_CUSTOM;
        widget.action = AppWidget.ACTION_VIEW;
        widget.style = AppWidget.STYLE_WHITE;
        widget.setCell(0, contact(7));
        widget.setCell(1, new AppWidgetCell(AppWidgetCell.TYPE_RECENT_CONTACT));
        widget.setCell(2, new AppWidgetCell(AppWidgetCell.TYPE_RECENT_CONTACT));
        store(widget);
        LastCalls lastCalls = new LastCalls(context);
        // Bob's call is added first and Anna's second. Anna's call is on phone 7, which cell 0
        // already shows, so recent cell 1 takes Bob, and cell 2 has no call left and stays blank.
        lastCalls.addLastCall(new CallInfo(bob, 8, "555 0002", "Bob", "", false));
        lastCalls.addLastCall(new CallInfo(anna, 7, "555 0003", "Anna", "", false));
        lastCalls.save();

        MeContactsAppWidgetProvider.updateAppWidgets(context, AppWidgetManager.getInstance(context));
        ImageView recent = (ImageView) host().getViewFor(widgetId).findViewById(R.id.ImageView02);
        recent.performClick();
        Intent view = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals("" + bob, view.getData().getLastPathSegment());
        assertNull(((ImageView) host().getViewFor(widgetId).findViewById(R.id.ImageView03)).getDrawable());
    }

    @Test
    public void storedIdsArePairedWithTheHostsIdsFromTheEnd() {
        // Three host ids and two stored ids, 101 and 102. Each stored widget has one contact cell
        // whose phone id equals its stored id, so the cells can be told apart after the ids move.
        int[] hostIds = host().createWidgets(MeContactsAppWidgetProvider.class, R.layout.appwidget_provider, 3);
        for (int stored = 101; stored <= 102; stored++) {
            AppWidget widget = new AppWidget(stored);
            widget.setCell(0, contact(stored));
            store(widget);
        }
        MeContactsAppWidgetProvider.performFix(context, AppWidgetManager.getInstance(context));
        Cursor c = DatabaseHelper.getHelper(context).getReadableDatabase()
                .rawQuery("select appwidget_id, phone_id from appwidget_cells order by phone_id", null);
        c.moveToFirst();
        // Pairing runs from the end: 101 goes to hostIds[1] and 102 to hostIds[2], leaving
        // hostIds[0] with no stored widget, so two widget rows remain.
        assertEquals(hostIds[1], c.getInt(0));
        c.moveToNext();
        assertEquals(hostIds[2], c.getInt(0));
        c.close();
        assertEquals(2, new AppWidgetsDbAdapter(context).open().fetchAppWidgetIds().size());
        assertNull(new AppWidgetsDbAdapter(context).open().fetchAppWidget(hostIds[0]));
    }
}
