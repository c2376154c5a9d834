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
		 // -1 is DialogInterface.BUTTON_POSITIVE. Other buttons and dismissal do nothing.
		 if( which == -1 )
		 {
			 MeContacts.getMainActivity().resyncContacts();
			 Toast.makeText(ctx, "Contacts resynchronised", Toast.LENGTH_LONG).show();
		 }
	 }
}
