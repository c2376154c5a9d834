/*
 * Lists the stored grids by name and lets the user add, edit, delete and reorder them. Adding and
 * editing launch GridEdit under separate request codes, and onActivityResult writes the returned
 * values to the grids table. Reordering swaps the "position" values of two adjacent rows, and
 * deleting removes a grid's cells before the grid. Each change rebuilds the list through fillData
 * and sets RESULT_OK so the calling activity knows to reload its grids.
 */
package com.velnelia.mecontacts;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.velnelia.mecontacts.database.CellsDbAdapter;
import com.velnelia.mecontacts.database.GridsDbAdapter;

public class GridList extends ListActivity {

    /**
     * Request codes that let onActivityResult tell a new grid from an edited one.
     */
    private static final int ACTIVITY_CREATE = 0;
    private static final int ACTIVITY_EDIT = 1;
    private static final int ADD_ID = Menu.FIRST;
    /**
     * Also used as the dialog id, so showDialog and onCreateDialog must agree on it.
     */
    private static final int HELP_ID = Menu.FIRST + 1;
    private static final int EDIT_ID = Menu.FIRST + 2;
    private static final int DELETE_ID = Menu.FIRST + 3;
    private static final int MOVE_UP_ID = Menu.FIRST + 4;
    private static final int MOVE_DOWN_ID = Menu.FIRST + 5;

