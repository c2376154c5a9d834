/*
 * Lets the user set up a newly placed home-screen widget before the host keeps it: spinners choose
 * the widget type, background style and tap action, and five preview buttons mirror the widget's
 * cells. All choices build up in one AppWidget held by the activity. The type and style listeners,
 * the per-cell dialog and the contact-pick result each change it and then call drawWidgetPreview
 * to repaint. Pressing confirm copies the style and action spinners into it, stores the widget and
 * its non-empty cells, asks the provider to redraw that widget, and returns RESULT_OK with the
 * widget id.
 */
package com.velnelia.mecontacts.appwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnelia.mecontacts.MeContacts;
import com.velnelia.mecontacts.R;
import com.velnelia.mecontacts.database.AppWidgetCellsDbAdapter;
import com.velnelia.mecontacts.database.AppWidgetsDbAdapter;

/**
 * The configuration screen for the MeContactsAppWidgetProvider 
 * (Android standard) AppWidget provider.
 * It allows user to select a type, action and style (look) of a desired appWidget.
 */
public class MeContactsAppWidgetConfigure extends Activity {

	/**
	 * Starts at 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, so an intent without extras
	 * leads to finish() in onCreate.
	 */
	int mAppWidgetId = 0;
	
	private static final int ACTIVITY_PICK_CONTACT = 1000;
	protected static final int CELL_PRESS = 2000;

	private Spinner mWidgetTypeSpinner;
	private Spinner mWidgetStyleSpinner;
	private Spinner mWidgetActionSpinner;
	private TextView mInfoText;

	/**
	 * Preview button ids in cell order: index i here is position i in AppWidget's cell array,
	 * which is how the setCellTo methods and drawWidgetPreview map a view to a cell.
	 */
	public static int CELL_IDS[] = {
		R.id.WidgetConfButton01, R.id.WidgetConfButton02, R.id.WidgetConfButton03,
		R.id.WidgetConfButton04, R.id.WidgetConfButton05
	};

