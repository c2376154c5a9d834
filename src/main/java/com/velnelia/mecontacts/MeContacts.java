/*
 * Hosts the main screen: a flipper of contact grids built from the grids and cells databases,
 * where taps, swipes and long presses on cells call, message, view, edit or move contacts.
 * onCreate builds the grids and picks the active one, and refreshGrids redraws the active grid at
 * once and every grid half a second later. The touch and long-click listeners turn gestures into
 * actions through the shared mode, activeGrid and sourceCell fields. The picker, editor, grid list
 * and preference screens report back through onActivityResult, which writes to the cells database
 * and refreshes. A handler-driven timer can move the task to the back after inactivity, and it is
 * stopped before another screen or a dialog opens.
 */
package com.velnelia.mecontacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.velnelia.mecontacts.compatibility.ApiLevel5;
import com.velnelia.mecontacts.compatibility.Common;
import com.velnelia.mecontacts.database.CellsDbAdapter;
import com.velnelia.mecontacts.database.GridsDbAdapter;
import com.velnelia.mecontacts.preferences.PreferencesActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Its single instance is also published through static getters, set in onCreate, so other classes
 * can reach the activity and the screen metrics.
 */
public class MeContacts extends Activity {
    public static final String PACKAGE = MeContacts.class.getPackage().getName();	

	/** SDK version used for API level checks */
	public static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	
    /**
     * Screen modes held in the mode field. Select mode comes from an ACTION_PICK launch and
     * returns a chosen cell to the caller. Group SMS mode marks cells for one batch message. Edit
     * mode lets cells be filled, edited, moved or cleared.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_SELECT = 1;
    public static final int MODE_GROUP_SMS = 2;
    public static final int MODE_EDIT = 3;
    
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them, so each must
	 * stay distinct.
	 */
	private static final int ACTIVITY_PICK_CONTACT = 1000;
	private static final int ACTIVITY_GRID_LIST = 1001;
	private static final int ACTIVITY_EDIT_CELL = 1002;
	private static final int ACTIVITY_PREFERENCES = 1003;
	/**
	 * Dialog ids for showDialog and onCreateDialog. They are in a separate range from the request
	 * codes.
	 */
	private static final int CELL_PRESS = 2000;
	private static final int CELL_PRESS_WITH_CONTACT = 2001;
	private static final int HELP_DIALOG = 2002;
	private static final int UPGRADE_DIALOG = 2003;
	private static final int WHATS_NEW_DIALOG = 2004;
	private static final int CELL_PRESS_WITH_CONTACT_EDIT_MODE = 2005;

	/**
	 * Static copies of the current instance and its display metrics, replaced on each onCreate and
	 * null until the first one.
	 */
	private static MeContacts mainActivity;
	private static Display display;
	
	MyViewFlipper flipper;
	/**
	 * The grid the flipper is showing, or null when the database holds no grids.
	 */
	Grid activeGrid;

	/**
	 * Grids in database order, which is also the order of their views in the flipper, so an index
	 * into this list matches a flipper position.
	 */
	ArrayList<Grid> grids;

	private SharedPreferences sharedPref;
	
	private GridsDbAdapter mGridsDbHelper;
	private CellsDbAdapter mCellsDbHelper;

	/**
	 * Cell chosen as the source of a pending move in edit mode, or null. The next tapped cell
	 * becomes the swap target, and it also hides the add icons in refreshGrids.
	 */
	Cell sourceCell;
	
	/**
	 * Touch-down position, saved on ACTION_DOWN and read on ACTION_UP to measure the swipe.
	 */
	private float startX;
	private float startY;

	/**
	 * Copy of the auto-close preference. When false, the timer methods return at once.
	 */
	private boolean doAutoClose = false;

	private Runnable inactivityAction = null;
	private Handler mHandler = new Handler();
	/**
	 * Time of the last user activity, in milliseconds, which the inactivity check measures
	 * against.
	 */
	private long mStartTime = 0;
    private int mode = MODE_NORMAL;
    
