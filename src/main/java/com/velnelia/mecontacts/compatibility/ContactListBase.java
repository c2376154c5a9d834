/*
 * Plain list of ContactListItem entries. The API-specific ContactList classes extend it and fill
 * it in their constructors; it adds nothing beyond ArrayList's constructors.
 */
package com.velnelia.mecontacts.compatibility;

import com.velnelia.mecontacts.ContactListItem;

import java.util.ArrayList;
import java.util.Collection;

public class ContactListBase extends ArrayList<ContactListItem> {

    private static final long serialVersionUID = 8325107905098724703L;

    public ContactListBase() {
        super();
    }

    public ContactListBase(int capacity) {
        super(capacity);
    }

    public ContactListBase(Collection<ContactListItem> c) {
        super(c);
    }

}
