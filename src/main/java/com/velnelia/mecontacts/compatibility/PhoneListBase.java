/*
 * List of Phone entries shared by the api4 and api5 PhoneList classes, which fill it from the
 * contacts provider.
 */
package com.velnelia.mecontacts.compatibility;

import com.velnelia.mecontacts.Phone;

import java.util.ArrayList;
import java.util.Collection;

public class PhoneListBase extends ArrayList<Phone> {

	private static final long serialVersionUID = -5557223459315039520L;

	public PhoneListBase()
	{
		super();
	}
	
	public PhoneListBase(int capacity) {
        super(capacity);
    }

    public PhoneListBase(Collection<Phone> c) {
        super(c);
    }
    
    /**
     * Scans every entry and returns the position of the last one whose phoneId matches, or -1 if
     * none does; for example, ids [7, 9] with 9 give 1.
     */
    public int getIndex(long nPhoneId)
    {
    	int index = -1;
    	
    	for (int i=0; i < this.size(); i++)
    	{
    		if (get(i).phoneId == nPhoneId)
    			index = i;
    	}
    	
    	return index;
    }

}
