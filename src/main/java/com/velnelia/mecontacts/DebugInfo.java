/*
 * Names debug values and renders each one as a string from the main activity. These are the grid
 * count, the database cell count, or the toString of one of the active grid's first four cells.
 */
package com.velnelia.mecontacts;

public enum DebugInfo {

	GRID_COUNT,
	CELL_COUNT,
	CELL_0,
	CELL_1,
	CELL_2,
	CELL_3;
	public static String getDebugInfo(DebugInfo info) {
		String string = "";
		MeContacts mc = MeContacts.getMainActivity();
		switch (info) {
		case GRID_COUNT:
			string = "" + mc.grids.size();
			break;
		case CELL_COUNT:
			// The database helper is opened just for this count and closed right after it.
			mc.getCellsDbHelper().open();
			int cnt = mc.getCellsDbHelper().getCellCount();
			mc.getCellsDbHelper().close();
			string = ""+cnt;
			break;
		case CELL_0:
			string = mc.activeGrid.getCells().get(0).toString();
			break;
		case CELL_1:
			string = mc.activeGrid.getCells().get(1).toString();
			break;
		case CELL_2:
			string = mc.activeGrid.getCells().get(2).toString();
			break;
		case CELL_3:
			string = mc.activeGrid.getCells().get(3).toString();
			break;
		default:
			break;
		}

		return string;
	}
}
