/*
 * Runs a two-page wizard that edits one grid cell. It reads the cell's current settings from an
 * intent bundle and lets the user pick a phone, two name lines, a background colour, a click
 * action and whether to use the contact's Android photo. It returns those choices as a result
 * bundle under the same keys. onCreate wires the widgets, then readContactBundle fills them and
 * builds the phone list, which the phone spinner's adapter needs. Checkbox, spinner and key events
 * all lead to updatePreview, and Next on the last page calls save, which sets the result and
 * finishes.
 */
package com.velnelia.mecontacts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.velnelia.mecontacts.compatibility.Common;
import com.velnelia.mecontacts.compatibility.PhoneListBase;
import com.velnelia.mecontacts.compatibility.api5.PhoneList;

public class CellEditor extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		AdapterView.OnItemSelectedListener, View.OnKeyListener {

	/**
	 * Key under which callers nest the bundle of cell settings inside the intent extras.
	 */
	public static final String BUNDLE = "CellEditorBundle";
	/**
	 * save writes all of these keys, and readContactBundle reads all of them except KEY_PHONE_NO,
	 * so a returned bundle can be fed back in to edit the same cell again.
	 */
	public static final String KEY_PERSON_ID = "PersonId",
			KEY_PHONE_NO = "PhoneNo", KEY_PHONE_ID = "PhoneId",
			KEY_IS_NEW_CELL = "IS_NEW_CELL",
			KEY_CONTACT_KEY = "ContactKey", KEY_NAME_LABEL1 = "NAME_LABEL1",
			KEY_NAME_LABEL2 = "NAME_LABEL2", KEY_BGCOLOUR = "BGCOLOUR",
			KEY_ACTION = "Action", KEY_USE_ANDROID_PHOTO = "IS_CHECKED";

	ArrayAdapter<Phone> adapterPhoneSpinner;
	private ArrayAdapter<CharSequence> adapterBgColourSpinner;
	ViewFlipper vf;
	Button mBackButton;
	Button mNextButton;
	private Spinner mPhoneSpinner;
	private Spinner mColourSpinner;
	private EditText mBgColour;
	private EditText mLine1;
	private EditText mLine2;
	private CheckBox mCheckBoxText1;
	private CheckBox mCheckBoxText2;
	private CheckBox mCheckBox;
	private RadioGroup mCellActionGroup;
	private String mContactKey;
	/**
	 * Starts as the phone id from the bundle and is replaced in save by the id of the phone picked
	 * in the spinner.
	 */
	private long mPhoneId;
	/**
	 * On SDK 5 and later this can be replaced by the id taken from the person URI in
	 * readContactBundle.
	 */
	private int mPersonId;
	private boolean isNewCell;
	/**
	 * When false, updateEnabledState forces the photo checkbox off and disables it.
	 */
	private boolean hasAndroidPic;
	private Bitmap androidPic;
	/**
	 * Built in readContactBundle from the final person id, with the implementation chosen by SDK
	 * version, and used as the phone spinner's backing list.
	 */
	PhoneListBase mPhoneList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MeContacts.getMainActivity().removeCallbacks();
		setContentView(R.layout.cell_editor);
		mCheckBox = (CheckBox) findViewById(R.id.CheckBoxUseAndroidPhoto);
		mCheckBoxText1 = (CheckBox) findViewById(R.id.CheckBox01);
		mCheckBoxText2 = (CheckBox) findViewById(R.id.CheckBox02);
		mLine1 = (EditText) findViewById(R.id.line_1);
		mLine2 = (EditText) findViewById(R.id.line_2);
		mColourSpinner = (Spinner) findViewById(R.id.SpinnerBgColour);
		adapterBgColourSpinner = ArrayAdapter.createFromResource(
				this, R.array.colours, android.R.layout.simple_spinner_item);
		adapterBgColourSpinner
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Colour selections reach onItemSelected, which redraws the preview.
		mColourSpinner.setOnItemSelectedListener(this);
		mColourSpinner.setAdapter(adapterBgColourSpinner);
		mBgColour = (EditText) findViewById(R.id.SpinnerText);
		mCellActionGroup = (RadioGroup) findViewById(R.id.cell_action);

		mBackButton = (Button) findViewById(R.id.back);
		mNextButton = (Button) findViewById(R.id.next);
		mBackButton.setOnClickListener(this);
		mNextButton.setOnClickListener(this);
		mCheckBox.setOnCheckedChangeListener(this);
		mCheckBoxText1.setOnCheckedChangeListener(this);
		mCheckBoxText2.setOnCheckedChangeListener(this);

