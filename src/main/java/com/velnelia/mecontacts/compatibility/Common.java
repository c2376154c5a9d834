/*
 * Static entry point for contact and phone lookups that works on both old and new Android contact
 * providers. At class load it picks one ApiLevel implementation by SDK version and keeps it in a
 * static field; most methods simply forward to it. A few methods add their own logic: falling back
 * from a phone id to a contact's default number, turning a lookup key into a contact id on API 5
 * and above, and building call intents. getPhoneList makes the same version test itself and
 * returns the matching api4 or api5 PhoneList.
 */
package com.velnelia.mecontacts.compatibility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.velnelia.mecontacts.Contact;
import com.velnelia.mecontacts.MeContacts;
import com.velnelia.mecontacts.compatibility.api5.PhoneList;

import java.util.Set;

public class Common {

	public static String getContactPhoneNo(Contact contact)
	{
		// The contact's chosen phone row is tried first; the contact id is only used when this
		// yields null.
		String strPhone = apiLevel.getPhoneNo(MeContacts.getMainActivity(), contact.phoneId);
		if (strPhone == null)
			// Either no Phone Id Set, or Phone Id not found.  Get default!	
			strPhone = apiLevel.getContactDefaultTelNo(MeContacts.getMainActivity(), contact.id);
		
		return strPhone;
	}

    private static ApiLevel apiLevel;

    /**
     * Build.VERSION.SDK is a string, so it is parsed once here and shared by every version check
     * in this class.
     */
    public final static int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

    static {
        // ContactsContract exists from API level 5, so ApiLevel5 serves those devices and
        // ApiLevel4 serves older ones.
        if (sdkVersion >= 5) {
            apiLevel = new ApiLevel5();
        } else {
            apiLevel = new ApiLevel4();
        }
    }

    /**
     * Provides the phone number for a given phoneId.
     */
	public static String getPhoneNo(long phoneId) {
        return apiLevel.getPhoneNo(MeContacts.getMainActivity(), phoneId);
    }

    public static Intent getCallContactIntent(long phoneId) {
        return new Intent(Intent.ACTION_CALL, apiLevel.getPhoneUri(phoneId));
    }
    
    public static Intent getCallContactIntentUsingPersonId(int personId) {
    	return new Intent(Intent.ACTION_CALL, apiLevel.getPersonUri(personId));
    }
   
    public static Intent getCallContactIntentUsingPhoneNo(String phoneNo)
    {
    	// Returns null when the number is null or empty, so callers must check the result before
    	// starting it.
    	Intent intent = null;
    	if (phoneNo != null && phoneNo.length() > 0)
    		intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: " + phoneNo));
    	return intent;
    }
    
    public static Uri getPersonUri(int personId) {
        return apiLevel.getPersonUri(personId);
    }
    
    public static Uri getPhoneUri(long phoneId) {
        return apiLevel.getPhoneUri(phoneId);
    }

    public static Intent getPickContactIntent() {
        return apiLevel.getPickContactIntent();
    }
    
    public static String getNameColumn() {
        return apiLevel.getNameColumn();
    }
    
    public static String getPhoneIdColumn() {
        return apiLevel.getPhoneIdColumn();
    }

    public static String getNumberColumn() {
    	return apiLevel.getNumberColumn();
    }
    
    public static String getPersonIdColumn() {
        return apiLevel.getPersonIdColumn();
    }
    
    public static Bitmap getSystemContactPhoto(Context ctx, int personId) {
        return apiLevel.getSystemContactPhoto(ctx, personId);
    }
    
    public static Uri getPersonUri(Context ctx, String lookupKey, long personId) {
        // On API 5 and above, a non-null lookup key is resolved to the contact's current _ID,
        // which replaces the given personId. If there is no row or reading fails, the exception is
        // swallowed and the passed-in id is kept.
        if (sdkVersion >= 5 && lookupKey != null) {
            Cursor queryCursor = ctx.getContentResolver().query(
                    ApiLevel5.getContactLookupUri(lookupKey),
                    new String[] {ContactsContract.Contacts._ID}, null, null, null);
            try {
                if (queryCursor.moveToFirst()) {
                    personId = queryCursor
                            .getInt(queryCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                }
            } catch (Exception ignored) {
            } finally {
                queryCursor.close();
            }
        }
        // The id is narrowed to int because the delegate takes an int; for example, a lookup that
        // finds _ID 42 gives the URI for person 42.
        return getPersonUri((int) personId);
        
    }
    
    public static int getPersonId(Context ctx, String lookupKey) throws IllegalAccessException {
        // Returns the matching _ID, or -1 when the key matches no row or reading fails. Below API
        // 5, and also for a null key, it throws instead.
        if (sdkVersion >= 5 && lookupKey != null) {
            Cursor queryCursor = ctx.getContentResolver().query(
                    ApiLevel5.getContactLookupUri(lookupKey),
                    new String[] {ContactsContract.Contacts._ID}, null, null, null);
            try {
                if (queryCursor.moveToFirst()) {
                    return queryCursor
                            .getInt(queryCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                }
            } catch (Exception ignored) {
            } finally {
                queryCursor.close();
            }
            return -1;
        } else {
            throw new IllegalAccessException("Method should only be called for API Level 5+");
        }
    }

    public static PhoneListBase getPhoneList(Activity activity, int personId) {
        return sdkVersion >= 5 ? new PhoneList(
                activity, personId) : new com.velnelia.mecontacts.compatibility.api4.PhoneList(
                activity, personId);
    }
    
    public static Set<Integer> lookupContactIdFromPhoneNo(Context context, String strPhoneNo)
    {
    	return apiLevel.lookupContactIdsFromPhoneNo(context, strPhoneNo);
    }

    public static Uri getContactPhoneUri(Context ctx, Uri contactUri) {
        // A negative id means no phone was found for the contact, so null is returned; for
        // example, -1 gives null.
        long phoneId = apiLevel.getContactPhoneId(ctx, contactUri);
        if (phoneId >= 0) {
            return getPhoneUri(phoneId);
        }
        return null;
    }
}
