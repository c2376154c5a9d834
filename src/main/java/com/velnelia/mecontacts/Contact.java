/*
 * Serializable holder for one cell's settings: person id, lookup key, phone id and number, two
 * labels, background colour, photo flag and action code. These are the same values CellEditor's
 * bundle carries. id and lookupKey are final, and every other field is public and can be changed.
 */
package com.velnelia.mecontacts;

import java.io.Serializable;

public class Contact implements Serializable {

	private static final long serialVersionUID = 6790473993790933958L;
	public final int id;
	public int bgcolour;
	public String label1;
	public String label2;
	public long phoneId;
	public boolean usePhoto;
	public final String lookupKey;
	public String phoneNo;
	public int action;

	public Contact(int id, String line1, String line2, long phoneId, int bgcolour, boolean usePhoto, String lookupKey, String phoneNo, int action) {
		this.id = id;

		this.label1 = line1;
		this.label2 = line2;
		this.phoneId = phoneId;
		this.bgcolour = bgcolour;
		this.usePhoto = usePhoto;
		this.lookupKey = lookupKey;
		this.phoneNo = phoneNo;
		this.action = action;
	}

	/**
	 * Leaves the labels null, bgcolour and action 0, and usePhoto false.
	 */
	public Contact(int id, long phoneId, String lookupKey, String phoneNo) {
		this.id = id;
		this.phoneId = phoneId;
		this.lookupKey = lookupKey;
		this.phoneNo = phoneNo;
	}

	/**
	 * @return the label1
	 */
	public String getLabel1() {
		return label1;
	}

	/**
	 * @return the label2
	 */
	public String getLabel2() {
		return label2;
	}

	/**
	 * @return the phoneId
	 */
	public long getPhoneId() {
		return phoneId;
	}

	/**
	 * @return the usePhoto flag
	 */
	public boolean usePhoto() {
		return usePhoto;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Contact [bgcolour=");
		builder.append(bgcolour);
		builder.append(", id=");
		builder.append(id);
		builder.append(", labels=");
		builder.append(label1);
		builder.append(" ");
		builder.append(label2);
		builder.append(", phoneId=");
		builder.append(phoneId);
		builder.append(", usePhoto=");
		builder.append(usePhoto);
		builder.append("]");
		return builder.toString();
	}

}