    /**
     * Replaced on every fillData; list positions index into this cursor when moving and editing
     * rows.
     */
    private Cursor mGridsCursor;
    private GridsDbAdapter mGridsDbHelper;
    private CellsDbAdapter mCellsDbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grids_list);

        mGridsDbHelper = new GridsDbAdapter(this);
        mGridsDbHelper.open();

        mCellsDbHelper = new CellsDbAdapter(this);
        // Both adapters are opened before fillData and stay open for the later updates and
        // deletes.
        mCellsDbHelper.open();

        fillData();
        registerForContextMenu(getListView());
    }


    /**
     * Helper method to "refill" the list view.
     */
    private void fillData() {
        //Get all of the grids from the database and create the item list
        mGridsCursor = mGridsDbHelper.fetchAllGrids();
        // Leaves the cursor's lifecycle to the activity, since a new one is created on each
        // refresh.
        startManagingCursor(mGridsCursor);

        String[] from = new String[] { "name" };
        int[] to = new int[] { R.id.text1 };

        // Now create a simple cursor adapter and set it to display
        SimpleCursorAdapter grids =
                new SimpleCursorAdapter(this, R.layout.grids_row, mGridsCursor, from, to);
        setListAdapter(grids);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);


        menu.add(0, ADD_ID, 0, R.string.add_grid).setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, HELP_ID, 0, R.string.help).setIcon(android.R.drawable.ic_menu_help);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {

            case ADD_ID:
                Intent i = new Intent(this, GridEdit.class);
                startActivityForResult(i, ACTIVITY_CREATE);
                break;
            case HELP_ID:
                // The help dialog is built in onCreateDialog under the same id.
                showDialog(HELP_ID);
                break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Create the context menu for editing the grids
     *
     * @param menu
     * @param v
     * @param menuInfo
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(0, MOVE_UP_ID, 0, R.string.move_grid_up);
        menu.add(1, MOVE_DOWN_ID, 0, R.string.move_grid_down);
        menu.add(2, EDIT_ID, 0, R.string.edit_grid);
        menu.add(3, DELETE_ID, 0, R.string.delete_grid);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        long rowId = 0;
        long otherRowId = 0;
        int position1 = 0;
        int position2 = 0;

        switch (item.getItemId()) {

            // After the decrement this case falls through into MOVE_DOWN, so moving the row at
            // position 2 up swaps rows 1 and 2, exactly as moving row 1 down would; the first row
            // has nothing above and is skipped.
            case MOVE_UP_ID:
                // swap the row above with this one
                if (position == 0) {
                    // nothing to do
                    return super.onContextItemSelected(item);
                }

                // otherwise extract the ids of the this rowid and the one above
                position = position - 1;

            case MOVE_DOWN_ID:

                int lastPosition = getListAdapter().getCount() - 1;

                // Only a real move down can hit this, because a move up has already reduced
                // position below the last index.
                if (position == lastPosition) {
                    // nothing to do
                    return super.onContextItemSelected(item);
                }

                // get the ids of the two records
                mGridsCursor.moveToPosition(position);
                rowId = mGridsCursor.getLong(
                        mGridsCursor.getColumnIndexOrThrow("_id"));

                // The "position" column holds the sort value, which is what gets swapped, not the
                // list index.
                position1 = mGridsCursor.getInt(
                        mGridsCursor.getColumnIndexOrThrow("position"));

                // get the one below
                if (mGridsCursor.moveToNext()) {
                    otherRowId = mGridsCursor.getLong(
                            mGridsCursor.getColumnIndexOrThrow("_id"));

                    position2 = mGridsCursor.getInt(
                            mGridsCursor.getColumnIndexOrThrow("position"));

                    // swap their positions
                    if (mGridsDbHelper.updateGridPosition(rowId, position2)) {
                        mGridsDbHelper.updateGridPosition(otherRowId, position1);
                        // update the list view and tell the grids activity to reload
                        fillData();
                        setResult(RESULT_OK);
                    }
                }
                return super.onContextItemSelected(item);

            case EDIT_ID:
                editGrid(position);
                return super.onContextItemSelected(item);

            case DELETE_ID:
                // delete the cells as well as the grid
                mCellsDbHelper.deleteCellsOfGrid(info.id);
                mGridsDbHelper.deleteGrid(info.id);
                fillData();// update the list view and tell the grids activity to reload
                setResult(RESULT_OK);
                return super.onContextItemSelected(item);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Opens the details of a grid, allowing the user to change the name, style or
     * number of cells in the grid
     */
    private void editGrid(int position) {

        // Only cols is sent; GridEdit derives rows again from the size it selects, so rows cannot
        // be edited on their own.
        mGridsCursor.moveToPosition(position);
        Intent i = new Intent(this, GridEdit.class);
        i.putExtra("_id", mGridsCursor.getLong(
                mGridsCursor.getColumnIndexOrThrow("_id")));
        i.putExtra("name", mGridsCursor.getString(
                mGridsCursor.getColumnIndexOrThrow("name")));
        i.putExtra("cols", mGridsCursor.getInt(
                mGridsCursor.getColumnIndexOrThrow("cols")));
        i.putExtra("style", mGridsCursor.getInt(
                mGridsCursor.getColumnIndexOrThrow("style")));
        startActivityForResult(i, ACTIVITY_EDIT);

    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A tap opens the same editor as the Edit context item.
        editGrid(position);
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled edits are ignored; the returned intent is read only on RESULT_OK.
        if (resultCode == RESULT_OK) {
            Bundle extras = intent.getExtras();
            switch (requestCode) {
                case ACTIVITY_CREATE:

                    String name = extras.getString("name");
                    int cols = extras.getInt("cols");
                    int rows = extras.getInt("rows");
                    int style = extras.getInt("style");

                    // Inserts a new grid from the values GridEdit returned.
                    mGridsDbHelper.createGrid(name, cols, rows, style);
                    fillData();
                    setResult(RESULT_OK);
                    break;
                case ACTIVITY_EDIT:
                    // update the details of the grid
                    Long rowId = extras.getLong("_id");
                    if (rowId != null) {
                        String editName = extras.getString("name");
                        int editCols = extras.getInt("cols");
                        int editRows = extras.getInt("rows");
                        int editStyle = extras.getInt("style");

                        mGridsDbHelper.updateGrid(rowId, editName, editCols, editRows, editStyle);
                    }
                    fillData();
                    // Signals the caller that the grid list has changed and must be reloaded.
                    setResult(RESULT_OK);
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            // Matches the showDialog(HELP_ID) call in the options menu.
            case HELP_ID:
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.main_help);
                // The title joins the app name and version strings with a space.
                dialog.setTitle(getString(R.string.app_name) + " " + getString(R.string.app_version));
                final TextView tv = (TextView) dialog.findViewById(R.id.help_text);
                tv.setText(R.string.help_grids);
        }

        // Stays null for any id other than HELP_ID.
        return dialog;
    }
}
