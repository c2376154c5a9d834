/*
 * Builds the activity's options menu once, adding seven items with titles and icons, then switches
 * their visibility, titles and icons to match the current mode of MeContacts. The constructor adds
 * the items and applies the starting mode, and updateState can be called again whenever the mode
 * changes. Depending on the mode, miEdit doubles as an exit item and miGSMS shows a different
 * title.
 */
package com.velnelia.mecontacts;

import android.view.Menu;
import android.view.MenuItem;

public class MenuItems {

	public final MenuItem miGrids;
	
	public final MenuItem miGSMS;
	public final MenuItem miEdit;
	public final MenuItem miAddContacts;
	public final MenuItem miPreferences;
	public final MenuItem miCancel;
	public final MenuItem miHelp;
	
	public MenuItems(Menu menu, int menuMode) {
		
		miGSMS = menu.add(R.string.group_sms);
		miGSMS.setIcon(R.drawable.group);
		
		miAddContacts = menu.add(R.string.add_contacts_to_grid);		
		miAddContacts.setIcon(android.R.drawable.ic_menu_add);
		
		miGrids = menu.add(R.string.manage_grids);		
		miGrids.setIcon(R.drawable.launcher_normal_darkbg);
		
		miEdit = menu.add(R.string.edit_grids);
		miEdit.setIcon(android.R.drawable.ic_menu_edit);
		
		miPreferences = menu.add(R.string.preferences);
		miPreferences.setIcon(android.R.drawable.ic_menu_preferences);
		
		miCancel = menu.add(R.string.cancel);
		miCancel.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		
		miHelp = menu.add(R.string.help);
		miHelp.setIcon(android.R.drawable.ic_menu_help);
		
		// Items are added visible, so the starting mode must be applied here or every item would
		// show at once.
		updateState(menuMode);
	}

	/**
	 * Only MODE_NORMAL, MODE_GROUP_SMS and MODE_EDIT are handled; any other mode leaves every item
	 * as it was.
	 */
	public void updateState(int newMode) {
		switch (newMode) {
		case MeContacts.MODE_NORMAL: // grids
			miGrids.setVisible(false);
			// In normal mode the edit and preferences items show only in portrait orientation.
			miEdit.setVisible(!MeContacts.isLandscape());
			// Edit mode swaps this item's title and icon, so normal mode has to restore both.
			miEdit.setIcon(android.R.drawable.ic_menu_edit);
			miEdit.setTitle(R.string.edit_grids);
			miPreferences.setVisible(!MeContacts.isLandscape());
			miAddContacts.setVisible(false);
			miGSMS.setVisible(true);
			miGSMS.setTitle(R.string.group_sms);
			miCancel.setVisible(false);
			miHelp.setVisible(true);
			break;
		case MeContacts.MODE_GROUP_SMS: // group SMS
			miGrids.setVisible(false);
			miEdit.setVisible(false);
			miPreferences.setVisible(false);
			miAddContacts.setVisible(false);
			miGSMS.setVisible(true);
			miGSMS.setTitle(R.string.sms_contacts);
			miCancel.setVisible(true);
			miHelp.setVisible(false);
			break;
		case MeContacts.MODE_EDIT: // grid editing
			miGrids.setVisible(true);
			miEdit.setVisible(true);
			miEdit.setTitle(R.string.exit);
			miEdit.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			miAddContacts.setVisible(true);
			miPreferences.setVisible(false);
			miGSMS.setVisible(false);
			miCancel.setVisible(false);
			miHelp.setVisible(false);
			break;
		}
	}
}
