/*
 * Fills the list with every phone of one person from the pre-API-5 Contacts.Phones table. Each row
 * becomes a Phone holding its row id, type, number and a localized label for the type.
 */
package com.velnelia.mecontacts.compatibility.api4;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.velnelia.mecontacts.Phone;
import com.velnelia.mecontacts.compatibility.PhoneListBase;

@SuppressWarnings("deprecation")
public class PhoneList extends PhoneListBase {

    private static final long serialVersionUID = 7000614335417542936L;

    public PhoneList(Activity activity, int nContactId) {

        String strId = "_id";
        String strNumber = "number";
        String strType = "type";
        String strPerson = "person";

        Uri uri = Contacts.Phones.CONTENT_URI;
        String[] attributes = { strId, strNumber, strType };
        // The person column is compared with the quoted id; for example, contact 12 gives person =
        // '12'.
        String strSearchFilter = strPerson + " = '" + nContactId + "'";

        // managedQuery hands the cursor's lifecycle to the activity, which deactivates and closes
        // it.
        Cursor cursor = activity.managedQuery(uri, attributes, strSearchFilter, null, null);
        if (cursor.moveToFirst()) {
            do {
                long nId = cursor.getLong(cursor.getColumnIndexOrThrow(strId));
                int nType = cursor.getInt(cursor.getColumnIndexOrThrow(strType));
                String strTelNo = cursor.getString(cursor.getColumnIndexOrThrow(strNumber));
                // With a null custom label, the standard display label for the numeric type is
                // returned.
                CharSequence strLabel = Contacts.Phones.getDisplayLabel(activity.getBaseContext(),
                        nType, null);
                Phone phone = new Phone(nId, nType, strTelNo, strLabel.toString());
                this.add(phone);
            } while (cursor.moveToNext());
        }
    }

}
