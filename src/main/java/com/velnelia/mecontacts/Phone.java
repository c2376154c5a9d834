/*
 * Holds one phone number of a contact in final fields; toString joins the type label and the
 * number with one space, e.g. "Mobile 555".
 */
package com.velnelia.mecontacts;

public class Phone {
    public Phone(long phoneId, int type, String text, String typeText) {
		this.phoneId = phoneId;
		this.type = type;
		this.text = text;
		this.typeText = typeText;
	}
	final public long phoneId;
    final public int type;
    final public String text;
    final public String typeText;

    public String toString() {
        return typeText + " " + text;
    }
}
