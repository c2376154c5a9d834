/*
 * Settings entry that, when confirmed, resets the app's data through Utils, confirms this with a
 * toast and closes the main activity reached through MeContacts.
 */
package com.velnelia.mecontacts.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.velnelia.mecontacts.MeContacts;
import com.velnelia.mecontacts.Utils;

public class ResetDialogPreference extends DialogPreference
{

    Context ctx;
    
	public ResetDialogPreference(Context context, AttributeSet attrs)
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
			 // The reset runs before the toast and the finish, so the main activity is closed only
			 // after the data has been reset.
			 Utils.resetMeContacts(ctx);
			 Toast.makeText(ctx, "MeContacts has been reset", Toast.LENGTH_LONG).show();
			 // As after an import, the main activity is finished so the next start shows the seed.
			 MeContacts.getMainActivity().finish();
		 }
	 }
}
