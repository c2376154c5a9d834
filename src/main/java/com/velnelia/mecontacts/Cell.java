/*
 * Shows one grid slot as an image and keeps it in step with its row in the cells database.
 * setNewContact creates a row, updateExistingContact rewrites it, clearContact deletes it and
 * swapCellInDb moves it during drag and drop, while setContact only attaches a row already loaded.
 * Redraws go through loadDrawable, which paints either the empty colour or a picture built from
 * the contact's labels, colour and photo, then shows a call or SMS badge on actionView.
 */
package com.velnelia.mecontacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnelia.mecontacts.database.CellsDbAdapter;

/**
 * Class to hold the data, and do the behaviours, for one single grid cell
 */
public class Cell extends ImageView {

	public final int cellNo;
	private Contact contact = null;
	/**
	 * The fill used when the cell is empty, also passed to the picture builder for a filled cell.
	 */
	public final int emptyColour;
	public final int gridId;

	/**
	 * A value of 0 means the cell has no row: 0 is the field's default and the value removeContact
	 * sets, and swapCellInDb relies on it.
	 */
	private long rowId;
	private CellsDbAdapter mCellsDbHelper;
	
	/**
	 * Set by the caller, not the constructor. loadDrawable uses actionView on every call, and
	 * gridSize whenever the action is 1 or 2, so both must be assigned first.
	 */
	public ImageView actionView;
	public ImageView selectedView;
	
	public GridSize gridSize;


	public Cell(Context context, int cellNo, int gridId, CellsDbAdapter cellsDbHelper, int backgroundColour) {
		super(context);

		setPadding(0, 0, 0, 0);
		setScaleType(ImageView.ScaleType.FIT_CENTER);

		this.cellNo = cellNo;
		this.emptyColour = backgroundColour;
		this.gridId = gridId;
		mCellsDbHelper = cellsDbHelper;
		
	}



	/**
	 * Attaches a contact whose row already exists, without touching the database or redrawing.
	 * Call loadDrawable afterwards to show it.
	 */
	public void setContact(long rowId, Contact contact) {
		this.rowId = rowId;
		this.contact = contact;
	}

	public void setNewContact(Contact newContact){
		contact = newContact;
		createCellInDb();
		loadDrawable(getContext());
	}


	public void loadDrawable(Context context) {
		Drawable d = getDrawable();
		if (contact == null) {
			d = new ColorDrawable(emptyColour);
		} else { 
			// Passing false tries the system contact photo first and caches it to storage, falling
			// back to the stored copy when the system has none.
			Bitmap b = getContactBitmap(context, contact.id, false);
			d = Utils.getPicFromNameParts(contact.label1, contact.label2, emptyColour, contact.bgcolour, b, contact.usePhoto());
		}
		setImageDrawable(d);
		updateActionView();
	}
	
	private Bitmap getContactBitmap(Context context, int contactId, boolean storedFirst){
		Bitmap picb = null;
		if (storedFirst){
			picb = Utils.getPhotoFromExternalStorage(contact.id);
			if (picb == null){
				picb  = Utils.getSystemContactPhoto(context, contact.id, true);
				if (picb!=null){
					Utils.savePicOnStorage(picb, contact.id);
				}
				
			}
		} else {
			picb = Utils.getSystemContactPhoto(context, contact.id, true);
			if (picb==null){
				picb = Utils.getPhotoFromExternalStorage(contact.id);
			} else {
				Utils.savePicOnStorage(picb, contact.id);
			}
			
		}
		return picb;
	}
	
	public boolean hasContact(){
		return (contact != null);
	}

	public Contact getContact() {
		return contact;
	}
	
	/**
	 * Removes a contact from the cell
	 * - deletes single cell from the db
	 * - removes picture from storage if not used by another cell
	 * - removes the contact
	 */
	public void clearContact(){
		if (hasContact()){
			// The contact is cleared only if the delete succeeds, and the cell is not redrawn. The
			// check below runs after the delete, so this cell's own row no longer counts.
			boolean deleted = mCellsDbHelper.deleteCell(rowId);
			if (deleted){
				//delete pic from storage, if no cell is using it
				if (!mCellsDbHelper.contactHasCell(contact.id)){
					Utils.deletePicFromStorage(contact.id);
				}
				contact = null;
			}
		}

	}

