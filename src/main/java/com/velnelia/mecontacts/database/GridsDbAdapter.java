package com.velnelia.mecontacts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Grids database access helper class. Defines the basic CRUD operations
 * for grids, and gives the ability to list all grids as well as
 * retrieve or modify a specific grid.
 */
public class GridsDbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_COLS = "cols";
	public static final String KEY_ROWS = "rows";
	public static final String KEY_STYLE = "style";
	public static final String KEY_POSITION = "position";

	/**
	 * Only these four values are defined.
	 */
	public static final int VAL_STYLE_BLUE = 0;
	public static final int VAL_STYLE_RED = 1;
	public static final int VAL_STYLE_GREEN = 2;
	public static final int VAL_STYLE_BLACK = 3;
	
	public static final String DATABASE_TABLE = "grids";

	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;
	private final Context mCtx;


	public GridsDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public GridsDbAdapter open() throws SQLException {   
		mDbHelper = DatabaseHelper.getHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}


	/**
	 * Create a new grid using the name and dimensions provided. If the grid is
	 * successfully created return the new rowId for that grid, otherwise return
	 * a -1 to indicate failure.
	 */
	public long createGrid(String name, int cols, int rows, int style) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_COLS, cols);
		initialValues.put(KEY_ROWS, rows);
		initialValues.put(KEY_STYLE, style);
		// The new grid goes after the current last one. For example, a highest position of 3 gives
		// 4.
		initialValues.put(KEY_POSITION, fetchMaxPosition()+1);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}


	/**
	 * Delete the grid with the given rowId
	 */
	public boolean deleteGrid(long rowId) {
		// Only the grid row is removed. Its cells stay until CellsDbAdapter.deleteCellsOfGrid is
		// called.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}


	/**
	 * Return a Cursor over the list of all grids in the database
	 * 
	 * @return Cursor over all grids
	 */
	public Cursor fetchAllGrids() {

		// Sorted by display position. The cursor is not moved to the first row, and the caller
		// must close it.
		Cursor cursor = mDb.query(DATABASE_TABLE, 
				new String[] {
				KEY_ROWID, // 0
		        KEY_NAME, // 1
		        KEY_COLS, // 2
		        KEY_ROWS, // 3
		        KEY_STYLE, // 4
		        KEY_POSITION // 5
	        }, 
	        		null, 
	        		null, 
	        		null, 
	        		null,
	        		KEY_POSITION+" ASC");
		
		return cursor;

	}

	public int fetchMaxPosition() {

		int results=0;
		String sqlQuery = "SELECT max("+KEY_POSITION+") FROM "+DATABASE_TABLE;
		Cursor c = mDb.rawQuery(sqlQuery, null);
	    // The aggregate column is named "max(position)". Taking the name from the cursor avoids
	    // spelling it out.
	    String[] COLUMNS = c.getColumnNames();
	    // An aggregate with no GROUP BY always returns exactly one row.
	    if (c.moveToFirst()) {
	    	results = c.getInt(c.getColumnIndexOrThrow(COLUMNS[0]));
	    }
		c.close();
	    return results;
	}

	/**
	 * Return a Cursor positioned at the grid that matches the given rowId
	 * 
	 * @param rowId used to pick the grid
	 * @return Cursor positioned to matching grid details, if found
	 * @throws SQLException if details could not be retrieved
	 */
	public Cursor fetchGrid(long rowId) throws SQLException {

		// Position is not part of this projection.
		Cursor mCursor =
			mDb.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID, // 0
		        KEY_NAME, // 1
		        KEY_COLS, // 2
		        KEY_ROWS, // 3
		        KEY_STYLE }, //4
		        KEY_ROWID + "=" + rowId, null,
				null, null, null, null);
		if (mCursor != null) {
		    // When no grid matches, the cursor is empty and moveToFirst leaves it past the end, so
		    // the caller must check.
		    mCursor.moveToFirst();
		}
		return mCursor;

	}


	/**
	 * Update a grid using the details provided. The grid to be updated is
	 * specified using the rowId, and it is altered to use the name and 
	 * dimensions provided.
	 */
	public boolean updateGrid(long rowId, String name, int cols,
			int rows, int style) {
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_COLS, cols);
		args.put(KEY_ROWS, rows);
		args.put(KEY_STYLE, style);
		// Returns true only if a row with that id was changed.
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	

	/**
	 * Change the display position of a grid
	 */
	public boolean updateGridPosition(long rowId, int newPosition) {
		// Other grids are not shifted. Positions have no unique constraint, so two grids can share
		// one and their order is then unspecified.
		ContentValues args = new ContentValues();
		args.put(KEY_POSITION, newPosition);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
}