		mLine1.setOnKeyListener(this);
		mLine2.setOnKeyListener(this);

		mPhoneSpinner = (Spinner) findViewById(R.id.SpinnerPhone);

		// Without extras there is no cell to edit, so the activity finishes at once; the return
		// also keeps the code from reaching mPhoneList, which only readContactBundle builds.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			Bundle contact = extras.getBundle(BUNDLE);
			readContactBundle(contact);
		} else {
			finish();
			return;
		}

		// mPhoneList must already exist here, so readContactBundle has to run first.
		adapterPhoneSpinner = new ArrayAdapter<Phone>(
				this, android.R.layout.simple_spinner_item, mPhoneList);
		adapterPhoneSpinner
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPhoneSpinner.setAdapter(adapterPhoneSpinner);
		mPhoneSpinner.setOnItemSelectedListener(this);
		// Preselects the phone stored for the cell, looked up by its phone id, or else the first.
		mPhoneSpinner.setSelection(Math.max(mPhoneList.getIndex(mPhoneId), 0));

		vf = (ViewFlipper) findViewById(R.id.CellEditorViewFlipper);
		// Runs after vf is assigned, because updateButtons reads the flipper's current page.
		updateButtons();
	}

	private void readContactBundle(Bundle contact) {
		isNewCell = contact.getBoolean(KEY_IS_NEW_CELL);
		mContactKey = contact.getString(KEY_CONTACT_KEY);

		mPersonId = contact.getInt(KEY_PERSON_ID);
		mPhoneId = contact.getLong(KEY_PHONE_ID);

		// On SDK 5 and later the person id is looked up again through the lookup key, and the
		// URI's last path segment replaces it. Any exception, such as a segment that is not a
		// number, keeps the id from the bundle.
		if(MeContacts.sdkVersion>=5) {
			try {
				Uri personUri = Common.getPersonUri(this, mContactKey, mPersonId);
				Integer newPersonId = new Integer(personUri.getLastPathSegment());
				if(newPersonId.intValue()!=this.mPersonId) {
					this.mPersonId = newPersonId;
				}
			} catch(Exception e) {
			}
		}
		String line1 = contact.getString(KEY_NAME_LABEL1);
		String line2 = contact.getString(KEY_NAME_LABEL2);

		if (line1 != null)
			mLine1.setText(line1);
		if (line2 != null)
			mLine2.setText(line2);

		// The colour spinner opens on the row whose colour is the cell's stored ARGB value.
		int bgcolour = contact.getInt(KEY_BGCOLOUR, Color.TRANSPARENT);
		// The loop does not break, so the last matching row wins. If no row matches, the spinner
		// keeps its default row. For example, a stored 0xFFFFA500 matches row 4.
		for (int row = 0; row < adapterBgColourSpinner.getCount(); row++) {
			if (BackgroundResource.getFromRowId(row).getColour() == bgcolour)
				mColourSpinner.setSelection(row);
		}
		
		// Codes 1 to 3 select options 2 to 4, and 0 or any other value selects option 1; save
		// applies the reverse mapping.
		int action = contact.getInt(KEY_ACTION, 0);
		switch(action) {
		case 1:
			mCellActionGroup.check(R.id.cell_action_opt2);
			break;
		case 2:
			mCellActionGroup.check(R.id.cell_action_opt3);
			break;
		case 3:
			mCellActionGroup.check(R.id.cell_action_opt4);
			break;
		default:
			mCellActionGroup.check(R.id.cell_action_opt1);
			break;
		}
				
		// Kept in androidPic so updatePreview can draw it without fetching it again.
		androidPic = Utils.getSystemContactPhoto(this, mPersonId, true);
		hasAndroidPic = androidPic != null;
		// A new cell defaults to using the photo whenever the contact has one; an existing cell
		// keeps its stored flag.
		if(isNewCell)
			mCheckBox.setChecked(androidPic!=null);
		else
			mCheckBox.setChecked(contact.getBoolean(KEY_USE_ANDROID_PHOTO));

		 if(MeContacts.sdkVersion >= 5) {
			mPhoneList = new PhoneList(this, mPersonId);
		} else {
			mPhoneList = new com.velnelia.mecontacts.compatibility.api4.PhoneList(this, mPersonId);
		}
		
		// Runs last, so it sees the settled photo checkbox and hasAndroidPic.
		updateEnabledState();

	}
	
	/**
	 * Enables or disables the name lines, text checkboxes and colour widgets to match the photo
	 * checkbox. The setChecked calls fire onCheckedChanged when a state actually changes, so this
	 * can re-enter itself through the photo box and redraw the preview through the text boxes.
	 */
	private void updateEnabledState() {
		if (!hasAndroidPic) {
			mCheckBox.setChecked(false);
			mCheckBox.setEnabled(false);
		}

		if (mCheckBox.isChecked()) {
			/* The contact's Android photo is used for this cell */

			/* Enable checkbox for name1, auto check, but disable & clear name2, hide col spinner and show its text instead */
			mLine1.setEnabled(true);
			mCheckBoxText1.setEnabled(true);
			mCheckBoxText1.setChecked(true);
			mLine2.setEnabled(false);
			mCheckBoxText2.setEnabled(false);
			mCheckBoxText2.setChecked(false);
			mLine2.setText("");
			mColourSpinner.setEnabled(false);
			// While the spinner is hidden, the selected colour's name is shown as read-only text.
			mBgColour.setText(mColourSpinner.getSelectedItem().toString());
			mColourSpinner.setVisibility(View.GONE);
			mBgColour.setVisibility(View.VISIBLE);
		} else {
			/* The contacts Android photo is NOT being used */
			/* Enable both name fields and checkboxes and show the col spinner */
			mLine1.setEnabled(true);
			mCheckBoxText1.setEnabled(true);
			// Re-checking the boxes re-enables the lines through onCheckedChanged, but text
			// cleared earlier stays empty.
			mCheckBoxText1.setChecked(true);
			mLine2.setEnabled(true);
			mCheckBoxText2.setEnabled(true);
			mCheckBoxText2.setChecked(true);
			mColourSpinner.setEnabled(true);
			mColourSpinner.setVisibility(View.VISIBLE);
			mBgColour.setVisibility(View.GONE);
		}

		
	}

	/**
	 * Redraws the cell preview from the selected colour, both text lines, the Android photo and
	 * the photo checkbox, using a fixed grey with alpha 127.
	 */
	private void updatePreview() {
		ImageView preview = (ImageView) findViewById(R.id.cell_preview);
		long rowId = mColourSpinner.getSelectedItemId();
		// getSelectedItemId returns -1 when no row is selected, and then the preview is left as it
		// is.
		if (rowId != -1) {

			BackgroundResource br = BackgroundResource.getFromRowId(rowId);
			String line1 = null;
			String line2 = null;

			if (mLine1.getText() != null) {
				line1 = mLine1.getText().toString();
				if (mLine2.getText() != null) {
					line2 = mLine2.getText().toString();
				}
				Drawable d = Utils.getPicFromNameParts(line1, line2, Color
						.argb(127, 127, 127, 127), br.getColour(), androidPic,
						mCheckBox.isChecked());
	            preview.setBackgroundDrawable(d);
			}
			
		}

	}

	/**
	 * Back only acts on page 2; Next moves from page 1 to page 2 and saves on any other page. The
	 * buttons are relabelled after every click.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			if (vf.getCurrentView().getId() == R.id.celleditor_02)
				vf.showPrevious();
		} else if (v.getId() == R.id.next) {
			if (vf.getCurrentView().getId() == R.id.celleditor_01) {
				vf.showNext();
			} else {
				save();
			}
		}

		updateButtons();

	}

	private void updateButtons() {
		// Update the navigation buttons for the current page
		if (vf.getCurrentView().getId() == R.id.celleditor_01) {
			mBackButton.setText(R.string.back);
			mBackButton.setEnabled(false);
			mNextButton.setText(R.string.next);
		} else {
			mBackButton.setText(R.string.back);
			mBackButton.setEnabled(true);
			mNextButton.setText(R.string.finish);
		}
	}

	/**
	 * Builds the result intent and finishes. The result is RESULT_CANCELED when no colour row is
	 * selected or no phone exists. With no phone, a toast explains and the intent has no extras.
	 * With no colour row but a phone, the bundle is still filled with the TRANSPARENT colour, yet
	 * the result stays canceled.
	 */
	private void save() {
		Intent mIntent = new Intent();
		int activityResult = Activity.RESULT_OK;

		long rowId = mColourSpinner.getSelectedItemId();
		boolean useAndroidPhoto = mCheckBox.isChecked();

		if (rowId == -1) {
			activityResult = Activity.RESULT_CANCELED;
		}
		Phone p = (Phone) mPhoneSpinner.getSelectedItem();
		if(p==null) {
			Toast.makeText(this, R.string.msg_phoneless_contacts, Toast.LENGTH_LONG).show();
			activityResult = Activity.RESULT_CANCELED;
		} else {
			mPhoneId = p.phoneId;
			String phoneNo = p.text;
			BackgroundResource background = BackgroundResource
					.getFromRowId(rowId);

			Bundle bundle = new Bundle();
			bundle.putInt(KEY_PERSON_ID, mPersonId);
			bundle.putLong(KEY_PHONE_ID, mPhoneId);
			bundle.putBoolean(KEY_USE_ANDROID_PHOTO, useAndroidPhoto);
			bundle.putString(KEY_CONTACT_KEY, mContactKey);
			bundle.putString(KEY_PHONE_NO, phoneNo);
			bundle.putString(KEY_NAME_LABEL1, mLine1.getText().toString());
			bundle.putString(KEY_NAME_LABEL2, mLine2.getText().toString());
			bundle.putInt(KEY_BGCOLOUR, background.getColour());
			bundle.putBoolean(KEY_IS_NEW_CELL, isNewCell);
			
			// Reverse of the action mapping in readContactBundle: options 2 to 4 become 1 to 3,
			// and anything else becomes 0.
			switch (mCellActionGroup.getCheckedRadioButtonId()) {
				case R.id.cell_action_opt2:
					bundle.putInt(KEY_ACTION, 1);
					break;
				case R.id.cell_action_opt3:
					bundle.putInt(KEY_ACTION, 2);
					break;
				case R.id.cell_action_opt4:
					bundle.putInt(KEY_ACTION, 3);
					break;
				default:
					bundle.putInt(KEY_ACTION, 0);
					break;
			}

			mIntent.putExtras(bundle);
		}

		// The intent is set even on cancel, with or without extras.
		setResult(activityResult, mIntent);
		finish();
	}

	/**
	 * Unchecking a text checkbox clears and disables its line, and checking it re-enables the
	 * line. Any other id, which is the photo checkbox, reruns updateEnabledState. Every case ends
	 * by redrawing the preview.
	 */
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		switch (checkBox.getId()) {
		case R.id.CheckBox01:
			if (!isChecked) {
				mLine1.setText("");
				mLine1.setEnabled(false);
			}
			else {
				mLine1.setEnabled(true);
			}
			break;
		case R.id.CheckBox02:
			if (!isChecked) {
				mLine2.setText("");
				mLine2.setEnabled(false);
			}
			else {
				mLine2.setEnabled(true);
			}
			break;

		default:
			updateEnabledState();
			break;
		}
		updatePreview();
	}

	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		updatePreview();
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Returns false so the key still reaches the EditText; the preview is redrawn on every key
	 * event.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		updatePreview();
		return false;
	}

	/**
	 * Maps colour-spinner rows to background colours. Rows 1 to 7 follow the declaration order,
	 * and any other id, including 0 and -1, gives TRANSPARENT. For example, row 4 gives ORANGE,
	 * whose colour is 0xFFFFA500.
	 */
	enum BackgroundResource {
		TRANSPARENT, BLUE, GREEN, PINK, ORANGE, RED, GRAY, BLACK;
		public static BackgroundResource getFromRowId(long rowId) {
			switch ((int) rowId) {
			case 1:
				return BLUE;
			case 2:
				return GREEN;
			case 3:
				return PINK;
			case 4:
				return ORANGE;
			case 5:
				return RED;
			case 6:
				return GRAY;
			case 7:
				return BLACK;
			default:
				return TRANSPARENT;
			}
		}

		/**
		 * Returns an ARGB int; every colour except TRANSPARENT (0) has full alpha 0xFF.
		 */
		public int getColour() {
			int result = Color.TRANSPARENT;
			switch (this) {
			case TRANSPARENT:
				result = Color.TRANSPARENT;
				break;
			case BLUE:
				result = 0xFF9FC0DF;
				break;
			case GREEN:
				result = 0xFF89D787;
				break;
			case PINK:
				result = 0xFFFFC0CB;
				break;
			case ORANGE:
				result = 0xFFFFA500;
				break;
			case RED:
				result = 0xFFF04A4A;
				break;
			case GRAY:
				result = 0xFF3C3C3C;
				break;
			case BLACK:
				result = Color.BLACK;
				break;
			}
			return result;
		}
	}
}
