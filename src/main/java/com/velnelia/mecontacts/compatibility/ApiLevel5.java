/*
 * Implements ApiLevel on ContactsContract, addressing contacts by contact id or lookup key and
 * numbers by Phone data rows. Number lookups by id are handed to WrapContactsContract. Photo
 * loading, contact lookup by number and phone-id resolution query the content resolver directly.
 * Loading the class runs a check that has to succeed before any method can be used.
 */
package com.velnelia.mecontacts.compatibility;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class ApiLevel5 implements ApiLevel {

  static {
    // An ExceptionInInitializerError from the check is rethrown as a RuntimeException, so
    // initialising ApiLevel5 fails in turn.
    try {
      WrapContactsContract.checkAvailable();
    } 
    catch (ExceptionInInitializerError ee) {
      throw new RuntimeException(ee);
    }
  }

  public String getContactDefaultTelNo(Activity activity, int personId) {
    return WrapContactsContract.getContactTelNo(activity, personId);
  }

  public String getPhoneNo(Activity activity, long contactPhoneId) {
    return WrapContactsContract.getPhoneNo(activity, contactPhoneId);
  }

  /**
   * Not part of ApiLevel, so it is reachable only through the concrete type.
   */
  public Uri getPhoneContentUri() {
    return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
  }
  
  /**
   * Returns the pick contact intent
   * @return pick contact intent
   */
  public Intent getPickContactIntent() {
    return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
  }

  /**
   * Returns the phone uri
   * @return phone uri
   */
  public Uri getPhoneUri(long phoneId) {
    return ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneId);
  }

  @Override
  public Bitmap getSystemContactPhoto(Context context, int personId) {
    Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
    InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), personUri);

    Bitmap bitmap;
    try {
     bitmap = BitmapFactory.decodeStream(photoStream);
    }
    catch (OutOfMemoryError ee) {
      // Retry with a scaled-down decode
      bitmap = decodeFile(photoStream);
    }
    finally {
      try { if (photoStream != null) photoStream.close(); } catch (IOException e) { }
    }

    return bitmap;
  }

  /**
   * Returns the person uri
   * @return person uri
   */
  public Uri getPersonUri(int personId) {
    return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
  }
  
  /**
   * Addresses a contact by its lookup key rather than by its row id.
   */
  public static Uri getContactLookupUri(String lookupKey) {
    return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
  }

  /**
   * Column names as ContactsContract defines them: display name and number on data rows, contact
   * id for the person, and the data row _ID for the phone.
   */
  public String getNameColumn() {
    return ContactsContract.Data.DISPLAY_NAME;
  }
  public String getNumberColumn() {
    return ContactsContract.CommonDataKinds.Phone.NUMBER;
  }
  public String getPersonIdColumn() {
    return ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
  }
  public String getPhoneIdColumn() {
    return ContactsContract.Data._ID;
  }
  public static String getContactLookupKeyColumn() {
    return ContactsContract.Contacts.LOOKUP_KEY;
  }

  /**
   * Queries PhoneLookup's filter URI with the encoded number and collects the _id column of each
   * matching row into a set, so repeats merge. An exception while reading returns what was
   * gathered so far. The finally block closes the cursor.
   */
  public Set<Integer> lookupContactIdsFromPhoneNo(Context context, String phoneNo) {

    Set<Integer> personIds = new HashSet<Integer>();
    
     // define the _id column name to extract
     Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNo));
     String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID};
     String selection = null;
     String[] selectionArgs = new String[] {};
     String sortOrder = null;

     int id;

     // get a Cursor containing all matching records
     Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

     try {
       if (cursor.moveToFirst()) {
         int _idCol = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID);

         do {
           id = cursor.getInt(_idCol);

           personIds.add(id);
         } while (cursor.moveToNext());
       }
     }
     catch (Exception e) {
       return personIds;
     }
     finally {
       cursor.close();
     }

    return personIds;
  }
  
  /**
   * Decodes only the bounds first, then picks a sample size: each halving that keeps both sides at
   * 100 or more adds one to scale. Example: 800x600 halves to 400x300, then 200x150, and stops
   * before 100x75, so scale is 3. A source under 200 on either side keeps scale 1.
   */
  private Bitmap decodeFile(InputStream inputStream) {
    //Decode image size
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(inputStream, null, o);

    //The new size we want to scale to
    final int REQUIRED_SIZE = 100;

    //Find the sample size
    int width_tmp = o.outWidth, height_tmp = o.outHeight;
    int scale = 1;
    while(true){
        if(width_tmp / 2 < REQUIRED_SIZE 
           || height_tmp / 2 < REQUIRED_SIZE) {
            break;
        }
        width_tmp /= 2;
        height_tmp /= 2;
        scale++;
    }

    //Decode with inSampleSize
    BitmapFactory.Options o2 = new BitmapFactory.Options();
    o2.inSampleSize = scale;
    return BitmapFactory.decodeStream(inputStream, null, o2);
}

  /**
   * Takes the URI's last path segment as the contact id. Returns the _ID of the first Phone data
   * row with that CONTACT_ID, or -1 when the contact has no number.
   */
  public long getContactPhoneId(Context context, Uri contactUri) {
    long phoneid = -1;

    // Get the last path segment (to get the id)
    String lps = contactUri.getLastPathSegment();
    String []selection = new String[] {ContactsContract.CommonDataKinds.Phone._ID};
    Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, selection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {lps}, null);

    if (c.moveToFirst()) {
      // Have access to the phone id here
      phoneid = c.getLong(0);
    }

    c.close();

    return phoneid;
  }

}
