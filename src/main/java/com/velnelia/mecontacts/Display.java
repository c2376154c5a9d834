package com.velnelia.mecontacts;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Display {
	
	public final int topDecor;
	public final int displayWidth;
	public final int displayHeight;
	public final boolean landscape;
	public final int availableWidth;
	public final int availableHeight;	
	public final int thirdOfWidth;
	public final int thirdOfHeight; 
	// Per grid: {columns, rows, cell size}
	private int[][] gridSizes = new int[][]{{3, 0, 0},{4, 0, 0},{5, 0, 0}};
	
	
	public Display(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 50 dp in pixels, e.g. 50*1.5 gives 75 pixels.
		topDecor = (int)(50*dm.density);
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
		landscape = (displayHeight<displayWidth);
		if(landscape) {
			availableWidth = displayWidth;
			availableHeight = displayHeight;
		} else {
			availableWidth = displayWidth;
			availableHeight = displayHeight-topDecor;
		}
		thirdOfWidth = availableWidth / 3;
		thirdOfHeight = availableHeight / 3;
		
		calculateGridSizesPortrait();
	}
	
	/**
	 * Always sizes grids for portrait. In landscape the width and height are swapped first, and
	 * buildGridSize swaps them back.
	 */
	private void calculateGridSizesPortrait() {
		

		int actualWidth;
		int actualHeight;

		if (landscape) {
			actualHeight = displayWidth - this.topDecor;
			actualWidth = displayHeight;
		} else {
			actualHeight = displayHeight - this.topDecor;
			actualWidth = displayWidth;
		}
		
		for(int i=0; i<this.gridSizes.length; i++) {
			// Cell size is the width split by the column count, and rows are how many whole cells
			// fit the height. For example, 480x800 with topDecor 75 and 3 columns gives cell 160
			// and rows 725/160 = 4.
			gridSizes[i][2] = actualWidth/this.gridSizes[i][0];
			
			gridSizes[i][1] = actualHeight/gridSizes[i][2];
			
		}

	}

	public GridSize buildGridSize(int cols) {
		// Column counts 3..5 select the 3-, 4- and 5-column entries. A count of 6 or more returns
		// null.
		int index = cols - 3;
		if(index>=3)
			return null;
		if(this.landscape) {
			return new GridSize(gridSizes[index][1], gridSizes[index][0], gridSizes[index][2]);
		} else {
			return new GridSize(gridSizes[index][0], gridSizes[index][1], gridSizes[index][2]);
		}

	}

}
