package com.velnelia.mecontacts.appwidget;

/**
 *  This class holds a configuration of one widget's cell
 */
public class AppWidgetCell {

	public static int TYPE_GRID = 1;
	public static int TYPE_CONTACT = 2;
	public static int TYPE_RECENT_CONTACT = 3;
	
	/** 
	 * type: {@value #TYPE_GRID} - a button linking to a grid activity with all
	 * contacts, buttons for contact, contactKey, label1 & label2 describe 
	 * a contact 
	 */
	public final int type;

	public int personId;
	public long phoneId;
	public String contactKey;
	public String phoneNo;
	
	/** 
	 * First line of label 
	 */
	public String label1;

	/** 
	 * Second line of button label 
	 */
	public String label2;

	/** 
	 * Decides, whether to use a contact photo or not 
	 */
	public boolean usePhoto;

	/** 
	 * Adds the necessary info for a contact button
	 */
	public void setData(int personId, long phoneId, String label1, String label2, boolean usePhoto, 
			String contactKey, String phoneNo) {
		// Overwrites every contact field. When the pick result lacks them, the configure screen
		// passes -1 ids, null strings and false.
		this.personId = personId;
		this.phoneId = phoneId;

		this.label1 = label1;
		this.label2 = label2;

		this.usePhoto = usePhoto;
		this.contactKey = contactKey;
		this.phoneNo = phoneNo;
	}

	/**
	 * The type is fixed, so changing a cell's kind means replacing it with a new cell.
	 */
	public AppWidgetCell(int type) {
		this.type = type;
	}

	public String toString(){
		return "type=[" + this.type + "] personId=[" + this.personId + "] label1=[" + this.label1 + "] label2=[" + this.label2 + "]";  
	}
	
}
