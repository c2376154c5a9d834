/*
 * Settings entry whose confirm button runs the XML export and reports the outcome in a long toast.
 * ctx is the context given at inflation and is used for both the export and the toasts.
 */
package com.velnelia.mecontacts.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.velnelia.mecontacts.Utils;

public class ExportDataDialogPreference extends DialogPreference
{

    Context ctx;
    
	public ExportDataDialogPreference(Context context, AttributeSet attrs)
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
			 // exportDataToXML returns whether the file was written, and the toast text follows
			 // that result.
			 if (Utils.exportDataToXML(ctx))
			 {
				 Toast.makeText(ctx, "Data exported to the mecontacts folder", Toast.LENGTH_LONG).show();
			 }
			 else
			 {
				 Toast.makeText(ctx, "Problem writing the backup file", Toast.LENGTH_LONG).show();
			 }
		 }
	 }
}
