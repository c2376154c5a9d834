package com.velnelia.mecontacts.appwidget;

/**
* This class holds a configuration of one widget.
* It can be standard (recent contacts and a grid button) or 
* custom (consisting of 5 different contacts and/or grid button)
*/
public class AppWidget {
	
	/**
	 * Integer codes for type, action and style start at 1. The configure screen adds 1 to a
	 * 0-based spinner position to get them.
	 */
	protected static final int TYPE_STANDARD = 1;
	protected static final int TYPE_CUSTOM = 2;
	protected static final int ACTION_VIEW = 1;
	protected static final int ACTION_CALL = 2;
	protected static final int STYLE_WHITE = 1;
	protected static final int STYLE_BLACK = 2;
	
	public static int WIDGET_SIZE = 5;
			
	/**
	 * A type for a widget. One of {@value #TYPE_STANDARD} or 
	 * {@value #TYPE_CUSTOM}.
	 */
	public int type;
	
	/**
	 * style: a background style, one of STYLE_WHITE or STYLE_BLACK.
	 */
	public int style;

	/** Primary constructor: 
	 * @param id - appWidgetId, used by App Widget Manager.
	 */
	public AppWidget (int id) {
		this.id = id;
		for (int i = 0; i < cells.length; i++){
        	cells[i] = null;
        }
	}

	public int rows = 1;
	public int cols = 5;
	public final int id;

	public int action;
	
	
	/**
	 * Sized from WIDGET_SIZE at construction. Because WIDGET_SIZE is not final, a later change
	 * only affects new instances.
	 */
	private final AppWidgetCell[] cells = new AppWidgetCell[WIDGET_SIZE];
	
	public void setCell(int posNo, AppWidgetCell cell){
		// Positions outside 0..rows*cols-1 (0..4 for 1×5) are silently ignored.
		if(posNo >= 0 && posNo < (rows * cols)){
			cells[posNo] = cell;
		}		
	}
	
	/**
	 * Returns the live array, so writes through it change this widget.
	 */
	public AppWidgetCell [] getCells(){
		return cells;
	}
	
	public String toString(){
		return 	" id = " + this.id + " type=[" +  this.type + "] style=[" +  this.style 
					+ "] action=[" +  this.action + "]";
	}

	/**
	 * Only TYPE_CONTACT cells can match; recent-contact and empty cells never do.
	 */
	public boolean hasPhoneId(long phoneId) {
		for (int i = 0; i < cells.length; i++){
			if(cells[i] != null && cells[i].type == AppWidgetCell.TYPE_CONTACT 
					&& cells[i].phoneId == phoneId) return true;
		}
		return false;
	}
	
}
