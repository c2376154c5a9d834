/*
 * Shows the app's settings from R.xml.preferences and declares the keys under which they are
 * stored. It remembers the cell spacing checkbox state when created and, on finish, also finishes
 * the main activity if that state changed.
 */
package com.velnelia.mecontacts.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.velnelia.mecontacts.MeContacts;
import com.velnelia.mecontacts.R;

public class PreferencesActivity extends PreferenceActivity
{
	/**
	 * These strings are the stored preference keys; changing one leaves values saved under the old
	 * key unread.
	 */
	public static final String KEY_PREF_GEN_DEFAULT_ACTION = "pref_gen_default_action";
	public static final String KEY_PREF_GEN_ACTION_AUTO_CLOSE = "pref_gen_action_auto_close";
	public static final String KEY_PREF_GEN_INACTIVITY_AUTO_CLOSE = "pref_gen_inactivity_auto_close";
	public static final String KEY_PREF_UI_HIDE_BACKGROUND_WALLPAPER = "pref_ui_hide_background_wallpaper";
	public static final String KEY_PREF_UI_CELL_ANIMATIONS = "pref_ui_cell_animations";
	public static final String KEY_PREF_UI_GRID_SLIDE_ANIMATION = "pref_ui_grid_slide_animation";
	public static final String KEY_PREF_UI_CELL_SPACING = "pref_ui_cell_spacing";
	public static final String KEY_PREF_ADV_PHONE_SEPARATOR_CHAR = "pref_adv_phone_seperator_char";
	public static final String KEY_PREF_ADV_CALL_USING_PHONENO = "pref_adv_call_using_phoneno";
	public static final String KEY_PREF_ADV_USE_ANDROID_CONTACT_PICKER = "pref_adv_use_android_contact_picker";
	public static final String CRASH_COUNT = "crash_count";
	public static final String KEY_VERSION = "version";

	CheckBoxPreference mCellSpacingPreference;
	boolean mCellSpacingChecked;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The result is RESULT_OK whatever the user changes or leaves unchanged.
		setResult(RESULT_OK);
		// The preference with this key must be a CheckBoxPreference, or the cast throws and the
		// screen fails to open.
		mCellSpacingPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_PREF_UI_CELL_SPACING);
		// Snapshot of the initial state, compared against in finish.
		mCellSpacingChecked = mCellSpacingPreference.isChecked();
	}

	@Override
	public void finish()
	{
		super.finish();
		
		// Toggling the option twice returns it to its initial state, so the main activity is kept.
		if (mCellSpacingPreference.isChecked() != mCellSpacingChecked)
		{
	    	MeContacts.getMainActivity().finish();
		}

	}

}
