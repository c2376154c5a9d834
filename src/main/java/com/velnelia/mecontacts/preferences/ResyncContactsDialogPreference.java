/*
 * Settings entry whose confirm button asks the main activity, reached through the static
 * MeContacts.getMainActivity(), to resynchronise its contacts, and then shows a long toast.
 */
package com.velnelia.mecontacts.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.velnelia.mecontacts.MeContacts;

public class ResyncContactsDialogPreference extends DialogPreference
{

    Context ctx;
    
	public ResyncContactsDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		ctx = context;
	}
	
	 @Override
	 public void onClick (DialogInterface dialog, int which)
	 {
		 // Other buttons and dismissal do nothing.
		 if( which == DialogInterface.BUTTON_POSITIVE )
		 {
			 MeContacts.getMainActivity().resyncContacts();
			 Toast.makeText(ctx, "Contacts resynchronised", Toast.LENGTH_LONG).show();
		 }
	 }
}
