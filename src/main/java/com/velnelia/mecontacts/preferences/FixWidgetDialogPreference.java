/*
 * Settings entry that, once confirmed, passes the system AppWidgetManager to the widget provider's
 * performFix and then shows a toast.
 */
package com.velnelia.mecontacts.preferences;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.velnelia.mecontacts.appwidget.MeContactsAppWidgetProvider;

public class FixWidgetDialogPreference extends DialogPreference
{

    Context ctx;
    
	public FixWidgetDialogPreference(Context context, AttributeSet attrs)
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
			 MeContactsAppWidgetProvider.performFix(ctx, AppWidgetManager.getInstance(ctx));
			 // The toast follows the call with no check, so it appears whatever performFix did.
			 Toast.makeText(ctx, "Widgets fixed", Toast.LENGTH_LONG).show();
		 }
	 }
}
