/*
 * One row of a selectable contact list, holding a contact id, its display text and a selected flag
 * that starts false.
 */
package com.velnelia.mecontacts;

public class ContactListItem {
	public final int contactId;
	public final String text;
	public boolean selected;
	
	public ContactListItem(int contactId, String text) {
		this.selected=false;
		this.contactId=contactId;
		this.text=text;
	}
}
