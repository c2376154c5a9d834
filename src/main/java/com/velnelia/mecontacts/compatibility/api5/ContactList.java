/*
 * Loads every contact from ContactsContract.Contacts, ordered by display name in the device's
 * locale order. It keeps only contacts flagged as having a phone number and adds each one as a
 * ContactListItem holding its id and name.
 */
package com.velnelia.mecontacts.compatibility.api5;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.velnelia.mecontacts.ContactListItem;
import com.velnelia.mecontacts.compatibility.ContactListBase;

public class ContactList extends ContactListBase 
{

	private static final long serialVersionUID = -8459986343505602968L;

	public ContactList(Activity activity) {
		String strSearchFilter = null;
		
        String strID = ContactsContract.Contacts._ID;
        String strDispName = ContactsContract.Contacts.DISPLAY_NAME;
        String strPhone = ContactsContract.Contacts.HAS_PHONE_NUMBER;
        // COLLATE LOCALIZED sorts names by the device locale's rules rather than by raw character
        // codes.
        String strOrderBy = strDispName + " COLLATE LOCALIZED ASC";
        
        String[] attributes = {strID, strDispName, strPhone};
        
        Cursor cursor = activity.getContentResolver().query(
        		ContactsContract.Contacts.CONTENT_URI, 
        		attributes, 
        		strSearchFilter, 
        		null, 
        		strOrderBy);
        
        if (cursor.moveToFirst()) {
            do {
          	  
            int nPhone = cursor.getInt(cursor.getColumnIndexOrThrow(strPhone));				
                                
            // HAS_PHONE_NUMBER is 1 when the contact has at least one number and 0 otherwise, so
            // contacts without a phone are left out.
            if (nPhone == 1) 
            {         	  
              	  // The contact _ID is read as an int, matching the int ids used across Common.
              	  ContactListItem contact = new ContactListItem(cursor.getInt(cursor.getColumnIndexOrThrow(strID)),
                          cursor.getString(cursor.getColumnIndexOrThrow(strDispName)));
                  this.add(contact);
            }
            
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

}
