/*
 * Defines the schema of the app's SQLite database "data": the grids, cells, appwidgets and
 * appwidget_cells tables plus one seeded grid. It also migrates older schema versions up to
 * version 5. The adapters get it through getHelper, so they share one helper and one open
 * database. SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the stored
 * version is lower. onUpgrade walks the version steps in order. When a step throws or none
 * applies, it drops and recreates every table, losing their rows.
 */
package com.velnelia.mecontacts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_CREATE_GRIDS =
        "create table grids (" +
		"_id integer primary key autoincrement, " +
        "name text not null, " +
        "cols integer not null, " +
        "rows integer not null, " +
        "style integer not null, " +
        "position integer not null" +
        ");";

	// Database creation sql statement
	private static final String DATABASE_CREATE_CELLS = 
		"create table cells (" +
		"_id integer primary key autoincrement, " + //0
        "grid_id integer not null, " + //1
        "cell_no integer not null, " + //2
        "bgcolour integer, " + //3
        "person_id integer not null, " + //4
        "phone_id integer not null, " +  //5
        "use_photo boolean, " + //6
        "contact_key string, " + //7
        "phone_no string, " + //8
        "label1 string, " +  //9
        "label2 string, " + //10
        "action integer" + //11
        ");";

	/**
	 * Unlike the other tables, _id here is not autoincrement, so each row carries an id supplied
	 * by the caller.
	 */
	private static final String DATABASE_CREATE_APPWIDGETS = 
        "create table appwidgets (" +
		"_id integer primary key, " +
        "type integer not null, " +
        "action integer not null, " +
        "style integer not null, " +
        "cols integer not null, " +
        "rows integer not null" +
        ");";

	/**
	 * The index comments give the physical column order; AppWidgetCellsDbAdapter reads these
	 * columns by name, and its own numbering differs.
	 */
	private static final String DATABASE_CREATE_APPWIDGET_CELLS = 
        "create table appwidget_cells (" +
		"_id integer primary key autoincrement, " + //0
        "appwidget_id integer not null, "+ //1
        "pos_no integer not null, "+ //2
        "type integer not null, "+ //3
        "person_id integer not null, "+ //4
        "phone_id integer not null, " + //5
        "label1 string, " + //6
        "label2 string, " + //7
        "use_photo boolean," + //8
        "contact_key string, " + //9
        "phone_no string" + //10
        "); ";

    /**
     * Runs only from createInitial, so a new or rebuilt database starts with exactly one grid. Its
     * style 3 equals GridsDbAdapter.VAL_STYLE_BLACK, and its position 0 means the next createGrid
     * gets fetchMaxPosition()+1 = 1.
     */
    private static final String DATABASE_POPULATE_GRIDS =
    	    "insert into grids (name, cols, rows, style, position) values ('Friends', 4,0, 3,0);";

    private static final String DATABASE_NAME = "data";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, and onUpgrade
     * keeps data only when it ends at exactly 5, so a new version needs its own step and a changed
     * final check.
     */
    private static final int DATABASE_VERSION = 5;

    private static DatabaseHelper singleton=null;

    /**
     * Only want to allow one instance of a database helper to be 
     * created.
     * 
     * @param context
     * @return Instance
     */
    public static DatabaseHelper getHelper(Context context) {
    	// The context from the first call is kept for the life of the process; contexts passed
    	// later are ignored.
    	if (singleton==null) {
    		singleton=new DatabaseHelper(context);
    	}
    	
    	return singleton;
    }
    
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	createInitial(db);
    }

    /**
     * Static so onUpgrade's rebuild can reuse it; the seed insert must come after the grids table
     * exists.
     */
    public static void createInitial(SQLiteDatabase db) {
        db.execSQL(DatabaseHelper.DATABASE_CREATE_GRIDS);
        db.execSQL(DatabaseHelper.DATABASE_CREATE_CELLS);
        db.execSQL(DatabaseHelper.DATABASE_CREATE_APPWIDGETS);
        db.execSQL(DatabaseHelper.DATABASE_CREATE_APPWIDGET_CELLS);
        db.execSQL(DatabaseHelper.DATABASE_POPULATE_GRIDS);
    }

    /**
     * IF EXISTS lets this run on a database missing some tables, such as a version 2 one that has
     * no widget tables yet.
     */
    public static void dropAll(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS cells");
		db.execSQL("DROP TABLE IF EXISTS grids");
		db.execSQL("DROP TABLE IF EXISTS appwidgets");
		db.execSQL("DROP TABLE IF EXISTS appwidget_cells");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
    	// Trace: stored 3 going to 5 runs upgradeV3toV4, then upgradeV4toV5, and ends at 5. Stored
    	// 2 runs upgradeV2toV4, then upgradeV4toV5. Stored 1 matches no step and is rebuilt.
    	int currentVersion = oldVersion;
    	
    	// A step advances currentVersion only if it completes. A thrown exception is swallowed,
    	// later steps no longer match, and the rebuild below runs.
    	if (currentVersion == 2 && newVersion >= 3) {
    		try {
    			upgradeV2toV4(db);
    			// Version 2 goes straight to 4 because the widget tables created here already have
    			// contact_key and phone_no. upgradeV3toV4's ALTERs on appwidget_cells would fail
    			// on those existing columns, so the cells columns are added here.
    			currentVersion = 4;
    		} catch (Exception e) {
    			// ignore
    		}
    	}
    	if (currentVersion == 3 && newVersion >= 4) {
    		try {
    			upgradeV3toV4(db);
    			currentVersion = 4;
    		} catch (Exception e) {
    			// ignore
    		}
    	}
    	if (currentVersion == 4 && newVersion >= 5) {
    		try {
    			upgradeV4toV5(db);
    			currentVersion = 5;
    		} catch (Exception e) {
    			// ignore
    		}
    	}
    	
    	// Anything that could not be upgraded is rebuilt from scratch
    	if (currentVersion != 5) {
            // Dropping first is needed because the create statements have no IF NOT EXISTS, and a
            // step that stopped partway may already have created some tables.
            dropAll(db);
            createInitial(db);    		
    	}

    	return;
    }

    
    private void upgradeV2toV4(SQLiteDatabase db) {
    	// Create the app widget tables
        db.execSQL(DatabaseHelper.DATABASE_CREATE_APPWIDGETS);
        db.execSQL(DatabaseHelper.DATABASE_CREATE_APPWIDGET_CELLS);
        // The added columns hold null for existing rows.
        db.execSQL("ALTER TABLE cells ADD COLUMN contact_key string");
        db.execSQL("ALTER TABLE cells ADD COLUMN phone_no string");
    }

    
    private void upgradeV3toV4(SQLiteDatabase db) {
    	
        // On the version 3 path appwidget_cells already exists, so it gets the same two columns as
        // cells.
        db.execSQL("ALTER TABLE cells ADD COLUMN contact_key string");
        db.execSQL("ALTER TABLE cells ADD COLUMN phone_no string");
        
        db.execSQL("ALTER TABLE appwidget_cells ADD COLUMN contact_key string");
        db.execSQL("ALTER TABLE appwidget_cells ADD COLUMN phone_no string");
    }

    
    /***
     * Adds the label and action columns to cells, fills the labels
     * from person_name and rebuilds the table without person_name.
     * @param db
     */
    private void upgradeV4toV5(SQLiteDatabase db) {
    	final String OLD_CREATE = "cells_backup (" +
		"_id integer primary key autoincrement, " +
		"grid_id integer not null, " +
		"cell_no integer, " +
		"bgcolour integer not null, " +
		"person_id integer not null, " + //4
		"person_name string not null, " +//5
		"phone_id integer not null, " + //6
		"use_photo boolean, " + //7
		"contact_key string, " + //8
		"phone_no string, " + //9
		"label1 string, " +  //10
		"label2 string, " + //11
		"action integer" + //12
		");";
    	// INSERT ... SELECT without a column list copies by position. OLD_SELECT must follow
    	// OLD_CREATE's column order, and NEW_SELECT must follow DATABASE_CREATE_CELLS's order.
    	final String OLD_SELECT = "SELECT _id, grid_id, cell_no, bgcolour, person_id, person_name, phone_id, use_photo, contact_key, phone_no, label1, label2, action";
    	final String NEW_SELECT = "SELECT _id, grid_id, cell_no, bgcolour, person_id, phone_id, use_photo, contact_key, phone_no, label1, label2, 0";
        // The new columns give the per-row update below somewhere to write the labels; action is
        // added so OLD_SELECT can name it, then replaced by 0 on the copy back.
        db.execSQL("ALTER TABLE cells ADD COLUMN label1 string");
        db.execSQL("ALTER TABLE cells ADD COLUMN label2 string");
        db.execSQL("ALTER TABLE cells ADD COLUMN action integer");
        
        // Populate labels from person_name - just a case of splitting
        // string on '||'        
        Cursor mCursor = db.query(true, "cells", 
				new String[] {
				"_id",
		        "person_name"
        	},
        	null, null,
				null, null, null, null);
        
        if (mCursor != null) {
		    if (mCursor.moveToFirst()) {
		        long id;
		        String name;
		        do {
		            id = mCursor.getLong(
		            		mCursor.getColumnIndex("_id"));
		            name = mCursor.getString(
		            		mCursor.getColumnIndex("person_name"));
		            String label1="", label2="";
		            if (name!=null) {
		            	// The separator is escaped because split takes a regex in which | means
		            	// alternation. "Ann||Mobile" gives label1 "Ann" and label2 "Mobile"; "Ann"
		            	// gives "Ann" and ""; "a||b||c" keeps only "a" and "b"; a null name leaves
		            	// both "".
		            	String[] labels = name.split("\\|\\|");
		            	if (labels.length > 0)
		            		label1 = labels[0];
		            	if (labels.length > 1)
		            		label2 = labels[1];
		            }

		            ContentValues args = new ContentValues();
		            args.put("label1", label1);
		            args.put("label2", label2);
		            // cells_backup declares person_name not null, so writing "" keeps a row whose
		            // name was null from breaking the copy below.
		            args.put("person_name", "");
		            
		    		String updateString = "_id =" + id;
		    		db.update("cells", args, updateString, null);
		        } while (mCursor.moveToNext());
		    }
        }
        mCursor.close();
        
        // Drop the person_name column by copying the current contents
        // into a temporary table and then recreating our target table.
        db.execSQL("CREATE TEMPORARY TABLE "+OLD_CREATE);
        db.execSQL("INSERT INTO cells_backup "+OLD_SELECT+" FROM cells;");
        db.execSQL("DROP TABLE cells;");
        // Recreating from DATABASE_CREATE_CELLS gives the version 5 layout without person_name.
        db.execSQL(DatabaseHelper.DATABASE_CREATE_CELLS);
        // _id is copied explicitly, so cell ids keep their values through the rebuild; every
        // cell's action becomes 0 because NEW_SELECT supplies a constant there.
        db.execSQL("INSERT INTO cells "+NEW_SELECT+" FROM cells_backup;");
        db.execSQL("DROP TABLE cells_backup;");
    }

}
