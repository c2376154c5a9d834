/*
 * Reads phone numbers straight from the ContactsContract phone data table. One method returns the
 * first number stored for a contact; the other returns the number of a single phone row. The
 * static initializer loads android.provider.ContactsContract by name, so loading this class throws
 * a RuntimeException where that class is absent.
 */
package com.velnelia.mecontacts.compatibility;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

public class WrapContactsContract {
	  
	static {
		try
		{
			Class.forName("android.provider.ContactsContract");
		}
		catch(ClassNotFoundException ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
    protected static void checkAvailable() {
        
    }

	/**
	 * Gets the default phone number for a given personId.
	 */
    protected static String getContactTelNo(Context ctx, int personId) {
		String phoneNo = null;
		
	      // Filters phone rows by contact id. When a contact has several numbers, the first row
	      // the query returns is used; null remains if there is none.
	      Cursor phones = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
	            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + personId, null, null); 

          if (phones .moveToNext())
          {  
            phoneNo = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
          }
          phones.close(); 

        
        return phoneNo;
    }

    public static String getPhoneNo(Activity activity, long nPhoneId) {
        String phoneNo = null;

        // Filters by the phone row's own _ID, so at most one row is expected; null is returned
        // when nothing matches.
        Cursor phones = activity.getBaseContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone._ID + " = " + nPhoneId, null, null);

        if (phones.moveToNext()) {
            phoneNo = phones.getString(phones
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

        }
        phones.close();

        return phoneNo;
    }
}
