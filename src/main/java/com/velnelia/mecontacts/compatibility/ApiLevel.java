package com.velnelia.mecontacts.compatibility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Set;

/**
 * Contact-provider operations for one platform API level. ApiLevel4 implements them with the
 * legacy Contacts provider and ApiLevel5 with ContactsContract. Ids are person and phone row ids
 * of whichever provider the implementation uses.
 */
public interface ApiLevel {

  public String getContactDefaultTelNo(Activity activity, int personId);

  public String getPhoneNo(Activity activity, long contactPhoneId);

  /**
   * Return an intent for picking a contact
   *
   * @return pick contact intent
   */
  public Intent getPickContactIntent();

  /**
   * Returns the phone uri
   *
   * @return phone uri
   */
  public Uri getPhoneUri(long phoneId);

  /**
   * Get the photo
   *
   * @return photo
   */
  public Bitmap getSystemContactPhoto(Context context, int personId);

  /**
   * Returns the person uri
   *
   * @return person uri
   */
  public Uri getPersonUri(int personId);

  public String getNameColumn();

  public String getNumberColumn();

  public String getPersonIdColumn();

  public String getPhoneIdColumn();

  public Set<Integer> lookupContactIdsFromPhoneNo(Context context, String phoneNo);

  /**
   * Returns the id of a phone row belonging to the contact in uri, or -1 if it has none.
   */
  public long getContactPhoneId(Context context, Uri uri);
  
  
}
