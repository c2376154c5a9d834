/*
 * Implements ApiLevel on the old android.provider.Contacts tables, with People rows for persons
 * and Phones rows for numbers. Each lookup builds a URI from an id or a filter path, queries
 * through the content resolver, reads the first row or every row, and closes the cursor. Ids and
 * numbers that are not found come back as null, -1 or an empty set.
 */
package com.velnelia.mecontacts.compatibility;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;

import java.util.HashSet;
import java.util.Set;

public class ApiLevel4 implements ApiLevel {
  
  /**
   * Returns the number stored on the person row, or null if the person is not found.
   */
  public String getContactDefaultTelNo(Activity activity, int personId) {
    String telno = null;

    // Lookup the default number
    Uri uri = ContentUris.withAppendedId(android.provider.Contacts.People.CONTENT_URI, personId);
    Cursor cur =  activity.getContentResolver().query(uri, null, null, null, null);

    if (cur.moveToFirst()) {
      // Retrieve the number from the recordset 
      telno = cur.getString(cur.getColumnIndexOrThrow(android.provider.Contacts.People.NUMBER));
    }
    
    cur.close();

    return telno;
  }

  /**
   * Returns the pick contact intent
   * @return pick contact intent
   */
  public Intent getPickContactIntent() {
    return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
  }

  /**
   * Returns the phone uri
   * @return phone uri
   */
  public Uri getPhoneUri(long phoneId) {
    return ContentUris.withAppendedId(android.provider.Contacts.Phones.CONTENT_URI, phoneId);
  }

  /**
   * Returns the person uri
   * @return person uri
   */
  public Uri getPersonUri(int personId) {
    return ContentUris.withAppendedId(Contacts.People.CONTENT_URI, personId);
  }

  /**
   * Reads the number column of the Phones row with this id. A missing row returns null.
   */
  public String getPhoneNo(Activity activity, long contactPhoneId) {
    Uri phoneUri = ContentUris.withAppendedId(android.provider.Contacts.Phones.CONTENT_URI, contactPhoneId);
    
    Cursor cur = activity.getContentResolver().query(phoneUri, null, null, null, null);

    String telno = null;
    if (cur.moveToFirst()) {
      // Retrieve the number from the recordset
      telno = cur.getString(cur.getColumnIndexOrThrow(android.provider.Contacts.People.NUMBER));
    }
    
    cur.close();

    return telno;

  }

  /**
   * Any exception while loading is caught, so null is returned. The 0 and null arguments are the
   * placeholder image resource and the decode options for loadContactPhoto.
   */
  public Bitmap getSystemContactPhoto(Context context, int personId) {
    Bitmap bitmap = null;

    try {
      Uri personUri = ContentUris.withAppendedId(android.provider.Contacts.People.CONTENT_URI, personId);
      bitmap = android.provider.Contacts.People.loadContactPhoto(context, personUri, 0, null);
    }
    catch (Exception ee) {
    }

    return bitmap;
  }

  /**
   * Column names for the old tables: name and number come from People, person and phone ids from
   * Phones.
   */
  public String getNameColumn() {
    return android.provider.Contacts.People.NAME;
  }
  public String getNumberColumn() {
    return android.provider.Contacts.People.NUMBER;
  }
  public String getPersonIdColumn() {
    return android.provider.Contacts.Phones.PERSON_ID;
  }
  public String getPhoneIdColumn() {
    return android.provider.Contacts.Phones._ID;
  }

  /**
   * Collects the person id of every Phones row that the filter URL matches for this number. The
   * set merges duplicates, so a person with two matching numbers appears once. An exception while
   * reading returns the ids gathered so far, and the finally block closes the cursor on every
   * path.
   */
  public Set<Integer> lookupContactIdsFromPhoneNo(Context context, String phoneNo) {

    Set<Integer> personIds = new HashSet<Integer>();
    
     Uri uri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(phoneNo));
     String[] projection = new String[]{android.provider.Contacts.Phones.PERSON_ID};
     String selection = null;
     String[] selectionArgs = new String[] {};
     String sortOrder = null;

     int id;

     // get a Cursor containing all matching records
     Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

     try {
       if (cursor.moveToFirst()) {
         int _idCol = cursor.getColumnIndexOrThrow(android.provider.Contacts.Phones.PERSON_ID);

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
   * Uses the URI's last path segment as the person id. Example: a URI ending in /42 queries Phones
   * rows with PERSON_ID = 42. Returns the _ID of the first row, or -1 when the person has no phone
   * row.
   */
  public long getContactPhoneId(Context context, Uri contactUri) {
    long phoneid = -1;

    // Get the last path segment (to get the id)
    String lps = contactUri.getLastPathSegment();
    String []selection = new String[] {Contacts.Phones._ID};
    Cursor c = context.getContentResolver().query(Contacts.Phones.CONTENT_URI, selection, Contacts.Phones.PERSON_ID + " = ?", new String[] {lps}, null);

    if (c.moveToFirst()) {
      // Have access to the phone id here
      phoneid = c.getLong(0);
    }

    c.close();

    return phoneid;
  }

}
