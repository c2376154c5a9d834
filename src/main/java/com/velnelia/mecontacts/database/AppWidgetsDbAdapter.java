/*
 * Keeps one row per app widget in the appwidgets table, holding its type, action and style. The
 * row is keyed by the widget's own id, not a generated one. open must run before the other calls
 * to get the writable database from the shared DatabaseHelper. Rows written here are read back by
 * id in fetchAppWidget, listed by fetchAppWidgetIds and re-keyed by updateId. The matching cells
 * in appwidget_cells are moved by AppWidgetCellsDbAdapter.updateId.
 */
package com.velnelia.mecontacts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velnelia.mecontacts.appwidget.AppWidget;

import java.util.ArrayList;

/**
 * Application widgets
 *
 */
public class AppWidgetsDbAdapter {

	public static final String KEY_ID = "_id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_ACTION = "action";
	public static final String KEY_STYLE = "style";
	public static final String KEY_COLS = "cols";
	public static final String KEY_ROWS = "rows";

	public static final String DATABASE_TABLE = "appwidgets";

	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;
	private final Context mCtx;

	public AppWidgetsDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public AppWidgetsDbAdapter open() throws SQLException {   
		mDbHelper = DatabaseHelper.getHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}


	/**
	 * Create a new app widget
	 */
	public long createAppWidget(AppWidget appWidget) {
		ContentValues initialValues = new ContentValues();
		// _id is a plain integer primary key, not autoincrement, so the caller's id is stored as
		// is; inserting an id that already exists makes insert return -1.
		initialValues.put(KEY_ID, appWidget.id);
		initialValues.put(KEY_TYPE, appWidget.type);
		initialValues.put(KEY_ACTION, appWidget.action);
		initialValues.put(KEY_STYLE, appWidget.style);
		// Rows and cols are always written as 1 and 5, whatever the AppWidget holds.
		initialValues.put(KEY_ROWS, 1);
		initialValues.put(KEY_COLS, 5);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}


	/**
	 * Delete the app widget with the given id
	 */
	public boolean deleteAppWidget(long id) {
		return mDb.delete(DATABASE_TABLE, KEY_ID + "=" + id, null) > 0;
	}

	
	/**
	 * Fetch details of a specific app widget
	 */
	public AppWidget fetchAppWidget(long id) throws SQLException {
		Cursor mCursor;
		AppWidget appWidget = null;
		mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
				KEY_ID, //0
				KEY_TYPE, // 1
		        KEY_ACTION, //2
		        KEY_STYLE, //3
		        KEY_ROWS, //4
		        KEY_COLS }, // 5
						KEY_ID + "=" + id, null,
						null, null, null, null);
		if (mCursor != null) {
		    if (mCursor.moveToFirst()) {
				// The object is built only when a row matches, so an unknown id returns null; rows
				// and cols are queried but not copied into it.
				appWidget = new AppWidget((int)id);

				appWidget.type = mCursor.getInt(
						mCursor.getColumnIndexOrThrow(KEY_TYPE));
				appWidget.action = mCursor.getInt(
						mCursor.getColumnIndexOrThrow(KEY_ACTION));
				appWidget.style = mCursor.getInt(
						mCursor.getColumnIndexOrThrow(KEY_STYLE));
		    }
		}
		mCursor.close();
		return appWidget;
	}

	
	/**
	 * Fetch the set of application widget ids registered.
	 */
	public ArrayList<Integer> fetchAppWidgetIds() {
	    Cursor c = mDb.query(DATABASE_TABLE, new String[]{KEY_ID}, 
	    		null, null, null, null, null);
	    ArrayList<Integer> results = new ArrayList<Integer>();
	    // An empty table gives an empty list, and with no ORDER BY the ids come in whatever order
	    // SQLite returns.
	    if (c.moveToFirst()) {
	    	do {
	    		int id = c.getInt(c.getColumnIndex(KEY_ID));
	    		results.add(id);
	    	} while (c.moveToNext());
	    }
		c.close();
	    return results;
	}

	public void updateId(int oldId, int newId) {
    	// Replace the stored app widget id with the new one
		ContentValues args = new ContentValues();
    	// _id is the primary key, so newId must not already belong to another widget row.
    	args.put(KEY_ID, newId);		
    	String updateString = KEY_ID + "=" + oldId;
		mDb.update(DATABASE_TABLE, args, updateString, null);
	}	
}
