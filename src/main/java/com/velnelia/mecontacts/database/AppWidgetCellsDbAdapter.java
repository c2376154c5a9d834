/*
 * Stores and loads the contact cells of app widgets in the appwidget_cells table, each row tied to
 * a widget by appwidget_id and to a slot by pos_no. open must run before any other method, because
 * it sets the database handle that every query and write uses, taken from the shared
 * DatabaseHelper singleton. fetchAppWidgetCells fills a passed-in AppWidget instead of returning
 * cells. updateId re-points rows when a widget's id changes.
 */
package com.velnelia.mecontacts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velnelia.mecontacts.Utils;
import com.velnelia.mecontacts.appwidget.AppWidget;
import com.velnelia.mecontacts.appwidget.AppWidgetCell;

/**
 * Contact cells for app widgets
 *
 */
public class AppWidgetCellsDbAdapter {

	public static final String KEY_ID = "_id";
	public static final String KEY_APPWIDGET_ID = "appwidget_id";
	public static final String KEY_POS_NO = "pos_no";
	public static final String KEY_TYPE = "type";
	public static final String KEY_PHONE_NO = "phone_no";
	public static final String KEY_PERSON_ID = "person_id";
	public static final String KEY_PHONE_ID = "phone_id";
	public static final String KEY_LABEL1 = "label1";
	public static final String KEY_LABEL2 = "label2";
	public static final String KEY_USE_PHOTO = "use_photo";
	public static final String KEY_CONTACT_KEY = "contact_key";

	public static final String DATABASE_TABLE = "appwidget_cells";

	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;
	private final Context mCtx;

	public AppWidgetCellsDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public AppWidgetCellsDbAdapter open() throws SQLException {   
		mDbHelper = DatabaseHelper.getHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// The helper is a process-wide singleton, so this also closes the database that other
		// adapters opened through getHelper.
		mDbHelper.close();
	}


	/**
	 *  Create a new cell
	 */
	public long createAppWidgetCell(long appwidget_id, long pos_no, AppWidgetCell cell) {
		// _id is left out so the autoincrement key assigns it; the result is that new row id, or
		// -1 if SQLiteDatabase.insert cannot add the row.
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(KEY_APPWIDGET_ID, appwidget_id);
		initialValues.put(KEY_POS_NO, pos_no);
		
		initialValues.put(KEY_TYPE, cell.type);
		initialValues.put(KEY_PERSON_ID, cell.personId);
		initialValues.put(KEY_PHONE_ID, cell.phoneId);
		initialValues.put(KEY_LABEL1, cell.label1);
		initialValues.put(KEY_LABEL2, cell.label2);
		initialValues.put(KEY_USE_PHOTO, cell.usePhoto);
		initialValues.put(KEY_CONTACT_KEY, cell.contactKey);
		initialValues.put(KEY_PHONE_NO, Utils.fixPhoneNo(cell.phoneNo));
		
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}


	/**
	 * Delete all widget cells for the supplied app widget id
	 */
	public boolean deleteAppWidgetCellUsingAppWidgetid(long id) {
		// True when at least one row was removed, so a widget with no stored cells gives false
		// rather than an error.
		return mDb.delete(DATABASE_TABLE, KEY_APPWIDGET_ID + "=" + id, null) > 0;
	}


	/**
	 * Fetch all the cells for the given appwidget (based on id)
	 */
	public void fetchAppWidgetCells(AppWidget appWidget) throws SQLException {
		long appwidget_id = appWidget.id;
		Cursor mCursor;
		// The query is DISTINCT and leaves out _id, so rows whose selected columns are all equal
		// come back as one. Columns are then read by name, so the index comments only record
		// order.
		mCursor = mDb.query(true, DATABASE_TABLE, 
				new String[] {
				KEY_POS_NO, // 0
		        KEY_TYPE, //1
		        KEY_PERSON_ID, //2
		        KEY_PHONE_ID, //3
		        KEY_LABEL1, //4
		        KEY_LABEL2, //5
		        KEY_USE_PHOTO, //6
		        KEY_CONTACT_KEY, //7
		        KEY_PHONE_NO //8
		}, 		
		KEY_APPWIDGET_ID + "=" + appwidget_id, null,
				null, null, null, null);
		
		if (mCursor != null) {
		    // When the widget has no rows, appWidget is left untouched.
		    if (mCursor.moveToFirst()) {
				do {
		            AppWidgetCell cell = new AppWidgetCell(mCursor.getInt(
		            		mCursor.getColumnIndexOrThrow(KEY_TYPE)));
		            // use_photo is read as an int and only 1 counts as true, so a stored 0 or any
		            // other number gives false.
		            cell.setData(
					mCursor.getInt(mCursor.getColumnIndexOrThrow(KEY_PERSON_ID)),
					mCursor.getLong(mCursor.getColumnIndexOrThrow(KEY_PHONE_ID)),
					mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_LABEL1)),
					mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_LABEL2)),
					(mCursor.getInt(mCursor.getColumnIndexOrThrow(KEY_USE_PHOTO)) == 1),
					mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_CONTACT_KEY)),
					mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_PHONE_NO))
		            		);
		            
					// Each cell is placed by its stored pos_no, so the order rows come back in
					// does not matter.
					appWidget.setCell(mCursor.getInt(mCursor.getColumnIndexOrThrow(KEY_POS_NO)),
							cell);
		        } while (mCursor.moveToNext());
		    }
		}
		mCursor.close();
	}

	public void updateId(int oldId, int newId) {
    	// Move the cells over to the new app widget id
		ContentValues args = new ContentValues();
    	// Only appwidget_id changes here. The widget's own row in appwidgets is re-keyed by
    	// AppWidgetsDbAdapter.updateId, and until that also runs, fetchAppWidget for newId returns
    	// null even though its cells exist.
    	args.put(KEY_APPWIDGET_ID, newId);		
    	String updateString = KEY_APPWIDGET_ID + "=" + oldId;
		mDb.update(DATABASE_TABLE, args, updateString, null);
	}

}
