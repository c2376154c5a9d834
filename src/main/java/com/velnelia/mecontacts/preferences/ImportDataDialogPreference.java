/*
 * Runs the backup import when the dialog's positive button is pressed, calling findXmlFile, parse
 * and restoreFromXML in turn and showing a toast that names whichever step stopped it, or the
 * imported grid count on success.
 */
package com.velnelia.mecontacts.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.velnelia.mecontacts.MeContacts;
import com.velnelia.mecontacts.database.XmlImporter;

public class ImportDataDialogPreference extends DialogPreference
{

    Context ctx;
    
	public ImportDataDialogPreference(Context context, AttributeSet attrs)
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
			 XmlImporter importer = new XmlImporter(ctx);
			 if (importer.findXmlFile())
			 {
				 if (importer.parse())
				 {
					 int gridCount = importer.restoreFromXML();
					 // A count of 0 still reports success; only -1 reports a problem.
					 if (gridCount != -1)
					 {
						 Toast.makeText(ctx, gridCount + " grid(s) were imported succesfully", Toast.LENGTH_LONG).show();
						 // After a successful import the main activity is finished as well as the
						 // dialog closing.
						 MeContacts.getMainActivity().finish();
					 }
					 else
					 {
						 Toast.makeText(ctx, "Problem importing data from backup file", Toast.LENGTH_LONG).show();
					 }
				 }
				 else
				 {
					 Toast.makeText(ctx, "Backup file is invalid", Toast.LENGTH_LONG).show();
				 }
			 }
			 else
			 {
				 Toast.makeText(ctx, "No backup file was found in the mecontacts folder", Toast.LENGTH_LONG).show();
			 }
		 }
	 }
}
