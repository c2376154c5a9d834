/*
 * Holds one stored call entry and moves it to and from SharedPreferences under keys grouped by a
 * position index. The SharedPreferences constructor and save build the same keys, so an entry
 * saved at a position reads back at that position.
 */
package com.velnelia.mecontacts;

import android.content.SharedPreferences;

/**
 * Class to hold speed-dial call information. <br/>
 * This works like an immutable data object. <br/>
 */
public class CallInfo{
	private long personId;
	private long phoneId;
	private String phoneNo;
	private boolean usePhoto;
	private String name1;
	private String name2;
	
	public static final String KEY_PERSON_ID = "PERSON_ID";
	public static final String KEY_PHONE_ID = "PHONE_ID";
	public static final String KEY_PHONE_NO = "PHONE_NO";
	public static final String KEY_USE_PHOTO = "USE_PHOTO";
	public static final String KEY_NAME_1 = "NAME_1";
	public static final String KEY_NAME_2 = "NAME_2";
	
	public CallInfo(long personId, long phoneId, String phoneNo, String name1, String name2, boolean usePhoto) {
		super();
		this.personId = personId;
		this.phoneId = phoneId;
		this.phoneNo = phoneNo;
		this.name1 = name1;
		this.name2 = name2;
		this.usePhoto = usePhoto;
	}
	
	/**
	 * Contructor to create object from SharedPreferences
	 * @param sp SharedPreferences object
	 * @param pos call position index
	 */
	public CallInfo(SharedPreferences sp, int pos) {
		// Each key joins the prefix, the position and the field name; for example, pos 3 gives
		// "LAST_CALLS_3_PHONE_NO". A missing key yields -1 for the ids, "" for text and false for
		// the photo flag.
		String prefkey = "LAST_CALLS_" + pos +"_";
		personId = sp.getLong(prefkey + KEY_PERSON_ID, -1);
		phoneId = sp.getLong(prefkey + KEY_PHONE_ID, -1);
		phoneNo = sp.getString(prefkey + KEY_PHONE_NO, "");
		usePhoto = sp.getBoolean(prefkey + KEY_USE_PHOTO, false);
		name1 = sp.getString(prefkey + KEY_NAME_1, "");
		name2 = sp.getString(prefkey + KEY_NAME_2, "");
	}

	public long getPersonId() {
		return personId;
	}

	public long getPhoneId() {
		return phoneId;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public boolean isUsePhoto() {
		return usePhoto;
	}

	public String getName1() {
		return name1;
	}

	public String getName2() {
		return name2;
	}
	
	/**
	 * Writes only into the editor. The caller must commit or apply it for the values to persist.
	 */
	public void save(SharedPreferences.Editor spe, int pos){
		String prefkey = "LAST_CALLS_" + pos + "_";
		spe.putLong(prefkey + KEY_PERSON_ID, personId);
		spe.putLong(prefkey + KEY_PHONE_ID, phoneId);
		spe.putString(prefkey + KEY_PHONE_NO, phoneNo);
		spe.putBoolean(prefkey + KEY_USE_PHOTO, usePhoto);
		spe.putString(prefkey + KEY_NAME_1, name1);
		spe.putString(prefkey + KEY_NAME_2, name2);
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof CallInfo){
			CallInfo callInfo = (CallInfo) obj;
			// Only the two ids are compared, so entries with the same ids but different numbers or
			// names count as equal.
			result = ((callInfo.personId == personId) && ( callInfo.phoneId == phoneId ));			
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Uses the same ids as equals. For example, personId 2 and phoneId 7 give 2000007, and the
		// cast keeps only the low 32 bits of the long.
		return (int) ((personId* 1000000) + phoneId);
	}
}
