/*
 * Round-trip test of the backup. It creates a grid and a cell whose text needs escaping and
 * includes a non-ASCII letter, exports them, empties both tables, and then imports the file
 * through XmlImporter. It compares every row before and after, leaving out _id, position and
 * grid_id, so the check holds whatever ids the import assigns. The cell's link to its grid is
 * checked separately by following grid_id to the grid's name.
 */
package com.velnelia.mecontacts;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnelia.mecontacts.database.CellsDbAdapter;
import com.velnelia.mecontacts.database.DatabaseHelper;
import com.velnelia.mecontacts.database.GridsDbAdapter;
import com.velnelia.mecontacts.database.XmlImporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BackupTest extends AppCase {

    /** Each row as "column=value;" text, leaving out the given columns. */
    static List<String> rows(Cursor cursor, String... skip) {
        List<String> rows = new ArrayList<String>();
        // moveToFirst returns false on an empty cursor, which gives an empty list.
        for (boolean ok = cursor.moveToFirst(); ok; ok = cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++)
                if (!Arrays.asList(skip).contains(cursor.getColumnName(i)))
                    row.append(cursor.getColumnName(i)).append('=').append(cursor.getString(i)).append(';');
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    @Test
    public void exportReadBackByTheImporterGivesTheSameGridsAndCells() {
        GridsDbAdapter grids = new GridsDbAdapter(context).open();
        // A name with &, < and > checks that markup characters survive escaping.
        long gridId = grids.createGrid("Tom & Jerry <3>", 5, 6, 2);
        CellsDbAdapter cells = new CellsDbAdapter(context).open();
        // The ë in "<Zoë>" is written as a character reference, and the integer colour and true
        // flag test the non-text columns.
        cells.createCell((int) gridId, 7, 0xFF9FC0DF, 12, "A&B", "<Zoë>", 34, true, "key&1", "555 123", 2);
        List<String> gridsBefore = rows(grids.fetchAllGrids(), "_id", "position");
        List<String> cellsBefore = rows(cells.fetchAllCellsForAllGrids(), "_id", "grid_id");

        Utils.exportDataToXML(context);
        SQLiteDatabase db = DatabaseHelper.getHelper(context).getWritableDatabase();
        db.delete("grids", null, null);
        db.delete("cells", null, null);

        XmlImporter importer = new XmlImporter(context);
        assertTrue(importer.findXmlFile());
        assertTrue(importer.parse());
        // The test expects 2 from restoreFromXML for a backup holding one grid and one cell.
        assertEquals(2, importer.restoreFromXML());

        grids.open();
        assertEquals(gridsBefore, rows(grids.fetchAllGrids(), "_id", "position"));
        cells.open();
        assertEquals(cellsBefore, rows(cells.fetchAllCellsForAllGrids(), "_id", "grid_id"));
        Cursor cell = cells.fetchAllCellsForAllGrids();
        // Whatever number the import gave the cell's grid_id, it must lead to the restored grid's
        // name.
        Cursor grid = grids.fetchGrid(cell.getLong(cell.getColumnIndexOrThrow("grid_id")));
        assertEquals("Tom & Jerry <3>", grid.getString(grid.getColumnIndexOrThrow("name")));
        cell.close();
        grid.close();
    }
}
