/*
 * Static helpers for contact pictures and app data. They read, write and delete per-contact JPEG
 * files named by contact id in one folder on external storage, and build 80x80 tile images from
 * name text over a photo or a colour. They also reset, export or resync the contact database. The
 * picture helpers share the single storage folder, and getPicFromNameParts layers what
 * drawIntoBitmap paints over its background. On SDK level 5 and up, resyncContacts walks the rows
 * from fetchAllCellsForAllGrids and relinks each one to a contact found by phone number, using
 * matchPersonIds to pick among several matches.
 */
package com.velnelia.mecontacts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;

import com.velnelia.mecontacts.compatibility.ApiLevel5;
import com.velnelia.mecontacts.compatibility.Common;
import com.velnelia.mecontacts.database.CellsDbAdapter;
import com.velnelia.mecontacts.database.DatabaseHelper;
import com.velnelia.mecontacts.database.XmlExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Utils {

	public static final String STORAGE_DIR_NAME = "mecontacts";
	/**
	 * The path is fixed when the class loads. Only getPhotoFromExternalStorage creates the folder,
	 * so the save methods return false through their IOException branch while it is absent.
	 */
	private static final File storageDir = new File(Environment
			.getExternalStorageDirectory(), STORAGE_DIR_NAME);
	/**
	 * Every copy and new bitmap in this class uses this two-bytes-per-pixel format.
	 */
	public static final Bitmap.Config CONFIG = Bitmap.Config.ARGB_4444;
	
	/**
	 * Returns null when the file is missing, cannot be decoded or memory runs out. A decoded
	 * bitmap is copied so the caller gets a mutable one.
	 */
	public static Bitmap getPhotoFromExternalStorage(int contactId){
		Bitmap photo = null;
		
		if ( ! storageDir.exists() ) {
			storageDir.mkdirs();
		}
		File photoFile = new File(storageDir, "contact_"+contactId+".jpg");
		if (photoFile.exists()){
			try {
				photo = BitmapFactory.decodeFile(photoFile.getPath());
				if (photo != null)
					photo = photo.copy(CONFIG, true);
			}catch (OutOfMemoryError e) {
			}
		}

		return photo;
	}
	
	public static Bitmap getMutableEmptyBitmap(){
		return Bitmap.createBitmap(80, 80, CONFIG);
	}
	
	public static Bitmap getSystemContactPhoto(Context ctx,
			int contactId, boolean makeMutable) {
		Bitmap systemContactPicBitmap = Common.getSystemContactPhoto(ctx, contactId);
		// The photo is copied only when it is non-null and immutable. On OutOfMemoryError the
		// original immutable bitmap is returned.
		if (makeMutable){
			if (systemContactPicBitmap != null &&
					! systemContactPicBitmap.isMutable()) {
				try {
						systemContactPicBitmap = systemContactPicBitmap.copy(CONFIG, true);
				} catch (OutOfMemoryError e) {
				}
			}
		}
		return systemContactPicBitmap;
	}

	public static Drawable getPicFromNameParts(String part1,
			String part2, int bgColour, int colour, Bitmap contactBg,
			boolean usePhoto) {
		Drawable bgDrawable, textDrawable;
		textDrawable = null;
		boolean textBottom = false;
		// The photo is used only when both usePhoto and contactBg allow it, and then the text goes
		// on a strip at the bottom. Otherwise a nonzero colour takes precedence over bgColour.
		if (usePhoto && contactBg != null) {
			bgDrawable = new BitmapDrawable(contactBg);
			textBottom = true;
		} else {
			if (colour == 0){
				bgDrawable = new ColorDrawable(bgColour);
				bgDrawable.setAlpha(255);
			}else{
				bgDrawable = new ColorDrawable(colour);
			}
		}
		int textColour;
		// use white font on a shown photo, on a dark background or on the two dark cell colours
		if ((usePhoto && contactBg != null) || 
			((colour == 0) && GridStyle.isDarkColour(bgColour)) ||
			(colour == Color.BLACK) || (colour == 0xFF3C3C3C)
			) {
			textColour = Color.WHITE;
		}else {
			textColour = Color.BLACK;
		}

		try {
			Bitmap textBitmap = Bitmap.createBitmap(80, 80, CONFIG);
			if (drawIntoBitmap(textBitmap, part1, part2,
					textColour, textBottom, false)) {
				textDrawable = new BitmapDrawable(textBitmap);
			} else {
				return null;
			}
		} catch (OutOfMemoryError e) {
			// If memory runs out, textDrawable stays null and the result has only the background
			// layer.
			System.gc();
		}
		Drawable[] drawables;
		if (textDrawable != null) {
			drawables = new Drawable[] { bgDrawable, textDrawable };
		} else {
			drawables = new Drawable[] { bgDrawable };
		}
		return new LayerDrawable(drawables);
	}

	public static boolean savePicOnStorage(Bitmap newPic, int contactId) {
		boolean allGood = false;
		try {
			File nonMediaFile = new File(storageDir, "contact_" + contactId
					+ ".jpg");
			nonMediaFile.createNewFile();
			FileOutputStream ostream = new FileOutputStream(nonMediaFile);
			// The result is whatever compress reports at quality 100, and an existing file is
			// overwritten.
			allGood = newPic.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
			ostream.flush();
			ostream.close();
		} catch (IOException e) {
			allGood = false;
		}
		return allGood;
	}
	
    public static boolean saveTextFileToStorage(String filename, String data, boolean append) {
    	boolean allGood = false;
        try {
        	File textFile = new File(storageDir, filename);
            FileWriter fileWriter = new FileWriter(textFile, append);
            
            // The FileWriter has already created or opened the file, so true means the data was
            // written.
            if (textFile.canWrite()) {
            	fileWriter.write(data);
            	allGood = true;
            }
            fileWriter.close();
        } catch (IOException e) {
        	allGood = false;
        }
    	return allGood;
    }

	/**
	 * Splits on single spaces, so "Ann  Lee" gives "Ann", "", "Lee", and a name without spaces
	 * gives a one-element array. A null name throws NullPointerException.
	 */
	public static String[] getNameParts(String name) {
		String[] nameArray;
		if(name.contains(" ")){
			nameArray = name.split(" ");
		}else{
			nameArray = new String[]{name};
		}
		return nameArray;
	}
	
	public static boolean drawIntoBitmap(Bitmap textBitmap, String textLine1,
			String textLine2, int colour, boolean backgroundHilight,
			boolean largeStripText) {
		// Blank lines count as absent. When only the second line has text, it moves up and is
		// drawn as a single line.
		if (textLine1 != null && textLine1.trim().length() == 0) {
			textLine1 = null;
		}
		if (textLine2 != null && textLine2.trim().length() == 0) {
			textLine2 = null;
		}
		if (textLine1 == null && textLine2 == null) {
			return true;
		} else if (textLine1 == null && textLine2 != null) {
			textLine1 = textLine2;
			textLine2 = null;
		}
		int textLines = 1;
		if (textLine2 != null) {
			textLines = 2;
		}
		if (!textBitmap.isMutable()) {
			textBitmap = textBitmap.copy(CONFIG, true);
		}
		float width = textBitmap.getWidth();
		float height = textBitmap.getHeight();
		Canvas canvas = new Canvas(textBitmap);
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setAlpha(255);
		// SRC replaces the target pixels, alpha included, instead of blending with them.
		textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		textPaint.setTextSize(20);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(colour);
		Paint.FontMetrics fontMetrics;
		// These metrics are read at size 20 and reused after the size drops to 14, so every
		// position below follows the 20px ascent.
		fontMetrics = textPaint.getFontMetrics();

		if (textLines == 1 || backgroundHilight) {
			// Text over 7 characters shrinks to 14px. The photo strip also uses 14px unless
			// largeStripText is set.
			if ((backgroundHilight && !largeStripText) || textLine1.length() > 7) {
				textPaint.setTextSize(14);
			}
			if (backgroundHilight) {
				// translucent black strip behind the text at the bottom
				Paint bgPaint = new Paint();
				bgPaint.setColor(0x50000000);
				// The ascent is negative, so the baseline sits a fifth of it above the bottom
				// edge. The strip starts 15px above that baseline and runs to the bottom.
				canvas.drawRect(new RectF(0, (height + fontMetrics.ascent / 5)
						- 15, width, height), bgPaint);
				textPaint.setColor(colour);
				textPaint.setAlpha(255);
				canvas.drawText(textLine1, width / 2.0f, height
						+ fontMetrics.ascent / 5, textPaint);
			} else {
				// Subtracting half of the negative ascent lowers the baseline below the middle, so
				// the glyphs look vertically centred.
				canvas.drawText(textLine1, width / 2.0f, (height / 2.0f)
						- (fontMetrics.ascent / 2), textPaint);
			}
		} else {
			if (textLine1.length() > 7) {
				textPaint.setTextSize(14);
			} else {
				textPaint.setTextSize(20);
			}
			// The first baseline sits half an ascent above the middle and the second a full ascent
			// below it, so the two lines stack around the centre.
			canvas.drawText(textLine1, width / 2.0f, (height / 2.0f)
					+ fontMetrics.ascent / 2, textPaint);
			if (textLine2.length() > 7) {
				textPaint.setTextSize(14);
			} else {
				textPaint.setTextSize(20);
			}
			canvas.drawText(textLine2, width / 2.0f, (height / 2.0f)
					- fontMetrics.ascent, textPaint);
		}

		return true;
	}

	public static void deletePicFromStorage(int contactId) {
		if ( storageDir.exists() ) {
			File currentPic = new File(storageDir, "contact_" + contactId
					+ ".jpg");
			if(currentPic.exists()){
				currentPic.delete();
			}
		}
	}

	/**
	 * Deletes each contact_<n>.jpg whose n is not in idsToKeep. substring(8, length - 4) strips
	 * the 8 characters of "contact_" and the ".jpg", so "contact_42.jpg" gives 42. A file such as
	 * "contact_x.jpg" throws NumberFormatException.
	 */
	public static void cleanPicsFromStorage(
			ArrayList<Integer> idsToKeep) {
		if ( storageDir.exists() ) {
			int dbId;
			HashSet<Integer> dbIds = new HashSet<Integer>(idsToKeep);
			File[] list = storageDir.listFiles();
			for (int i = 0; i < list.length; i++) {
				String fileName = list[i].getName();
				if (fileName.endsWith(".jpg") && fileName.startsWith("contact_")){
					dbId = Integer.parseInt(fileName.substring(8, fileName
							.length() - 4));
					if(!dbIds.contains(dbId)){
						deletePicFromStorage(dbId);
					}					
				}
			}
		}
	}
	/**
	 * Removes contact pictures of any id and leaves other files, such as text files, in place.
	 */
	public static void cleanAllPicsFromStorage() {
		if ( storageDir.exists() ) {
			File[] list = storageDir.listFiles();
			for (int i = 0; i < list.length; i++) {
				String fileName = list[i].getName();
				if (fileName.endsWith(".jpg") && fileName.startsWith("contact_")){
					list[i].delete();			
				}
			}
		}
	}

	/**
	 * Tables are dropped and recreated before preferences, pictures and last calls are cleared,
	 * and the database is closed last.
	 */
	public static void resetMeContacts(Context mCtx) {
		SQLiteDatabase db = DatabaseHelper.getHelper(mCtx).getWritableDatabase();
		DatabaseHelper.dropAll(db);
		DatabaseHelper.createInitial(db);
		MeContacts.getMainActivity().clearPreferences();
		Utils.cleanAllPicsFromStorage();
		LastCalls lastCalls = new LastCalls(mCtx);
		lastCalls.clearLastCalls();
		db.close();
	}

	public static boolean exportDataToXML(Context mCtx) {
		SQLiteDatabase db = DatabaseHelper.getHelper(mCtx).getReadableDatabase();
		return new XmlExporter(mCtx, db).exportData();
	}

	public static void resyncContacts(Context context,
			CellsDbAdapter cellsDb) throws IllegalAccessException {
		if (MeContacts.sdkVersion >= 5) {
			Cursor cells = cellsDb.fetchAllCellsForAllGrids();
			if (cells.moveToFirst()) {
				do {
					long _id = cells.getLong(cells
							.getColumnIndex("_id"));
					String oldPhone = cells.getString(cells
							.getColumnIndex("phone_no"));
					String oldUID = cells.getString(cells
							.getColumnIndex("contact_key"));
					// A cell without a lookup key has no known person id and is matched by number.
					int oldPersonId = oldUID == null ? -1 : Common.getPersonId(context, oldUID);
					// A cell with no contact matching its phone number is left unchanged.
					Set<Integer> matchingPersonIds = Common.lookupContactIdFromPhoneNo(
							context, oldPhone);
					int newPersonId;
					String newUID = "";
					if (matchingPersonIds.size() > 0) {
						newPersonId = matchPersonIds(matchingPersonIds,
								oldPersonId);
						MeContacts m = MeContacts.getMainActivity();
						Cursor c = m.getContentResolver().query(Common.getPersonUri(newPersonId),
								null, null, null, null);
						if (c.moveToFirst()) {
							// Only a non-negative id is written back, together with the lookup key
							// read from the queried contact row.
							if (newPersonId >= 0) {
								newUID = c.getString(c
										.getColumnIndexOrThrow(ApiLevel5.getContactLookupKeyColumn()));
								cellsDb.updateCell(_id, newPersonId, newUID);
							}
						}
						c.close();
					}
				} while (cells.moveToNext());
			}
			cells.close();
		}
	}

	/**
	 * A single match wins outright. With several matches, the old person id is kept if it is among
	 * them; otherwise the first id the set's iterator yields is used. For example, {7, 9} with old
	 * id 9 gives 9.
	 */
	private static int matchPersonIds(Set<Integer> matchingPersonIds,Integer personId) {
		if (matchingPersonIds == null || matchingPersonIds.size() == 0){
			return -1;
		}else if (matchingPersonIds.size() == 1){
			return matchingPersonIds.iterator().next();
		}else if (matchingPersonIds.contains(personId)){
			return personId;
		}
		return matchingPersonIds.iterator().next();
	}

	/**
	 * Trims and prefixes one space, so "  555 " becomes " 555". Null passes through unchanged.
	 */
	public static String fixPhoneNo(String phoneNo) {
		if (phoneNo == null){
			return null;
		}
		phoneNo = " " + phoneNo.trim();
		return phoneNo;
	}

}