	public long getRowId() {
		return rowId;
	}

	private void createCellInDb() {
		rowId = mCellsDbHelper.createCell(
				gridId, cellNo, contact.bgcolour, contact.id, 
				contact.label1, contact.label2, contact.phoneId, contact.usePhoto, contact.lookupKey, contact.phoneNo, contact.action);
	}


	private void updateCellInDb() {
		mCellsDbHelper.updateCell(rowId, contact.bgcolour, contact.label1, contact.label2, contact.usePhoto,  contact.lookupKey, contact.phoneId, contact.phoneNo, contact.action);		
	}

	@Override
	public String toString() {
		return "Cell [cellNo=" + cellNo + ", contact=" + contact
				+ ", emptyColour=" + emptyColour + ", gridId=" + gridId
				+ ", rowId=" + rowId + "]";
	}

	/**
	 * Changes details of existing contact, and saves them in the database
	 * @param usePhoto
	 * @param label1
	 * @param label2
	 * @param phoneId
	 * @param phoneNo
	 * @param bgcolour
	 * @param action
	 */
	public void updateExistingContact(boolean usePhoto, String label1, String label2, long phoneId, String phoneNo, int bgcolour, int action) {
		contact.usePhoto = usePhoto;
		contact.label1 = label1;
		contact.label2 = label2;
		contact.phoneId = phoneId;
		contact.phoneNo = phoneNo;
		contact.bgcolour = bgcolour;
		contact.action = action;
		updateCellInDb();
		loadDrawable(getContext());
	}

	/**
	 * Updates database to reflect swapping cell in
	 * a drag and drop operation.
	 * @param targetCell
	 */
	public void swapCellInDb(Cell targetCell) {
		// Moves this row to the target's grid and position. The target's row, if it has one, takes
		// this cell's old place. The in-memory cells are left unchanged.
		mCellsDbHelper.updateCell(rowId, targetCell.gridId, targetCell.cellNo);
		if (targetCell.rowId > 0){
			mCellsDbHelper.updateCell(targetCell.rowId, gridId , cellNo);
		}
	}



	
	/**
	 * Empties the cell on screen only; its database row is kept.
	 */
	public void removeContact(){
		rowId = 0;
		contact = null;
		loadDrawable(getContext());
	}
	
	// action 1 = call, 2 = sms
	private void updateActionView(){
		int action = 0;
		if (contact != null){
			action = contact.action;
		}
		// Badge sizes in pixels by grid width: with 5 columns, 15x11 for SMS and 15x15 for call;
		// with 4 columns, 20x15 and 20x20; otherwise 25x19 and 25x25. Any other action hides the
		// badge.
		if ((action == 1)||(action == 2)){
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) actionView.getLayoutParams(); 
			lp.setMargins(2, 2, 2, 2);
			
			if (action == 2){
				actionView.setVisibility(View.VISIBLE);
				actionView.setBackgroundResource(R.drawable.sms_icon);
				if (gridSize.cols == 5){
					lp.width = 15;
					lp.height = 11;
				} else if (gridSize.cols == 4){
					lp.width = 20;
					lp.height = 15;
				} else {
					lp.width = 25;
					lp.height = 19;
				}
			} else if (action == 1){
				actionView.setVisibility(View.VISIBLE);
				actionView.setBackgroundResource(R.drawable.call_icon);
				if (gridSize.cols == 5){
					lp.width = 15;
					lp.height = 15;
				} else if (gridSize.cols == 4){
					lp.width = 20;
					lp.height = 20;
				} else {
					lp.width = 25;
					lp.height = 25;
				}
			}
		    actionView.setLayoutParams(lp);
	
		} else {
			actionView.setVisibility(View.INVISIBLE);
		}
	}
	




}
