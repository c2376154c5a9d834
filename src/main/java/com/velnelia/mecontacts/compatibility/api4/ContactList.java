/*
 * Loads every person from the pre-API-5 Contacts provider, sorted by display name in the device's
 * locale order. It keeps only people that have a primary phone and stores each as a
 * ContactListItem holding id and name.
 */
package com.velnelia.mecontacts.compatibility.api4;

import android.app.Activity;
import android.database.Cursor;
import android.provider.Contacts;

import com.velnelia.mecontacts.ContactListItem;
import com.velnelia.mecontacts.compatibility.ContactListBase;

@SuppressWarnings("deprecation")
public class ContactList extends ContactListBase {

    private static final long serialVersionUID = -3095877358076012305L;

    public ContactList(Activity activity) {
        String strSearchFilter = null;        

        String strID = "_id";
        String strDispName = "display_name";
        // primary_phone holds the id of the person's preferred phone row.
        String strPhone = "primary_phone";

        String strOrderBy = strDispName + " COLLATE LOCALIZED ASC";
        String[] attributes = { strID, strDispName, strPhone };
        Cursor cursor = activity.getContentResolver().query(Contacts.People.CONTENT_URI, attributes,
                strSearchFilter, null, strOrderBy);
        if (cursor.moveToFirst()) {
            do {
                int nPhone = cursor.getInt(cursor.getColumnIndexOrThrow(strPhone));

				// Only a positive primary phone id counts as having a phone; for example, a row
				// with 0 is skipped.
				if (nPhone > 0) {
					ContactListItem contact = new ContactListItem(cursor.getInt(cursor
							.getColumnIndexOrThrow(strID)), cursor.getString(cursor
							.getColumnIndexOrThrow(strDispName)));
					this.add(contact);
				}

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

}
