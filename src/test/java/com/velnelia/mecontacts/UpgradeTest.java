/*
 * Checks that DatabaseHelper upgrades a database left at an older schema version. upgradeFrom
 * writes a file named "data" with raw SQL for the old tables, seeds one grid and one cell, stamps
 * the version and closes the file. It then opens the file through the helper so its upgrade path
 * runs. assertKept and firstRow read the outcome back as pipe-joined strings: versions 2 to 4 must
 * keep the grid and the cell, while version 1 is rebuilt.
 */
package com.velnelia.mecontacts;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnelia.mecontacts.database.DatabaseHelper;

import java.io.File;

import org.junit.Test;

public class UpgradeTest extends AppCase {
    private static final String GRIDS = "create table grids (_id integer primary key autoincrement,"
            + " name text not null, cols integer not null, rows integer not null,"
            + " style integer not null, position integer not null)";
    /**
     * Left without its closing parenthesis, so a test can either append the newer columns or just
     * ")"; WIDGET_CELLS_V3 is built the same way.
     */
    private static final String CELLS_V3 = "create table cells (_id integer primary key autoincrement,"
            + " grid_id integer not null, cell_no integer not null, bgcolour integer,"
            + " person_id integer not null, person_name string not null, phone_id integer not null,"
            + " use_photo boolean";
    private static final String WIDGETS = "create table appwidgets (_id integer primary key,"
            + " type integer not null, action integer not null, style integer not null,"
            + " cols integer not null, rows integer not null)";
    private static final String WIDGET_CELLS_V3 = "create table appwidget_cells (_id integer primary key"
            + " autoincrement, appwidget_id integer not null, pos_no integer not null,"
            + " type integer not null, person_id integer not null, phone_id integer not null,"
            + " label1 string, label2 string, use_photo boolean";

    /** Opens through the app's helper a database left at an older version with one grid and cell. */
    private SQLiteDatabase upgradeFrom(int version, String... schema) throws Exception {
        // Runs before the file is rewritten, so the helper fetched at the end is not one left over
        // from an earlier call in the same test.
        forgetDatabaseHelper();
        File file = context.getDatabasePath("data");
        file.getParentFile().mkdirs();
        // Deleting first lets one test call this several times with different schemas.
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : schema)
            old.execSQL(sql);
        old.execSQL("insert into grids (name, cols, rows, style, position) values ('Family', 3, 3, 1, 0)");
        // person_name holds "Ann||Work", which after the upgrade appears split into label1 "Ann"
        // and label2 "Work".
        old.execSQL("insert into cells (grid_id, cell_no, bgcolour, person_id, person_name, phone_id,"
                + " use_photo) values (1, 4, 0, 12, 'Ann||Work', 34, 1)");
        // The stored version number alone tells the helper which upgrade steps to apply.
        old.setVersion(version);
        old.close();
        return DatabaseHelper.getHelper(context).getWritableDatabase();
    }

    /**
     * Joins every column of the first row as a string followed by '|'. An empty result gives "",
     * and null columns give "null".
     */
    private static String firstRow(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        StringBuilder row = new StringBuilder();
        if (c.moveToFirst())
            for (int i = 0; i < c.getColumnCount(); i++)
                row.append(c.getString(i)).append('|');
        c.close();
        return row.toString();
    }

    private static void assertKept(SQLiteDatabase db) {
        assertEquals("Family|", firstRow(db, "select name from grids"));
        // Traced: grid 1, cell 4, person 12, phone 34 and photo 1 are kept; the labels are split
        // from "Ann||Work"; action is 0 and contact_key is null.
        assertEquals("1|4|12|34|1|Ann|Work|0|null|", firstRow(db, "select grid_id, cell_no, person_id, phone_id,"
                + " use_photo, label1, label2, action, contact_key from cells"));
        // The widget cells table ends up with contact_key and phone_no columns and no rows, even
        // when the old database had no widget tables at all.
        assertEquals("", firstRow(db, "select contact_key, phone_no from appwidget_cells"));
        assertEquals(5, db.getVersion());
    }

    @Test
    public void versionsTwoThreeAndFourAreUpgradedKeepingTheirData() throws Exception {
        assertKept(upgradeFrom(4, GRIDS, CELLS_V3 + ", contact_key string, phone_no string)", WIDGETS,
                WIDGET_CELLS_V3 + ", contact_key string, phone_no string)"));
        assertKept(upgradeFrom(3, GRIDS, CELLS_V3 + ")", WIDGETS, WIDGET_CELLS_V3 + ")"));
        // Version 2 has no widget tables, so the upgrade must create them.
        assertKept(upgradeFrom(2, GRIDS, CELLS_V3 + ")"));
    }

    @Test
    public void versionOneIsRebuiltWithTheSeedGrid() throws Exception {
        // Version 1 keeps nothing: the seeded grid is replaced by one named "Friends", and the
        // cells table is empty.
        SQLiteDatabase db = upgradeFrom(1, GRIDS, CELLS_V3 + ")");
        assertEquals("Friends|", firstRow(db, "select name from grids"));
        assertEquals("", firstRow(db, "select * from cells"));
    }
}
