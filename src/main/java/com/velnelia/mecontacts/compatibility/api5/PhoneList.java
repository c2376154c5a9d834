/*
 * Fills the list with every phone data row of one contact from
 * ContactsContract.CommonDataKinds.Phone. Each row becomes a Phone holding the row's _ID, type,
 * number and a label for the type taken from the app's resources.
 */
package com.velnelia.mecontacts.compatibility.api5;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.velnelia.mecontacts.Phone;
import com.velnelia.mecontacts.compatibility.PhoneListBase;

public class PhoneList extends PhoneListBase 
{

	private static final long serialVersionUID = 7000614335417542936L;
	
	public PhoneList(Activity activity, int nContactId) {
        
        String strId = ContactsContract.CommonDataKinds.Phone._ID;
        String strNumber = ContactsContract.CommonDataKinds.Phone.NUMBER;
        String strType = ContactsContract.CommonDataKinds.Phone.TYPE;        
        String strPerson = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        // The contact id is compared unquoted as a number; for example, contact 12 gives
        // "contact_id = 12 ".
        String strSearchFilter = strPerson + " = " + nContactId + " ";
        
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] attributes = { strId, strNumber, strType};

        // managedQuery lets the activity manage the cursor's lifecycle, including closing it.
        Cursor cursor = activity.managedQuery(uri, attributes, strSearchFilter, null, null);
        
        if (cursor.moveToFirst()) {
            do {
                long nId = cursor.getLong(cursor.getColumnIndexOrThrow(strId));
                int nType = cursor.getInt(cursor.getColumnIndexOrThrow(strType));
                String strTelNo = cursor.getString(cursor.getColumnIndexOrThrow(strNumber));
                // With a null custom label, getTypeLabel returns the localized standard label for
                // the type code.
                CharSequence strLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), nType, null);
                Phone phone = new Phone(nId, nType , strTelNo, strLabel.toString());
                this.add(phone);
            } while (cursor.moveToNext());
        }
    }

}
