package com.velnelia.mecontacts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velnelia.mecontacts.Utils;

import java.util.ArrayList;

/**
 * Cells database access helper class. Defines the basic CRUD operations
 * for the cells of the grids, and gives the ability to list all cells as well as
 * retrieve or modify a specific cell.
 */
public class CellsDbAdapter {

	/**
	 * The index comments give the column positions in the fetchAllCellsForGrid projection and in
	 * the cells table.
	 */
	public static final String KEY_ROWID = "_id"; //0
	public static final String KEY_GRID_ID = "grid_id"; // 1
	public static final String KEY_CELL_NO = "cell_no"; // 2
	public static final String KEY_BGCOLOUR = "bgcolour"; // 3
	public static final String KEY_PERSON_ID = "person_id"; // 4
	public static final String KEY_PHONE_ID = "phone_id"; // 5
	public static final String KEY_USE_PHOTO = "use_photo"; // 6
	public static final String KEY_CONTACT_KEY = "contact_key"; // 7
	public static final String KEY_PHONE_NO = "phone_no"; // 8
	public static final String KEY_LABEL1 = "label1"; // 9
	public static final String KEY_LABEL2 = "label2"; // 10
	public static final String KEY_ACTION = "action"; // 11
        
	public static final String DATABASE_TABLE = "cells";

	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;
	private final Context mCtx;
	
	public CellsDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public CellsDbAdapter open() throws SQLException {   
		mDbHelper = DatabaseHelper.getHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}