    private MenuItems menuItems;

    
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sentinel for no saved grid. onSaveInstanceState writes the same -1 when there is no
		// active grid.
		int activeGridId = -1;
		
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null)
			activeGridId = savedInstanceState.getInt("ActiveGridId", -1);
		
		mainActivity = this;
		display = new Display(this);
		
		// The title feature must be requested before setContentView, so this landscape check comes
		// first.
		if(display.landscape) {
			// Remove notification bar/title
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);			
		}
		
		setContentView(R.layout.main);
		mGridsDbHelper = new GridsDbAdapter(this);
		mCellsDbHelper = new CellsDbAdapter(this);
				
		if(display.landscape) {
			findViewById(R.id.container)
			.setBackgroundColor(Color.BLACK);
		} else {
			findViewById(R.id.container)
					.setBackgroundColor(0xE0000000);
		}
		
		flipper = (MyViewFlipper) this.findViewById(R.id.ViewFlipper01);

		// Writes the XML defaults into stored preferences without overwriting set values, so
		// loadPreferences and later lookups see them.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		loadPreferences();
		
		// On a first run the stored version is empty, and after an update it differs, so either
		// case shows the what's-new dialog once and stores the current version.
		if (!sharedPref.getString("version", "").equals(getString(R.string.app_version))) {
			callDialog(WHATS_NEW_DIALOG);
			
			// Update version
			SharedPreferences.Editor prefsEditor = sharedPref.edit();
			prefsEditor.putString("version", getString(R.string.app_version));
			prefsEditor.commit();
		}			

		
		// Until we reload from the database
		activeGrid = null;
		// Any RuntimeException while building the grids is counted by handleCrash and then
		// rethrown, so the activity still fails but repeated failures can trigger a reset.
		try {
			mGridsDbHelper.open();
			loadGridsFromDb();
			mGridsDbHelper.close();
			
			// With no grids, activeGrid stays null and the title is left unchanged.
			if (grids.size() >= 1) {
				// If ActiveGridId passed via saved instance state
				if (activeGridId != -1) {
					for (Grid grid : grids) {
						if (grid.id == activeGridId)
							activeGrid = grid;
					}
				}
				// If we didn't receive one or couldn't find one
				if (activeGrid == null)
					activeGrid = grids.get(0);
				// Marks the chosen grid for reloading so the refresh below reads its cells from
				// the database.
				activeGrid.reload = true;
				updateTitle();
			}
			
			refreshGrids();
		} catch (RuntimeException e) {
			handleCrash(e);
			throw e;
		}
	}

	/**
	 * Appends the exception text to a debug file and raises a stored crash count. The third
	 * consecutive crash resets the app data: a stored count of 2 becomes 3, which meets the limit.
	 * editCell is the only caller of resetCrashCount in this class.
	 */
	private void handleCrash(Exception e) {
		Utils.saveTextFileToStorage("debug.txt", e.toString(), true);
		
		int count = sharedPref.getInt("crash_count", 0);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("crash_count", count + 1);
		editor.commit();

		// Compares with the new count, count + 1, since the stored value was read before the
		// increment.
		if (count + 1 >= 3) {
			Utils.resetMeContacts(getBaseContext());

			Toast.makeText(this, R.string.msg_after_crash_reset, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Writes zero only when the count is above zero, which avoids a preference commit in the usual
	 * case.
	 */
	private void resetCrashCount() {
		int count = sharedPref.getInt("crash_count", 0);
		if (count > 0) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("crash_count", 0);
			editor.commit();
		}		
	}
	
	/**
	 * Starts or restarts the inactivity check. It creates the runnable once, removes any pending
	 * post so only one check is queued, resets the activity time and posts the first check five
	 * seconds later.
	 */
	public void enableAutoCloseOnInactivity() {
		if (!doAutoClose)
			return;
		
		if (inactivityAction == null) {
			inactivityAction = new Runnable() {

				@Override
				public void run() {	
					long timeDiff = System.currentTimeMillis() - mStartTime;	
					// Select mode never auto-closes, since a caller waits for its result. Checks
					// run every 5 seconds, so with no input after a wake at 0 the task moves back
					// at the first check past 15000 ms, about 15 to 20 seconds. Once it moves
					// back, nothing is reposted until enableAutoCloseOnInactivity runs again.
					if (mode != MODE_SELECT && timeDiff > 15000) {
				        moveTaskToBack(true);
					} else {
						mHandler.postDelayed(this, 5000);
					}
				}
			};	
		}

		removeCallbacks();
		inactivityWake();
		mHandler.postDelayed(inactivityAction, 5000);
	}
	
	/**
	 * Called on touches, key presses and grid switches. It only moves the start time forward and
	 * does not post anything.
	 */
	public void inactivityWake() {
		if (!doAutoClose)
			return;

		mStartTime = System.currentTimeMillis();
	}
	
	/**
	 * Reloads the stored preferences, the auto-close flag and the wallpaper background. Cell
	 * spacing is read only when grids are built in loadGridsFromDb, so this method does not apply
	 * it.
	 */
	private void loadPreferences() {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		doAutoClose = sharedPref.getBoolean("pref_gen_inactivity_auto_close", false);
		if (!sharedPref.getBoolean("pref_ui_hide_background_wallpaper", false)) {
			flipper.setBackgroundDrawable(peekWallpaper());
		} else {
			flipper.setBackgroundDrawable(null);
		}
	}

	/**
	 * Removes every stored preference, including the version and crash count that this class keeps
	 * there.
	 */
	public void clearPreferences() {
		sharedPref.edit().clear().commit();
	}
		
	/**
	 * An ACTION_PICK launch switches to select mode and warns when no cells are set up yet. Any
	 * other action leaves the mode as it is.
	 */
	@Override
	protected void onStart() {
		super.onStart();		
		
		String action = this.getIntent().getAction();
		if (action != null) {
			if (action.equals(Intent.ACTION_PICK)) {
				mode = MODE_SELECT;				
				mCellsDbHelper.open();				
				if (mCellsDbHelper.getCellCount() == 0)
					Toast.makeText(this, R.string.msg_setup_contacts, Toast.LENGTH_LONG).show();			
				mCellsDbHelper.close();
			}
		}

		enableAutoCloseOnInactivity();
	}

	/**
	 * The add icons show only in edit mode with no move pending. While a move source is chosen,
	 * empty cells are drawn without them.
	 */
	public void refreshGrids() {
		// Captured once as a final value so the delayed task below draws with the same setting as
		// the immediate refresh.
		final boolean showAddIcons = (mode == MODE_EDIT && sourceCell == null);

		// The active grid is refreshed at once, and the flipper then steps forward until its
		// current view's id equals the active grid id, so that grid is on screen.
		if (activeGrid != null) {
			mGridsDbHelper.open();
			mCellsDbHelper.open();
			activeGrid.refresh(showAddIcons, this);
			mGridsDbHelper.close();
			mCellsDbHelper.close();
	
			// Switch to the active grid
			while (flipper.getCurrentView().getId() != activeGrid.id)
				flipper.showNext();
		}
		
		// Refreshes every grid, the active one included, on the UI thread half a second later. It
		// opens and closes both database adapters itself because it runs outside the caller's
		// open/close pair.
		Runnable refreshTask = new Runnable() {
			
			@Override
			public void run() {
				try {
					mGridsDbHelper.open();
					mCellsDbHelper.open();
					for (int i = 0; i < grids.size(); i++) {
						grids.get(i).refresh(showAddIcons, mainActivity);
					}
					mGridsDbHelper.close();
					mCellsDbHelper.close();
				} catch (RuntimeException e) {
					handleCrash(e);
					throw e;
				}
			}
		};
		// Refresh all grids after a short delay
		flipper.postDelayed(refreshTask, 500);
	}
	
     /**
      * Rebuilds the grid list and flipper views from the grids table. The caller must have
      * mGridsDbHelper open. Each grid gets its own touch and long-click listeners and the stored
      * cell-spacing setting.
      */
     private void loadGridsFromDb() {
    	// Get any grids from DB and construct them
    	 flipper.removeAllViews();
    	 grids = new ArrayList<Grid>();
         Cursor cursor = mGridsDbHelper.fetchAllGrids();
         
	     // An empty cursor leaves grids empty and the flipper with no views.
	     if (cursor.moveToFirst()) {
	    	 do {
	             int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
	             String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
	             int cols = cursor.getInt(cursor.getColumnIndexOrThrow("cols"));
	             GridStyle style;	             
	             // Stored style values other than blue, red or green, unknown ones included, fall
	             // back to black.
	             switch (cursor.getInt(cursor.getColumnIndexOrThrow("style"))) {
	                 case GridsDbAdapter.VAL_STYLE_BLUE:
	                	 style = GridStyle.BLUE;
	                	 break;
	                 case GridsDbAdapter.VAL_STYLE_RED:
	                	 style = GridStyle.RED;
	                	 break;
	                 case GridsDbAdapter.VAL_STYLE_GREEN:
	                	 style = GridStyle.GREEN;
	                	 break;
	                 default:
	                	 style = GridStyle.BLACK;
	                	 break;
	             }
	             
	             // The column count is turned into on-screen cell sizes by the display metrics.
	             Grid grid = new Grid(id, name, 
	            		 				display.buildGridSize(cols), 
	            		 				style, 
	            		 				mCellsDbHelper, this);
	             grid.constructGridView(new ContactOnTouchListener(this),
	            		 				new ContactOnLongClickListener(this),
	            		 				sharedPref.getBoolean("pref_ui_cell_spacing", true));
	             grids.add(grid);
	    		 flipper.addView(grid.gridLayout); 	    		 
	         } while (cursor.moveToNext());
	     }
	     cursor.close();
	     
	     updateTitle();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false in select mode shows no options menu, so the picker flow cannot start
        // other screens.
        if (mode == MODE_SELECT)
            return false;
        // Every listener below updates menuItems after it changes the mode, so the visible items
        // follow the new mode.
        menuItems = new MenuItems(menu, mode);
        menuItems.miAddContacts.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                pickContactActivity(true);
                return true;
            }
        });
        menuItems.miEdit.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                toggleEditMode();
                menuItems.updateState(mode);
                return true;
            }
        });
        menuItems.miGrids.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                callGridList();
                return true;
            }
        });
        menuItems.miPreferences.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                callSettings();
                return true;
            }
        });
        menuItems.miGSMS.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The first press in normal mode only enters group SMS mode. In any other mode it
                // sends to the marked cells, clears the marks and returns to normal mode.
                if (mode == MODE_NORMAL) {
                    mode = MODE_GROUP_SMS;
                    Toast.makeText(MeContacts.this, "1. Select Contacts\n\n2. Go to 'Menu -> SMS Contacts'", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MeContacts.this, "Please wait...", Toast.LENGTH_SHORT).show();
                    batchSms();
                    clearGridSelections();
                    mode = MODE_NORMAL;
                }
                menuItems.updateState(mode);
                return true;
            }
        });
        menuItems.miCancel.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Toast.makeText(MeContacts.this, "Cancelled Group SMS", Toast.LENGTH_SHORT).show();
                clearGridSelections();
                mode = MODE_NORMAL;
                menuItems.updateState(mode);
                return true;
            }
        });
        menuItems.miHelp.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                callDialog(HELP_DIALOG);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Stops the inactivity timer before showing a dialog. Only the help, upgrade and what's-new
     * dialogs restart it when dismissed.
     */
    private void callDialog(int code) {
    	removeCallbacks();
    	super.showDialog(code);
    }
    
	/**
	 * Only normal and edit mode swap with each other. In select or group SMS mode the mode stays
	 * as it is, but the grids are still refreshed.
	 */
	private void toggleEditMode() {
		if (mode == MODE_NORMAL) {
			// Switch to edit mode
			mode = MODE_EDIT;
			Toast.makeText(this, R.string.msg_you_are_in_edit_mode,
					Toast.LENGTH_LONG).show();
		} else if (mode == MODE_EDIT) {
			// Return to normal mode, dropping any pending move
			mode = MODE_NORMAL;
			sourceCell = null;
		}
		refreshGrids();
	}
	
	private void callGridList() {
		Intent i = new Intent(this, GridList.class);
		removeCallbacks();
		startActivityForResult(i, ACTIVITY_GRID_LIST);
    }

	private void callSettings() {
	    Intent i = new Intent(this, PreferencesActivity.class);
	    removeCallbacks();
	    startActivityForResult(i, ACTIVITY_PREFERENCES);
	}
	
	/**
	 * Runs the press action for the active cell. In group SMS mode it toggles the cell's selection
	 * overlay, and batchSms later reads that visibility.
	 */
	private void doCellAction() {
		Cell activeCell = activeGrid.getActiveCell();
		
		if (activeCell != null) {
			if (mode == MODE_GROUP_SMS) {
				if (activeCell.selectedView.getVisibility() == View.VISIBLE) {
					activeCell.selectedView.setVisibility(View.INVISIBLE);
				} else {
					// Show overlay							
					activeCell.selectedView.setVisibility(View.VISIBLE);
				}			
			} else {
				// Action 0 means use the default from preferences, where "1" is SMS, "2" is view
				// and any other value is call. A cell's own action is numbered differently: 1 is
				// call, 2 is SMS and any other value is view.
				if (activeCell.getContact().action == 0) {
					// Use the default action set in preferences
					String act = sharedPref.getString("pref_gen_default_action", "0");
					switch (Integer.parseInt(act)) {
						case 1:
							smsContact();
							break;
							
						case 2:
							viewContact();
							break;

						default:
							callContact();
					}
					
				} else {
					// Action set in the cell
					switch (activeCell.getContact().action) {
						case 1:
							callContact();
							break;
							
						case 2:
							smsContact();
							break;
	
						default:
							viewContact();
					}
				}
			}
		}
	}
	
	/**
	 * Builds the call intent in priority order. The phone-number intent is used when that
	 * preference is on and the helper returns one. Otherwise a stored phone id above 0 is used,
	 * and failing that the person id.
	 */
	private void callContact() {
		Cell cv = activeGrid.getActiveCell();
		if (cv.hasContact()) {
			Contact contact = cv.getContact();
			long phoneId = contact.getPhoneId();			
			String phoneNo = contact.phoneNo;
			
			Intent i = null;			
			if (sharedPref.getBoolean("pref_adv_call_using_phoneno", false)) {
				i = Common.getCallContactIntentUsingPhoneNo(phoneNo);
			}
			
			if (i == null) {
				// Use the usual method
				if (phoneId > 0) {
					i = Common.getCallContactIntent(phoneId);							
				} else {
					i = Common.getCallContactIntentUsingPersonId(contact.id);
				}
			}
			
			// A missing number is looked up from the contact so the last-calls entry gets a
			// number.
			if (phoneNo == null || phoneNo.length() < 1)
				phoneNo = Common.getContactPhoneNo(contact);

			removeCallbacks();

			// The call starts before the last-calls list and widgets are updated, and the activity
			// finishes last if auto-close is set.
			startActivity(i);
				
			// Update last call
			CallInfo ci = new CallInfo(contact.id, contact.phoneId, phoneNo, contact.getLabel1(), contact.getLabel2(), contact.usePhoto);
			LastCalls lastCalls = new LastCalls(this);
			lastCalls.addLastCall(ci);
			lastCalls.save();
			
			// Update widget
			updateWidgets();	
	
			if (sharedPref.getBoolean("pref_gen_action_auto_close", false)) {
				this.finish();
			}
		}
	}
	
	
	/**
	 * Opens the contact's existing SMS thread if one is found, and otherwise opens a new message
	 * to the contact's number. The last-calls record and auto-close then follow as in callContact.
	 */
	private void smsContact() {
		Cell cv = activeGrid.getActiveCell();
		if (cv.hasContact()) {
			Contact contact = cv.getContact();
			
			if (!smsContact(contact.id)) {
				smsContact(Common.getContactPhoneNo(contact), false);
			}

			// Update last call
			String phoneNo = Common.getContactPhoneNo(contact);		
			CallInfo ci = new CallInfo(contact.id, contact.phoneId, phoneNo, contact.getLabel1(), contact.getLabel2(), contact.usePhoto);
			LastCalls lastCalls = new LastCalls(this);					
			lastCalls.addLastCall(ci);
			lastCalls.save();
			
			// Update widget
			updateWidgets();	
	
			if (sharedPref.getBoolean("pref_gen_action_auto_close", false)) {
				this.finish();
			}
		}
	}
	
	/**
	 * Looks up SMS rows whose person column matches and opens the first row's conversation when
	 * its thread id is above 0. Any exception, a null cursor included, falls through to false, and
	 * the cursor is closed in every case.
	 */
	private boolean smsContact(int personId) {
		Cursor c = null;
		try {
			c = getContentResolver().query(
					Uri.parse("content://sms"),
					null,
					"person = " + personId, null, null);
			
			if (c.moveToFirst()) {
				Long threadId = c.getLong(c.getColumnIndexOrThrow("thread_id")) ;
				if (threadId > 0) {
					Intent defineIntent = new Intent(Intent.ACTION_VIEW);			
					defineIntent.setData(Uri.parse("content://mms-sms/conversations/" + threadId));
					startActivity(defineIntent);
										
					return true;
				}
			}
		} catch (Exception e) {
			
		} finally {
			if (c != null)
				c.close();
		}
		
		return false;
	}
	
	
	/**
	 * When isList is true, the numbers go into an smsto: URI as a separator-joined list. When it
	 * is false, a single number is passed in the address extra with the SMS content type.
	 */
	private void smsContact(String phoneNos, boolean isList) {
		Intent sendIntent;
		
		if (isList) {			
			sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + phoneNos));
	
		} else {
			sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("address", phoneNos);
			sendIntent.setType("vnd.android-dir/mms-sms");
		}
		
		removeCallbacks();
		startActivity(sendIntent);
		
	}	
	
	/**
	 * Joins the numbers of every visible-marked cell across all grids, and each number is followed
	 * by the separator. With the preference at "0" and two marked cells holding numbers A and B,
	 * the result is "A;B;". With no marked cells it is empty, and an smsto: intent with no number
	 * is sent.
	 */
	private void batchSms() {
		String telNo = "";
		
	    Iterator<Grid> itGrids = grids.iterator();
	    while (itGrids.hasNext()) {
	    	Grid grid = itGrids.next();
	    	Iterator<Cell> itCells = 
	    		grid.getCells().values().iterator();
	    	while (itCells.hasNext()) {
	    		Cell cell = itCells.next();
	    		if (cell.selectedView.getVisibility() == View.VISIBLE) {
	    			Contact contact = cell.getContact();
	    			
	    			// Work out phone no seperator char pref
	    			char phoneSeperatorChar;
	    			// A first preference character of '0' selects ';', and any other value selects
	    			// ','.
	    			if (sharedPref.getString("pref_adv_phone_seperator_char", "0").charAt(0) == '0') {
	    				phoneSeperatorChar = ';';
	    			} else {
	    				phoneSeperatorChar = ',';
	    			}
	    			
	    			telNo += Common.getContactPhoneNo(contact) + phoneSeperatorChar;
	    		}
	    	}
	    }

		smsContact(telNo, true);
		
		// Handle close cell pref.
		if (sharedPref.getBoolean("pref_gen_action_auto_close", false))
			finish();
	}
	
	/**
	 * Hides the selection overlay on every cell of every grid, which ends a group SMS selection.
	 */
	private void clearGridSelections() {
	    Iterator<Grid> itGrids = grids.iterator();
	    while (itGrids.hasNext()) {
	    	Grid grid = itGrids.next();
	    	Iterator<Cell> itCells = 
	    		grid.getCells().values().iterator();
	    	while (itCells.hasNext()) {
	    		Cell cell = itCells.next();
	    		cell.selectedView.setVisibility(View.INVISIBLE);
	    	}
	    }
	}

	/**
	 * On API level 5 and up, a stored lookup key is resolved to the contact's current _id. If the
	 * query returns no row, the stored id is kept, and read errors are ignored.
	 */
	private void viewContact() {
		Intent sendIntent;
		Cell cv = activeGrid.getActiveCell();
		if (cv.hasContact()) {
			int id = cv.getContact().id;			
			Contact contact = cv.getContact();

			if (sdkVersion >= 5 && cv.getContact().lookupKey != null && cv.getContact().lookupKey.length() > 0) {
				// SDK Version 5+
				
				// Get the id of the contact through the lookup key
				Uri lookupUri = ApiLevel5.getContactLookupUri(cv.getContact().lookupKey);
				Cursor c = this.getContentResolver().query(lookupUri,
			            new String[] { "_id" },
			            null, null, null);
		        try {
		            if (c.moveToFirst()) {
		            	id = c.getInt(c.getColumnIndexOrThrow("_id"));
		            }
		        } catch (Exception e) {
		        } finally {
		            c.close();
		        }
			} 
			
			// The view intent uses the resolved id, while the last-calls entry below still records
			// the stored contact id.
			sendIntent = new Intent(Intent.ACTION_VIEW, Common.getPersonUri(id));
			removeCallbacks();
			startActivity(sendIntent);
			
			// Update last call
			CallInfo ci = new CallInfo(contact.id, contact.phoneId, contact.phoneNo, contact.getLabel1(), contact.getLabel2(), contact.usePhoto);							
			LastCalls lastCalls = new LastCalls(this);					
			lastCalls.addLastCall(ci);
			lastCalls.save();
			
			// Update widget
			updateWidgets();			
	
			// Handle close cell pref.
			if (sharedPref.getBoolean("pref_gen_action_auto_close", false))
				this.finish();
		}
	}

	/**
	 * Finds the grids of the source and target cells by grid id, and swaps the two cells in the
	 * database only when both are found. The pending move is cleared whether or not the swap took
	 * place.
	 */
	private void moveCell(Cell targetCell) {
		Grid sourceGrid = null;
		Grid targetGrid = null;

		for (int i = 0; i < grids.size(); i++) {
			Grid grid = grids.get(i);
			if (grid.id == sourceCell.gridId) {
				sourceGrid = grids.get(i);
			}
			if (grid.id == targetCell.gridId) {
				targetGrid = grids.get(i);
			}
		}

		// Both grids are marked for reload and their contacts cleared, so the caller's
		// refreshGrids reads the swapped cells back. When both cells are in one grid, that grid is
		// handled once.
		if (sourceGrid != null && targetGrid != null) {
			mGridsDbHelper.open();
			mCellsDbHelper.open();
			sourceCell.swapCellInDb(targetCell);
			mGridsDbHelper.close();
			mCellsDbHelper.close();
			
			sourceGrid.reload = true;
			sourceGrid.clearContactsFromGrid();
			if (!targetGrid.equals(sourceGrid)) {
				targetGrid.reload = true;
				targetGrid.clearContactsFromGrid();
			}
		}
		sourceCell = null;
	}
	
	private void clearCell(Cell cell) {
		// The contact is read before it is cleared so that last-call entries referring to it can
		// still be matched and removed.
		Contact contact = cell.getContact();
		mGridsDbHelper.open();
		mCellsDbHelper.open();
		cell.clearContact();
		mGridsDbHelper.close();
		mCellsDbHelper.close();
		
		activeGrid.reload = true;
		refreshGrids();
		
		// Deal with last calls
		LastCalls lastCalls = new LastCalls(this);
		// The last-calls list is saved and widgets are told only when some entry was removed.
		if (lastCalls.removeReferences(contact)) {
			lastCalls.save();
			updateWidgets();
		}
	}
	
	/**
	 * Opens the cell editor on the active cell's contact with IS_NEW_CELL false. The
	 * ACTIVITY_EDIT_CELL branch of onActivityResult reads the same bundle keys back and updates
	 * the existing contact.
	 */
	private void editCell() {
		resetCrashCount();
		
		// Prepare intent
		removeCallbacks();				
		Cell activeCell = activeGrid.getActiveCell();
		Contact contact = activeCell.getContact();
		
		Intent i  = new Intent(this, CellEditor.class);			
		Bundle b = new Bundle();
		b.putBoolean("IS_NEW_CELL", false);
		b.putString("NAME_LABEL1", contact.getLabel1());
		b.putString("NAME_LABEL2", contact.getLabel2());
		b.putBoolean("IS_CHECKED", contact.usePhoto);
		b.putInt("PersonId", contact.id);
		b.putLong("PhoneId", contact.getPhoneId());
		b.putString("ContactKey", contact.lookupKey);
		b.putString("PhoneNo", contact.phoneNo);
		b.putInt("BGCOLOUR", contact.bgcolour);
		b.putInt("Action", contact.action);
		i.putExtra("CellEditorBundle", b);
		
		// Launch activity
		startActivityForResult(i, ACTIVITY_EDIT_CELL);
	}
	
	/**
	 * Sends a broadcast whose action is the package name plus the widget receiver suffix, for any
	 * widget receiver listening for that action.
	 */
	public void updateWidgets() {
	    this.sendBroadcast(new Intent(PACKAGE + ".appwidget.MeContactsAppWidgetBroadcastReceiver"));
	}

	/**
	 * With no grids activeGrid is null, and so is the active cell read before the request code.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		 
        // Results other than RESULT_OK are ignored, so a cancelled picker, editor or settings
        // screen changes nothing.
        if (resultCode == Activity.RESULT_OK) { 
			Cell activeCell = activeGrid == null ? null : activeGrid.getActiveCell();

		    switch(reqCode) {
			    case (ACTIVITY_PICK_CONTACT) : {
			    	// First check if our pick contact activity
				    try {
						// The key is built from the Class object, so it reads "class
						// com.velnelia.mecontacts.PickContactActivity.PersonUris". The sender must
						// build it the same way.
						ArrayList<Parcelable> uris = data.getParcelableArrayListExtra(PickContactActivity.class + ".PersonUris");

						// A non-null URI list, even an empty one, means the multi-select picker
						// answered, so the break skips the single-pick handling. Any exception in
						// this block falls through to that handling.
						if (uris != null) {
							if (uris.size() >= 1) {
								Iterator<Parcelable> urisIterator = uris.iterator(); 
								
								// Add uris
								Collection<Cell> cells = activeGrid.getCells().values();
								// URIs fill the empty cells of the active grid in iteration order,
								// one per empty cell. URIs left over when the empty cells run out
								// are dropped.
								for (Cell cell : cells) {
									if (!cell.hasContact() && urisIterator.hasNext()) {
										Uri phoneUri = Common.getContactPhoneUri(getBaseContext(), 
												(Uri) urisIterator.next());
										mCellsDbHelper.open();				
										cell.setNewContact(getContactFromPhoneUri(phoneUri));
										mCellsDbHelper.close();

										refreshGrids();
									}
								}
							}
							break;    
						}
				    } catch (Exception e) {
				    }
				    
				    // Carry on with normal processing
					if (activeCell != null) {
						String uriData;
						try {
							uriData = data.getData().toString();

							if (uriData.startsWith("content://com.android.contacts/contacts/")
									|| uriData.startsWith("content://contacts/people/")) {
								// Contact picked: one with several numbers goes to the phone picker,
								// whose phone Uri comes back here as "Phone no. picked".
								int personId = Integer.valueOf(data.getData().getLastPathSegment());
								// The phone picker is started with the same request code, so its
								// answer comes back to this case as a phone URI.
								if (Common.getPhoneList(this, personId).size() > 1) {
									removeCallbacks();
									startActivityForResult(new Intent(this, PickContactPhoneActivity.class)
											.setData(data.getData()), ACTIVITY_PICK_CONTACT);
								} else {
									callCellEditor(data.getData(), activeCell, false);
								}
							} else {
								// Phone no. picked
								callCellEditor(data.getData(), activeCell, true);
							}							

						} catch (RuntimeException e) {
							// Select Contact activity had an error
							// Advise user of Android Contact Picker
							Toast.makeText(this, R.string.msg_use_android_contact_picker, Toast.LENGTH_LONG).show();
						}
					}
			    }
			    break;
			    // The first grid becomes active after the list changes. With no grids, activeGrid
			    // is null.
			    case (ACTIVITY_GRID_LIST) : { 
					// Rebuilds all grids, since the list screen can add, remove or reorder them.
					// The previous active grid is not kept.
					mGridsDbHelper.open();
					loadGridsFromDb();
					mGridsDbHelper.close();
					
					activeGrid = null;
					// Reload all grides
					for (int i = 0; i < grids.size(); i++) { 
						if (i == 0)
							activeGrid = grids.get(i);
						grids.get(i).reload = true;
					}
					updateTitle();
					refreshGrids();
							
					// Wake up widgets that may need showing changes
					mCellsDbHelper.open();
					// Removes stored pictures for contacts no longer referenced by any cell, then
					// tells widgets about the change.
					Utils.cleanPicsFromStorage(mCellsDbHelper.fetchAllCellContactIds());
					mCellsDbHelper.close();
					updateWidgets();
					
					enableAutoCloseOnInactivity();
				}    	
			    break;
			    case (ACTIVITY_EDIT_CELL) : {
			    	// ACTIVITY_EDIT_CELL
			    	if (activeCell != null) {			    		
			    		// The keys match those written by editCell and callCellEditor. Labels are
			    		// trimmed before they are stored.
			    		boolean isNewCell = data.getExtras().getBoolean("IS_NEW_CELL");
			    		boolean useAndroidPhoto = data.getExtras().getBoolean("IS_CHECKED");
			    		int personId = data.getExtras().getInt("PersonId");
			    		long phoneId = data.getExtras().getLong("PhoneId");
			    		String lookupKey = data.getExtras().getString("ContactKey");
			    		String phoneNo = data.getExtras().getString("PhoneNo");
			    		String line1 = data.getExtras().getString("NAME_LABEL1").trim();
			    		String line2 = data.getExtras().getString("NAME_LABEL2").trim();
			    		int bgcolour = data.getExtras().getInt("BGCOLOUR");
			    		int action = data.getExtras().getInt("Action");
					
			    		mCellsDbHelper.open();	
			    		// New cells get a full Contact built from the editor's answer. Existing
			    		// ones only have their editable fields updated.
			    		if (isNewCell) {				    							    			
			    			activeCell.setNewContact(new Contact(personId, line1, line2, 
	    								phoneId, bgcolour, useAndroidPhoto, lookupKey, phoneNo,
	    								action));
			    		} else {
			    			activeCell.updateExistingContact(useAndroidPhoto,
									line1, line2, phoneId, phoneNo, bgcolour,
									action);
			    		}
			    		mCellsDbHelper.close();
			    		refreshGrids();			    			
			    	}    	
				}
			    break;
			    case (ACTIVITY_PREFERENCES) : {
			    	// Applies the changed preferences and restarts the inactivity timer, which was
			    	// stopped when settings opened.
			    	loadPreferences();
						    	
			    	enableAutoCloseOnInactivity();
			    }			    
			    break;
		    }
        }
    }
	
	
	/**
	 * Reads the picked contact or phone row and opens the cell editor for a new cell. It refuses a
	 * cell that already has a contact, and it does nothing when the query returns no row.
	 */
	private void callCellEditor(Uri uri, Cell cell, boolean isPhoneUri) {
		if (cell.hasContact())
			throw new IllegalStateException("MeContacts: Cannot set new contact on cell which already has one");
		
		Cursor cursor = managedQuery(uri, null, null, null, null);
		String lookupKey = null;
		
		if (cursor.moveToFirst()) {
			Intent cellEditorIntent = new Intent(this, CellEditor.class);
			Bundle bundle = new Bundle();
			int personId;
			Long phoneId;
			String name;
			String phoneNo;
			
			// A phone URI supplies phone id and number columns. A contact URI gives only the
			// person, so the phone id is -1 and the number is empty.
			if (isPhoneUri) {
				// Intent picked phone no. so use phone no. columns
				personId = cursor.getInt(cursor.getColumnIndexOrThrow(Common.getPersonIdColumn()));
				phoneId =  cursor.getLong(cursor.getColumnIndexOrThrow(Common.getPhoneIdColumn()));				
				name = cursor.getString(cursor.getColumnIndexOrThrow(Common.getNameColumn()));
				phoneNo = cursor.getString(cursor.getColumnIndexOrThrow(Common.getNumberColumn()));	
				if (sdkVersion >= 5) 
					lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(ApiLevel5.getContactLookupKeyColumn()));
			} else {
				// Intent picked contact so use name column
				personId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				phoneId = -1L;
				name = cursor.getString(cursor.getColumnIndexOrThrow(Common.getNameColumn()));
				phoneNo = "";
				if (sdkVersion >= 5) 
					lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(ApiLevel5.getContactLookupKeyColumn()));
			}
			
			// Use CellEditor Activity to process new cell less the photo
			bundle.putBoolean("IS_NEW_CELL", true);
			// The first two name parts become the two label lines. A one-part name leaves
			// NAME_LABEL2 unset.
			String[] nameParts = Utils.getNameParts(name);
			if (nameParts.length > 0) {
				bundle.putString("NAME_LABEL1", nameParts[0]);
				if (nameParts.length > 1)
					bundle.putString("NAME_LABEL2", nameParts[1]);
			}
			bundle.putInt("PersonId", personId);				
			bundle.putLong("PhoneId", phoneId);
			bundle.putString("ContactKey", lookupKey);
			bundle.putString("PhoneNo", phoneNo);	
			// Action 0 makes a new cell use the default action from preferences.
			bundle.putInt("Action", 0);
			cellEditorIntent.putExtra("CellEditorBundle", bundle);

			
			// Stop inactivity timer
			removeCallbacks();
			
			// Start Edit Cell Activity
			startActivityForResult(cellEditorIntent, ACTIVITY_EDIT_CELL);
		}		
	}
	
	/**
	 * Builds a Contact from a phone row for the multi-select path, or returns null when the query
	 * has no row. Below API level 5 the lookup key stays empty.
	 */
	private Contact getContactFromPhoneUri(Uri phoneUri) {
		Cursor cursor = managedQuery(phoneUri, null, null, null, null);
		Contact contact = null; 
		
		if (cursor.moveToFirst()) {
			// Get contact info
			int personId = cursor.getInt(cursor.getColumnIndexOrThrow(Common.getPersonIdColumn())); 
			Long phoneId =  cursor.getLong(cursor.getColumnIndexOrThrow(Common.getPhoneIdColumn()));
			String name = cursor.getString(cursor.getColumnIndexOrThrow(Common.getNameColumn()));
			String phoneNo = cursor.getString(cursor.getColumnIndexOrThrow(Common.getNumberColumn()));
			String lookupKey = "";
			if (sdkVersion >= 5) 
				lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(ApiLevel5.getContactLookupKeyColumn()));			
			contact = new Contact(personId, phoneId, lookupKey, phoneNo);
			
			// Import the name			
			String[] nameParts = Utils.getNameParts(name);
			if (nameParts.length > 0) {
				contact.label1 = nameParts[0];
				if (nameParts.length > 1)
					contact.label2 = nameParts[1];
			}					
			
			// Import the photo
			Bitmap androidPic = Utils.getSystemContactPhoto(this, personId, false);
			// The Android photo is used only when the system returns one for this person.
			contact.usePhoto = (androidPic != null);
			contact.action = 0;
		}
		
		return contact;
	}
	
	
	/**
	 * The multi-select picker ignores the Android-picker preference. Every route reports back
	 * under ACTIVITY_PICK_CONTACT.
	 */
	private void pickContactActivity(boolean multiSelect) {
		Intent i;
		
		if (multiSelect) {
			// Use custom contact chooser
			i = new Intent(this, PickContactActivity.class);
			i.setAction("MULTIPLE_SELECTION");
		} else if (sharedPref.getBoolean("pref_adv_use_android_contact_picker", false)) {
			// Use default Android Contact picker
			i = Common.getPickContactIntent();
		} else {
			// Use custom contact chooser
			i = new Intent(this, PickContactActivity.class);			
			i.setAction("SINGLE_SELECTION");
		}
		
		// Start the chosen contact activity
		removeCallbacks();
		startActivityForResult(i, ACTIVITY_PICK_CONTACT);					
	}
	
	/**
	 * Android calls this once per id and reuses the dialog afterwards, so the listeners set here
	 * persist across showings.
	 */
	@Override
	protected Dialog onCreateDialog (int id) {
		
		Dialog dialog = null;
		
		switch(id) {
			case (CELL_PRESS) : {
				dialog = new AlertDialog.Builder(this)
					.setTitle("Contact")
					.setItems(R.array.cell_actions_empty, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {									
									// The empty-cell dialog runs the contact picker whichever item
									// is chosen.
									pickContactActivity(false);
								}
							})
					.create();
				}
				break;

				
			case (CELL_PRESS_WITH_CONTACT) : {
				dialog = new AlertDialog.Builder(this)
					.setTitle("Contact")
					.setItems(R.array.cell_actions, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
									// Item positions map to call, SMS and view in that order.
									switch (which) {
										case 0:
											callContact();
											break;
											
										case 1:
											smsContact();
											break;
											
										case 2:
											viewContact();
											break;
									}
								}
							})
					.create();						
				}
				break;
				
			case (CELL_PRESS_WITH_CONTACT_EDIT_MODE) : {
				dialog = new AlertDialog.Builder(this)
					.setTitle("Cell")
					.setItems(R.array.cell_edit_options, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
									switch (which) {
										case 0:
											editCell();
											break;
											
										case 1:
											// Marks the active cell as the move source. The
											// refresh hides the add icons, and the next tap ends
											// the move.
											sourceCell = activeGrid.getActiveCell();
											Toast.makeText(MeContacts.this, 
													R.string.msg_press_on_target, Toast.LENGTH_SHORT).show();
											refreshGrids();
											break;
											
										case 2:
											clearCell(activeGrid.getActiveCell());
											break;																						
									}
								}
							})
					.create();						
				}
				break;				
				
			case (HELP_DIALOG) : {
				Dialog d = new Dialog(this);
				d.setContentView(R.layout.main_help);
				d.setTitle(getString(R.string.app_name) 
						+ " " + getString(R.string.app_version));
				TextView tv = (TextView)d.findViewById(R.id.help_text); 
				tv.setText(R.string.help_main);
				Linkify.addLinks(tv, Linkify.WEB_URLS);
				dialog = d;
				}
				break;		

			case (UPGRADE_DIALOG) : {
				Dialog d = new Dialog(this);
				d.setContentView(R.layout.main_help);
				d.setTitle("Upgrade");
				TextView tv = (TextView)d.findViewById(R.id.help_text); 
				tv.setText(R.string.msg_outdated_version);
				dialog = d;
				}
				break;
				
			case (WHATS_NEW_DIALOG) : {
				Dialog d = new Dialog(this);
				d.setContentView(R.layout.main_help);
				d.setTitle("What's new !");
				TextView tv = (TextView)d.findViewById(R.id.help_text); 
				tv.setText(R.string.whats_new);
				Linkify.addLinks(tv, Linkify.WEB_URLS);
				dialog = d;
				}
				break;				
		}
		
		// Only these three info dialogs restart the inactivity timer when dismissed.
		if (id == HELP_DIALOG || id == UPGRADE_DIALOG 
				|| id == WHATS_NEW_DIALOG) {
		
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dismissedDialog) {					
					enableAutoCloseOnInactivity();
				}
			});
		}
		
		return dialog;
	}

	/**
	 * Sets the slide animations when that preference is on, and clears them otherwise. It then
	 * advances the flipper and the active-grid index together so they stay in step.
	 */
	public void showNextGrid() {
		int index = grids.indexOf(activeGrid);
		
		if (sharedPref.getBoolean("pref_ui_grid_slide_animation", true)) {
			flipper.setInAnimation(AnimationFactory.animInRight);
			flipper.setOutAnimation(AnimationFactory.animToLeft);
		} else {
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);			
		}
		
		flipper.showNext();
		index++;
		// showGrid wraps the index: with three grids, moving next from index 2 gives 3, which
		// wraps to 0, matching the flipper's own wrap to its first view.
		showGrid(index);
	}
	
	public void showPrevGrid() {
		int index = grids.indexOf(activeGrid);
		
		if (sharedPref.getBoolean("pref_ui_grid_slide_animation", true)) {
			flipper.setInAnimation(AnimationFactory.animInLeft);
			flipper.setOutAnimation(AnimationFactory.animToRight);
		} else {
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);			
		}
		
		flipper.showPrevious();
		index--;
		showGrid(index);
	}
	
	/**
	 * Wraps an out-of-range index to the other end, makes that grid active, retitles and counts
	 * the switch as user activity.
	 */
	private void showGrid(int index) {
		
		if (index < 0) {
			index = grids.size() - 1;
		} else if (index >= grids.size()) {
			index = 0;
		}
		
		// Update the active grid
		activeGrid = grids.get(index);
		
		// Grid name as the title
		updateTitle();
		
		// iAmAlive
		inactivityWake();
	}
	
	/**
	 * With no active grid, the existing title is left as it is.
	 */
	public void updateTitle() {
		if (activeGrid != null) {
			String title = activeGrid.getName();
			setTitle(getString(R.string.app_name) + ": " + title);
		}
	}

	@Override
	public void finish() {
		super.finish();
	}
	

	@Override
	protected void onStop() {		
		super.onStop();
	}

	/**
	 * Closes both database adapters before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {	
		mGridsDbHelper.close();
		mCellsDbHelper.close();

		super.onDestroy();
	}
	
	
	/**
	 * Back cancels the pick in select mode and leaves edit mode in edit mode. In other modes it
	 * moves the task to the back without finishing. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
  	 	inactivityWake();		
  	 	
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (mode == MODE_SELECT) {
	    		returnToCallingActivity(RESULT_CANCELED);
	    	} else if (mode == MODE_EDIT) {
				toggleEditMode();
		        menuItems.updateState(mode);
	    	} else {
				removeCallbacks();
		        moveTaskToBack(true);
	    	}
	    } else {
	    	return super.onKeyDown(keyCode, event);
	    }
	    
	    return true;
	}

	@Override		
	public void onConfigurationChanged(Configuration newConfig)
	{
		// At the moment we're not using this

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Removes the pending inactivity check. Until enableAutoCloseOnInactivity runs again, the app
	 * does not auto-close.
	 */
	public void removeCallbacks() {
		mHandler.removeCallbacks(inactivityAction);
	}

	/**
	 * Long presses set the active cell in every mode, but the dialogs open only in normal mode. In
	 * edit mode, cells are handled by the touch listener on release.
	 */
	class ContactOnLongClickListener implements OnLongClickListener {
		private MeContacts meContacts;

		public ContactOnLongClickListener(MeContacts meContacts) {
			this.meContacts = meContacts;
		}

		public boolean onLongClick(View view) {
			// Get active cell
			Cell cell = (Cell) view;
			activeGrid.setActiveCell(cell);
	
			if (mode == MODE_NORMAL) {
				if (cell.hasContact()) {
					meContacts.callDialog(CELL_PRESS_WITH_CONTACT);								
				} else {
					meContacts.callDialog(CELL_PRESS);
				}				
			}

			return true;
		}
	}
	
	class ContactOnTouchListener implements OnTouchListener {
		MeContacts meContacts;
		
		public ContactOnTouchListener(MeContacts meContacts) {
			this.meContacts = meContacts;
		}
		
		/**
		 * Classifies each touch on release as a swipe or a press. It returns false, so the view's
		 * own handling, including long clicks, still runs.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			// iAmAlive
			inactivityWake();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startX = event.getX();
				startY = event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {	
				// Offsets from the touch-down point. Negative dY means an upward swipe, and
				// negative dX a leftward one.
				float dX = event.getX() - startX;
				float dY = event.getY() - startY;
									
				// Restores the add icon on an empty cell in edit mode, since the touch may have
				// started on it.
				if (mode == MODE_EDIT && ((Cell) v).hasContact() == false) {
					((Cell) v).selectedView.setImageResource(android.R.drawable.ic_input_add);
				} 

			    // A vertical swipe needs more than a third of the screen height and must be
			    // steeper than 45 degrees, with dX of 0 counting as vertical. For example, with a
			    // third of the height at 200, dY of -250 and dX of 100 give a ratio of 2.5, which
			    // opens messaging in normal mode. A horizontal swipe past a third of the width
			    // switches grids in any mode.
			    if (dY < -display.thirdOfHeight
			    		&& (dX == 0 || Math.abs(dY / dX) > 1)
			    		&& mode == MODE_NORMAL) {
					// Touched up from swipe up
					final Intent i = new Intent(Intent.ACTION_VIEW);
					i.setType("vnd.android-dir/mms-sms");
					removeCallbacks();
					startActivity(i);				
					
				} else if (dY > display.thirdOfHeight
						&& (dX == 0 || Math.abs(dY / dX) > 1)
						&& mode == MODE_NORMAL) {
					// Touched up from swipe down
					final Intent i = new Intent(Intent.ACTION_DIAL);
					removeCallbacks();
					startActivity(i);					

				} else if (dX > display.thirdOfWidth) {
					// Touched up from swipe right
					showPrevGrid();
								
				} else if (dX < -display.thirdOfWidth) {
					// Touched up from swipe left
					showNextGrid();				
							
				} else {
					// Touched up from pressing on cell
					Cell cell = (Cell) v;
					activeGrid.setActiveCell(cell);
					boolean hasContact = cell.hasContact();
					
					if (mode == MODE_SELECT && hasContact) {
						// Returning to calling activity
						returnToCallingActivity(RESULT_OK);
					} else {
						// Handle long presses
						
						long timePressed = event.getEventTime() - event.getDownTime();
			  	 	
						// A pending move, which only edit mode holds, takes priority. The next cell
						// released becomes the swap target.
						if (sourceCell != null) {
							// Source cell selected so we're moving to this cell
							moveCell(activeGrid.getActiveCell());
							// Redraws after the swap so the moved contacts and the add icons
							// appear again.
							refreshGrids();
							
						} else if ((mode == MODE_NORMAL || mode == MODE_GROUP_SMS) && timePressed < 500) {
							// Presses in normal or group SMS mode act only on cells with a contact
							// and only when shorter than 500 ms. Longer presses fall through, and
							// the long-click listener handles them.
							if (hasContact) {
								// Take action after animation 
								if (sharedPref.getBoolean("pref_ui_cell_animations", true)) {
									animate();
								} else {
									doCellAction();
								}
							}
						
						} else if (mode == MODE_EDIT) {
							// In edit mode, empty cells open the single-contact picker, and filled
							// cells show the edit, move and clear options.
							if (hasContact) {
								// Show edit/move/etc options
									meContacts.callDialog(CELL_PRESS_WITH_CONTACT_EDIT_MODE);
							} else {
								// Select Contact
								pickContactActivity(false);
							}					
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * RESULT_OK returns the active cell's contact fields under fixed keys. Any other result sends
	 * an empty intent. The activity finishes in both cases.
	 */
	private void returnToCallingActivity(int activityResult) {

		Intent data = new Intent();
		if (activityResult == RESULT_OK) {
			// Set data queried in DB	
			data.putExtra("PHONE_ID", activeGrid.getActiveCell().getContact().phoneId);
			data.putExtra("PERSON_ID", activeGrid.getActiveCell().getContact().id);
			data.putExtra("CONTACT_KEY", activeGrid.getActiveCell().getContact().lookupKey);
			data.putExtra("PHONE_NO", activeGrid.getActiveCell().getContact().phoneNo);
			data.putExtra("LABEL1", activeGrid.getActiveCell().getContact().label1);
			data.putExtra("LABEL2", activeGrid.getActiveCell().getContact().label2);
			data.putExtra("USE_PHOTO", activeGrid.getActiveCell().getContact().usePhoto);		
		}
		setResult(activityResult, data);
		finish();
	}

	/**
	 * Plays a random animation on the active cell and runs doCellAction 100 ms after it ends, so
	 * the call or message opens after the animation.
	 */
	private void animate() {
		final Cell activeCell = activeGrid.getActiveCell();
		Animation anim = AnimationFactory.getRandomAnimationForCall(activeCell);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {								
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {								
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {				
				animation.reset();
				
				// Wait then do the cell action
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {								
						doCellAction();
					}
				}, 100);
			}
		});
		
		activeGrid.getActiveCell().startAnimation(anim);				
		
	}

	/**
	 * These return whatever the last onCreate stored, and they are null before any instance has
	 * been created.
	 */
	public static MeContacts getMainActivity() {
		return mainActivity;
	}
	
	public static boolean isLandscape() {
		return display.landscape;
	}
	
	public static Display getScreenDisplay() {
		return display;		
	}

	/**
	 * Saves the active grid's id, or -1 when there is none, for onCreate to restore.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		int activeGridId = -1;
		if (activeGrid != null)
			activeGridId = activeGrid.id;
		outState.putInt("ActiveGridId", activeGridId);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Exceptions from the default view-state restore are swallowed, so the activity still comes up
	 * after one fails.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception e) {
			
		}
	}

	/**
	 * An IllegalAccessException from the resync is printed and not rethrown. The adapter is closed
	 * in every case, and the grids are then reloaded.
	 */
	public void resyncContacts() {
		mCellsDbHelper.open();
		try {
			Utils.resyncContacts(this, mCellsDbHelper);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} finally {
			mCellsDbHelper.close();
		}
		// The open grids are reloaded, so the screen acts on the new ids at once.
		for (Grid grid : grids)
			grid.reload = true;
		refreshGrids();
	}

	/**
	 * Gives other classes the activity's cells adapter. Callers open and close it the same way
	 * this class does.
	 */
	public CellsDbAdapter getCellsDbHelper() {
		return mCellsDbHelper;
	}

}