	/**
	 * Id of the preview button last tapped on a custom widget; the dialog actions and the pick
	 * result use it to choose which cell to change.
	 */
	private int activeConfButtonId;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);
		
		// Set up the UI for the configuration activity
		setContentView(R.layout.appwidget_configure);
		
		// Spinner reports its initial selection through the listener after layout, so the type
		// listener fills the cells and draws the first preview once appWidget exists.
		mWidgetTypeSpinner = (Spinner) findViewById(R.id.SpinnerWidgetType);
		ArrayAdapter<CharSequence> adapterWidgetTypeSpinner = ArrayAdapter.createFromResource(
				this, R.array.widget_types, android.R.layout.simple_spinner_item);
		adapterWidgetTypeSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mWidgetTypeSpinner.setAdapter(adapterWidgetTypeSpinner);
		mWidgetTypeSpinner.setOnItemSelectedListener(mOnItemSelectedListenerForTypeSpinner);

		mWidgetStyleSpinner = (Spinner) findViewById(R.id.SpinnerWidgetStyle);
		ArrayAdapter<CharSequence> adapterWidgetStyleSpinner = ArrayAdapter.createFromResource(
				this, R.array.widget_styles, android.R.layout.simple_spinner_item);
		adapterWidgetStyleSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mWidgetStyleSpinner.setAdapter(adapterWidgetStyleSpinner);
		mWidgetStyleSpinner.setOnItemSelectedListener(mOnItemSelectedListenerForStyleSpinner);

		// The action spinner has no listener; its selection is read only when confirm is pressed.
		mWidgetActionSpinner = (Spinner) findViewById(R.id.SpinnerWidgetAction);
		ArrayAdapter<CharSequence> adapterWidgetActionSpinner = ArrayAdapter.createFromResource(
				this, R.array.widget_actions, android.R.layout.simple_spinner_item);
		adapterWidgetActionSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mWidgetActionSpinner.setAdapter(adapterWidgetActionSpinner);

		mInfoText = (TextView) findViewById(R.id.InfoText);
		
		findViewById(R.id.confirm).setOnClickListener(mOnClickListenerSaveButton);

		findViewById(R.id.WidgetConfButton01).setOnClickListener(mOnClickListenerForCell);
		findViewById(R.id.WidgetConfButton02).setOnClickListener(mOnClickListenerForCell);
		findViewById(R.id.WidgetConfButton03).setOnClickListener(mOnClickListenerForCell);
		findViewById(R.id.WidgetConfButton04).setOnClickListener(mOnClickListenerForCell);
		findViewById(R.id.WidgetConfButton05).setOnClickListener(mOnClickListenerForCell);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID, 
				AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Without a valid id the configuration cannot be tied to a widget, so the activity closes
		// with the CANCELED result set above.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		
		appWidget = new AppWidget(mAppWidgetId);
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	View.OnClickListener mOnClickListenerSaveButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Save settings and return
			final Context context = MeContactsAppWidgetConfigure.this;

			long styleId = mWidgetStyleSpinner.getSelectedItemId();
			long actionId = mWidgetActionSpinner.getSelectedItemId();
			
			// Spinner item ids are positions, so style position 0 gives 1 (STYLE_WHITE) and 1
			// gives 2 (STYLE_BLACK); action position 0 gives ACTION_VIEW and 1 gives ACTION_CALL.
			appWidget.style = (int) styleId + 1;
			appWidget.action = (int) actionId + 1;

			//save to db and then redraw widget
			saveToDb();

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// Storing comes first, so the configuration is already written when the provider is
			// asked to redraw this one widget.
			MeContactsAppWidgetProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId);

			// Returning the widget id with RESULT_OK tells the host to keep the widget; leaving
			// any other way keeps the CANCELED result set in onCreate.
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};
	
	View.OnClickListener mOnClickListenerForCell = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Standard widgets have fixed cells, so their taps are ignored; for custom ones the
			// tapped button is remembered before the user picks a dialog item.
			if(appWidget.type != AppWidget.TYPE_STANDARD){
				showDialog(CELL_PRESS);
				activeConfButtonId = v.getId();				
			}
		}
	};
	
	AdapterView.OnItemSelectedListener mOnItemSelectedListenerForTypeSpinner = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Item id 0 makes a standard widget: recent-contact cells at positions 0 to 3 and a
			// grid button at 4. Any other id makes a custom widget with all five cells cleared, so
			// cells chosen earlier are lost whenever the type changes.
			switch((int) id){
			case 0:
				appWidget.type = AppWidget.TYPE_STANDARD;
				mInfoText.setText(R.string.info_standard_widget);
				
				//set widget to 4 recent contacts and a grid button
				appWidget.setCell(0, new AppWidgetCell(AppWidgetCell.TYPE_RECENT_CONTACT));
				appWidget.setCell(1, new AppWidgetCell(AppWidgetCell.TYPE_RECENT_CONTACT));
				appWidget.setCell(2, new AppWidgetCell(AppWidgetCell.TYPE_RECENT_CONTACT));
				appWidget.setCell(3, new AppWidgetCell(AppWidgetCell.TYPE_RECENT_CONTACT));
				appWidget.setCell(4, new AppWidgetCell(AppWidgetCell.TYPE_GRID));
				
				break;
			default:
				appWidget.type = AppWidget.TYPE_CUSTOM;
				mInfoText.setText(R.string.info_custom_widget);
				appWidget.setCell(0, null);
				appWidget.setCell(1, null);
				appWidget.setCell(2, null);
				appWidget.setCell(3, null);
				appWidget.setCell(4, null);
				break;
			}
			drawWidgetPreview();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	AdapterView.OnItemSelectedListener mOnItemSelectedListenerForStyleSpinner = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Item 0 maps to white and any other to black; confirm later sets the style again from
			// the spinner.
			switch((int) id){
			case 0:
				appWidget.style = AppWidget.STYLE_WHITE;
				break;
			default:
				appWidget.style = AppWidget.STYLE_BLACK;
				break;
			}
			drawWidgetPreview();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Targets MeContacts explicitly; setAction replaces the VIEW action given to the constructor
	 * with ACTION_PICK, while the "LAUNCHER" data uri stays attached.
	 */
	private void pickContact(){
		Intent pickIntent = new Intent( Intent.ACTION_VIEW
				, Uri.parse( "LAUNCHER" )
				, getBaseContext(), MeContacts.class );
		pickIntent.setAction(Intent.ACTION_PICK);
		startActivityForResult(pickIntent, ACTIVITY_PICK_CONTACT);
	}

	/**
	 * Reads the picked contact's extras, using -1 for missing ids and false for a missing photo
	 * flag; only a RESULT_OK result turns them into a contact cell placed at the button tapped
	 * last.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// a cancelled pick returns no data
		if (data == null) {
			return;
		}
		
		long phoneId = data.getLongExtra("PHONE_ID", -1);
		int personId = data.getIntExtra("PERSON_ID", -1);
		
		String label1 = data.getStringExtra("LABEL1");
		String label2 = data.getStringExtra("LABEL2");

		boolean usePhoto = data.getBooleanExtra("USE_PHOTO", false);
		String contactKey = data.getStringExtra("CONTACT_KEY");
		String phoneNo = data.getStringExtra("PHONE_NO");
		
		if (resultCode == RESULT_OK) {

			AppWidgetCell cell = new AppWidgetCell(AppWidgetCell.TYPE_CONTACT);
			cell.setData(personId, phoneId, label1, label2, usePhoto, contactKey, phoneNo);
			
			// Maps the remembered button id to its cell index; an id matching none of the five
			// buttons leaves the cells unchanged but still redraws.
			switch(activeConfButtonId){
			case R.id.WidgetConfButton01:
				appWidget.setCell(0, cell);
				break;
			case R.id.WidgetConfButton02:
				appWidget.setCell(1, cell);
				break;
			case R.id.WidgetConfButton03:
				appWidget.setCell(2, cell);
				break;
			case R.id.WidgetConfButton04:
				appWidget.setCell(3, cell);
				break;
			case R.id.WidgetConfButton05:
				appWidget.setCell(4, cell);
				break;
			}
			drawWidgetPreview();
		}
	}

	/**
	 * Paints the frame for the current style, then one preview per cell: grey for an empty cell, a
	 * launcher button for a grid cell, and a provider bitmap for contact cells. A recent-contact
	 * cell has no contact yet, so it renders the "recent" and "contact" strings with person id 0
	 * as its preview.
	 */
	private void drawWidgetPreview() {
		
		/*
		 * This method loads a real contact's data (label, photo) based on saved at appWidget object
		 */
		
		if(appWidget.style == AppWidget.STYLE_WHITE){
			findViewById(R.id.WidgetConfStyle).setBackgroundResource(R.drawable.frame_portrait);
		}else{
			findViewById(R.id.WidgetConfStyle).setBackgroundResource(R.drawable.frame_portrait_black);
		}
		
		AppWidgetCell [] cells = appWidget.getCells();
		for (int i=0;i<cells.length; i++){
			View view = findViewById(CELL_IDS[i]);
			if(cells[i] == null){
				view.setBackgroundColor(Color.LTGRAY);
			}else{
				if(cells[i].type == AppWidgetCell.TYPE_RECENT_CONTACT){
					Bitmap bitmap = MeContactsAppWidgetProvider.getBitmap(getBaseContext(), 
							appWidget.style, cells[i].usePhoto, 
							getString(R.string.recent), getString(R.string.contact), 0);				
					BitmapDrawable d = new BitmapDrawable(bitmap);
					view.setBackgroundDrawable(d);
				}else
					if(cells[i].type == AppWidgetCell.TYPE_GRID){
						if(appWidget.style == AppWidget.STYLE_WHITE){
							view.setBackgroundResource(R.drawable.launcher_button);
						}else{
							view.setBackgroundResource(R.drawable.launcher_button_darkbg);
						}
					}else{
						Bitmap bitmap = MeContactsAppWidgetProvider.getBitmap(getBaseContext(), 
								appWidget.style, cells[i].usePhoto, 
								cells[i].label1, cells[i].label2, cells[i].personId);				
						BitmapDrawable d = new BitmapDrawable(bitmap);
						view.setBackgroundDrawable(d);
					}
			}
		}
		
	}

	private AppWidget appWidget;
	
	/**
	 * With showDialog the activity builds this dialog on first use and reuses it afterwards. Item
	 * 0 starts a contact pick, 1 sets a recent-contact cell, 2 the grid button, and any other item
	 * clears the cell.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		case CELL_PRESS:{
			dialog = new AlertDialog.Builder(MeContactsAppWidgetConfigure.this)
			.setTitle("Contact")
			.setItems(R.array.widget_cell_conf_actions
					, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					switch(which){
					case 0:
						pickContact();
						break;
					case 1:
						setCellToLastContact();
						break;
					case 2:
						setCellToGrid();
						break;
					default:
						setCellToEmpty();
						break;
					}
					
				}
			}).create();

			break;
		}
		default:
			dialog = null;
		}

		return dialog;
	}
	
	/**
	 * Finds the tapped button's index in CELL_IDS and replaces that cell; if no id matches,
	 * nothing changes and no redraw happens.
	 */
	private void setCellToGrid() {
		AppWidgetCell cell = new AppWidgetCell(AppWidgetCell.TYPE_GRID);
		for(int i=0;i<CELL_IDS.length;i++){
			if(activeConfButtonId == CELL_IDS[i]){
				appWidget.setCell(i, cell);
				drawWidgetPreview();
				break;
			}
		}		
	}

	/**
	 * Same lookup as setCellToGrid, placing a recent-contact cell.
	 */
	private void setCellToLastContact() {
		AppWidgetCell cell = new AppWidgetCell(AppWidgetCell.TYPE_RECENT_CONTACT);
		for(int i=0;i<CELL_IDS.length;i++){
			if(activeConfButtonId == CELL_IDS[i]){
				appWidget.setCell(i, cell);
				drawWidgetPreview();
				break;
			}
		}
	}

	/**
	 * Same lookup, setting the cell to null so the preview shows it grey.
	 */
	private void setCellToEmpty() {
		for(int i=0;i<CELL_IDS.length;i++){
			if(activeConfButtonId == CELL_IDS[i]){
				appWidget.setCell(i, null);
				drawWidgetPreview();
				break;
			}
		}
	}

	/**
	 * Writes the widget record first, then one cell record per non-empty position, tagged with the
	 * widget id and its index; empty positions get no record. Each adapter is opened just before
	 * its own writes and closed right after them.
	 */
	private void saveToDb() {
		
		AppWidgetsDbAdapter appWidgetsDb = new AppWidgetsDbAdapter(getBaseContext());
		appWidgetsDb.open();
		appWidgetsDb.createAppWidget(appWidget);
		appWidgetsDb.close();
		
		AppWidgetCellsDbAdapter cellsDb = new AppWidgetCellsDbAdapter(getBaseContext());
		cellsDb.open();
		
		AppWidgetCell [] cells = appWidget.getCells(); 
		for(int i=0;i<cells.length;i++){
			if(cells[i] != null){
				cellsDb.createAppWidgetCell(appWidget.id, i, cells[i]);
			}
		}
		
		cellsDb.close();		
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
}