	/**
	 * Create a new cell using the grid and contact details provided. If the cell is
	 * successfully created return the new rowId for that cell, otherwise return
	 * a -1 to indicate failure.
	 */
	public long createCell(int gridId, int cellNo, int bgColour, 
			int personId, String label1, String label2, long phoneId, 
			boolean usePhoto, String contactKey, String phoneNo, int action) {
		// The capacity of 11 matches the eleven values put below.
		ContentValues initialValues = new ContentValues(11);
		initialValues.put(KEY_GRID_ID, gridId);
		initialValues.put(KEY_CELL_NO, cellNo);
		initialValues.put(KEY_BGCOLOUR, bgColour);
		initialValues.put(KEY_PERSON_ID, personId);
		initialValues.put(KEY_PHONE_ID, phoneId);
		// Stored as 1 or 0.
		initialValues.put(KEY_USE_PHOTO, usePhoto);
		initialValues.put(KEY_CONTACT_KEY, contactKey);
		initialValues.put(KEY_PHONE_NO, Utils.fixPhoneNo(phoneNo));
		initialValues.put(KEY_LABEL1, label1);
		initialValues.put(KEY_LABEL2, label2);
		initialValues.put(KEY_ACTION, action);
		// Returns the new row id, or -1 if the insert failed.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}


	/**
	 * Delete the cell with the given rowId
	 */
	public boolean deleteCell(long rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}


	/**
	 * Return the person_ids of contacts for which cells have been defined
	 */
	public ArrayList<Integer> fetchAllCellContactIds() {

	    // This is not a distinct query, so a contact with several cells appears once per cell.
	    Cursor c = mDb.query(DATABASE_TABLE, new String[]{KEY_PERSON_ID}, 
	    		null, null, null, null, null);
	    ArrayList<Integer> results = new ArrayList<Integer>();
	    if (c.moveToFirst()) {
	    	do {
	    		int id = c.getInt(c.getColumnIndex(KEY_PERSON_ID));
	    		results.add(id);
	    	} while (c.moveToNext());
	    }
		c.close();
	    return results;
	}

	/**
	 * Return the total number of cells defined 
	 */
	public int getCellCount() {

	    // Counts by stepping through every row. An empty table gives 0.
	    Cursor c = mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID}, 
	    		null, null, null, null, null);
	    int results = 0;
	    if (c.moveToFirst()) {
	    	do {
	    		results++;
	    	} while (c.moveToNext());
	    }
		c.close();
	    return results;
	}


	/**
	 * Update a cell using the details provided. The cell to be updated is
	 * specified using the rowId, and it is altered to use the display and
	 * phone details passed in.
	 */
	public void updateCell(long rowId, int bgColour, String label1, String label2, 
			boolean usePhoto, String contactKey, long phoneId,
			String phoneNo, int action) {
		// Grid, cell number, person and contact key are left unchanged. The other updateCell
		// overloads change those.
		ContentValues args = new ContentValues();
		args.put(KEY_BGCOLOUR, bgColour);
		args.put(KEY_USE_PHOTO, usePhoto);
		args.put(KEY_LABEL1, label1);
		args.put(KEY_LABEL2, label2);
		args.put(KEY_PHONE_ID, phoneId);
		args.put(KEY_PHONE_NO, Utils.fixPhoneNo(phoneNo));
		args.put(KEY_ACTION, action);
		String updateString = KEY_ROWID + "=" + rowId;
		mDb.update(DATABASE_TABLE, args, updateString, null);
	}

	
	/**
	 * Update a cell using the details provided. The cell to be updated is
	 * specified using the rowId, and it is altered to use the grid details passed in.
	 */
	public void updateCell(long rowId, int gridId, int cellNo) {
		ContentValues args = new ContentValues();
		args.put(KEY_GRID_ID, gridId);
		args.put(KEY_CELL_NO, cellNo);
		String updateString = KEY_ROWID + "=" + rowId;
		mDb.update(DATABASE_TABLE, args, updateString, null);
	}
	
	
	/**
	 * Update the contact of the cell with the given rowId.
	 */
	public void updateCell(long rowId, int personId, String contactKey) {
		ContentValues args = new ContentValues();
		args.put(KEY_PERSON_ID, personId);
		args.put(KEY_CONTACT_KEY, contactKey);
		String updateString = KEY_ROWID + "=" + rowId;
		mDb.update(DATABASE_TABLE, args, updateString, null);
	}

	
	/**
	 * Return a Cursor over the cells of the given grid, or of all grids
	 * if gridId is negative
	 * 
	 * @return Cursor over the cells
	 */
	public Cursor fetchAllCellsForGrid(int gridId) {

		Cursor cursor;
		String where = null;
		// Any negative gridId drops the filter and returns cells of all grids. Grid id 0 is still
		// filtered.
		if (gridId >= 0) {
			where = KEY_GRID_ID + "=" + gridId;
		}
		cursor = mDb.query(true, DATABASE_TABLE, 
				 new String[] {
				KEY_ROWID, // 0
		        KEY_GRID_ID, // 1
		        KEY_CELL_NO, // 2
		        KEY_BGCOLOUR, // 3
		        KEY_PERSON_ID, // 4
		        KEY_PHONE_ID, // 5
		        KEY_USE_PHOTO, // 6
		        KEY_CONTACT_KEY, // 7
		        KEY_PHONE_NO, // 8
		        KEY_LABEL1, // 9
		        KEY_LABEL2, // 10
		        KEY_ACTION // 11
	        },
		where, null, null, null, null, null);
		
		if (cursor != null) {
		    // The cursor is positioned at the first row, or past the end when there are no cells.
		    // The caller must check for that and close the cursor.
		    cursor.moveToFirst();
		}
		return cursor;

	}


	public Cursor fetchAllCellsForAllGrids() {
		return fetchAllCellsForGrid(-1);
	}

	
	/**
	 * Return true if the contact has a cell on any grid 
	 */
	public boolean contactHasCell(int personId) {
		
		Cursor mCursor;
		boolean found = false;
		// An empty projection selects all columns. Only whether at least one row exists is used.
		mCursor = mDb.query(true, DATABASE_TABLE, 
				new String[] {}, 
				KEY_PERSON_ID + "=" + personId, 
				null,
				null, null, null, null);
		
		if (mCursor != null) {
			found = mCursor.moveToFirst();
			mCursor.close();
		}

		return found;
	}

	/**
	 * Delete cells for the supplied grid
	 */
	public boolean deleteCellsOfGrid(long grid_id) {
		// Returns false when the grid had no cells.
		return mDb.delete(DATABASE_TABLE, KEY_GRID_ID + "=" + grid_id, null) > 0;
	}
}
