package com.velnelia.mecontacts;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnelia.mecontacts.database.CellsDbAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A definition of the grid and the cells it contains.
 */
public class Grid {
    /**
     * The id of the grid in the db
     */
    public final int id;
    /**
     * The name of the grid
     */
    private final String name;
    /**
     * The size of the grid
     */
    private final GridSize gridSize;
    /**
     * The style of the grid (e.g. Blue, Red, Green etc.)
     */
    private final GridStyle gridStyle;
    /**
     * The number of cells in the grid
     */
    public final int cellCount;
    /**
     * The cells on this grid, indexed by cell_no
     */
    private final HashMap<Integer, Cell> cells;
    /**
     * A reference to the active cell
     */
    private Cell activeCell = null;
    /**
     * True to reload the contacts into the grid
     */
    public boolean reload = true;

    /**
     * The context this grid is created in
     */
    private Context context;

    /**
     * The layout into which the cell layouts will be put
     */
    public LinearLayout gridLayout;

    /**
     * A reference to the database containing the cells on the grids
     */
    private CellsDbAdapter mCellsDbHelper;

    /**
     * Create a grid
     *
     * @param id        The id of the grid in the db
     * @param name      The name of the grid
     * @param gridSize  The size of the grid
     * @param gridStyle The style of the grid
     * @param dbHelper  The database containing the cells on the grids
     * @param context   The context in which the grid is being created
     */
    public Grid(int id, String name, GridSize gridSize, GridStyle gridStyle,
                CellsDbAdapter dbHelper, Context context) {
        this.id = id;
        this.name = name;
        this.gridSize = gridSize;
        this.gridStyle = gridStyle;
        this.mCellsDbHelper = dbHelper;
        this.context = context;

        // Cells are numbered 0 to cellCount - 1; a 4 column by 5 row grid gives 20 cells. The map
        // is presized to that count.
        this.cellCount = gridSize.cols * gridSize.rows;
        this.cells = new HashMap<Integer, Cell>(cellCount);
    }

    /**
     * Set the view for a particular contact
     *
     * @param index The index of the contact in the grid
     * @param view The view
     */
    public void setContactView(int index, Cell view) {
        this.cells.put(index, view);
    }

    /**
     * Get the contact view for a position in the grid
     *
     * @param index The index of the contact view
     * @return The Cell at that index or null if none
     */
    public Cell getContactView(int index) {
        return this.cells.get(index);
    }

    /**
     * Only cells already placed in the map are loaded, so this does nothing before
     * constructGridView has run.
     */
    public void loadContactBitmaps() {
        for (Cell cell : cells.values()) {
            cell.loadDrawable(this.context);
        }
    }

    /**
     * Get the contacts in this grid
     *
     * @return All the cells on the grid
     */
    public ArrayList<Cell> getContactViews() {
        // This is a copy, so changing the list leaves the grid untouched. Its order follows
        // HashMap iteration, not cell_no.
        return new ArrayList<Cell>(cells.values());
    }


    /**
     * Set the contact that currently has focus
     *
     * @param cell Set the current cell to be front
     */
    public void setActiveCell(Cell cell) {
        this.activeCell = cell;
    }

    /**
     * Get the active cell, set by calling setActiveCell()
     *
     * @return activeCell
     */
    public Cell getActiveCell() {
        return this.activeCell;
    }

    /**
     * Construct a grid of linear layouts
     * Each contact is a cell in the grid.
     * The cells are added to the map of contacts and the grid is stored in gridLayout.
     *
     * @param cot     The touch listener for the cells
     * @param coc     The long click listener for the cells
     * @param spacing True, if the cells should be spaced apart
     */
    public void constructGridView(MeContacts.ContactOnTouchListener cot, MeContacts.ContactOnLongClickListener coc, boolean spacing) {
        // Cells are numbered row by row: number = (row - 1) * cols + (col - 1). With 4 columns,
        // row 2 col 3 is cell 6.
        int cellNo = 0;

        // create a linear layout with all the cells
        gridLayout = createGridLayout();

        if (spacing) {
            gridLayout.setPadding(2, 2, 2, 2);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        boolean colourOdd;

        boolean evenFirst = false;
        boolean adjustViewBounds = false;

        int emptyBackgroundOdd = gridStyle.getBackgroundOdd();

        int emptyBackgroundEven = gridStyle.getBackgroundEven();

        // now traverse the rows and columns in the grid
        for (int row = 1; row <= gridSize.rows; row++) {
            LinearLayout ll = new LinearLayout(context);
            LinearLayout.LayoutParams llLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            ll.setLayoutParams(llLayout);
            ll.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            ll.setGravity(Gravity.CENTER_HORIZONTAL);
            // Row id is grid id * 10 + row, so row 2 of grid 3 gets id 32.
            ll.setId(this.id * 10 + row); // set row id

            gridLayout.addView(ll);
            // Together with the toggle below, this gives a checkerboard. Row 1 starts with the
            // even background and row 2 with the odd one. Colours then alternate along each row.
            evenFirst = (row % 2 == 0);

            // generate as many contact views as the width requires
            for (int col = 1; col <= gridSize.cols; col++) {
                // alternate the colouring from cell to cell
                colourOdd = !evenFirst;
                evenFirst = colourOdd;

                // set the colour of the background
                int emptyBackgroundColor;
                // colourOdd set to true selects the even background colour, and false selects the
                // odd one.
                if (colourOdd) {
                    emptyBackgroundColor = emptyBackgroundEven;
                } else {
                    emptyBackgroundColor = emptyBackgroundOdd;
                }

                Cell cell = new Cell(context, cellNo, id, mCellsDbHelper, emptyBackgroundColor);

                cell.setAdjustViewBounds(adjustViewBounds);

                // add the long click listener and touch listener to the cell
                cell.setOnLongClickListener(coc);
                cell.setOnTouchListener(cot);

                // The cell goes in at child 0 and shifts the layout's own children up. This means
                // R.layout.cell needs at least two ImageViews, which become children 1 and 2
                // below. The getChildAt calls must run after addView.
                FrameLayout fl = (FrameLayout) inflater.inflate(R.layout.cell, null);
                if (spacing) {
                    fl.setPadding(2, 2, 2, 2);
                }
                // Each cell frame is a square of imageSize pixels on both sides.
                fl.setLayoutParams(new LinearLayout.LayoutParams(gridSize.imageSize, gridSize.imageSize));
                fl.addView(cell, 0);

                // attach the action view and the selection view
                ImageView attachedView = (ImageView) fl.getChildAt(1);
                cell.actionView = attachedView;
                cell.gridSize = gridSize;

                ImageView selectedView = (ImageView) fl.getChildAt(2);
                // This runs after the cell was added to the frame, so the cell already has frame
                // layout params to copy. The selection view then matches the cell's size.
                selectedView.setLayoutParams(cell.getLayoutParams());
                cell.selectedView = selectedView;
                ll.addView(fl);

                // store the view in the map for later use
                this.setContactView(cellNo, cell);

                cellNo++;
            }
        }

        // add a filler to fill the rest of the layout
        LinearLayout.LayoutParams fillerLayout =
                new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        LinearLayout filler = new LinearLayout(context);
        // The filler uses the even background, so the space below the last row matches the grid.
        filler.setBackgroundColor(gridStyle.getBackgroundEven());
        filler.setLayoutParams(fillerLayout);
        gridLayout.addView(filler);

        gridLayout.setId(this.id); // set grid id
    }

    /**
     * Create the layout for a grid, including setting the side padding in landscape
     *
     * @return LinearLayout
     */
    public LinearLayout createGridLayout() {
        LinearLayout ll = new LinearLayout(context);
        LinearLayout.LayoutParams rllLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        ll.setLayoutParams(rllLayout);
        ll.setVisibility(android.view.View.VISIBLE);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        // update the padding to centralise the grid
        if (MeContacts.getScreenDisplay().landscape) {
            int gridWidth = gridSize.cols * gridSize.imageSize;
            int displayWidth = MeContacts.getScreenDisplay().displayWidth;
            // The grid is centred with equal side gaps. A display 800 wide with 5 columns of 120
            // gives (800 - 600) / 2 = 100 on each side. The gap is negative when the grid is wider
            // than the display.
            int gap = (displayWidth - gridWidth) / 2;
            ll.setPadding(gap, 0, gap, 0);

        }

        return ll;
    }

    /**
     * Remove all the contacts from the grid
     */
    public void clearContactsFromGrid () {
        // Call this only after constructGridView. Before that every lookup returns null and
        // removeContact would throw.
        int cellNo = 0;

        // traverse all the cells in the grid and remove their contacts
        for (int row = 1; row <= gridSize.rows; row++) {
            for (int col = 1; col <= gridSize.cols; col++) {
                Cell cell = this.getContactView(cellNo);

                cell.removeContact();
                cellNo++;
            }
        }
    }

    /**
     * Places each stored contact into the cell with its cell_no. Rows whose cell_no has no cell in
     * this grid are skipped. An empty cursor leaves the cells as they were.
     */
    public void loadContactsIntoGrid (MeContacts meContacts) {
        Cursor grid_cells = mCellsDbHelper.fetchAllCellsForGrid(this.id);

        int cell_no;
        int _id;
        int bgcolour;
        int personId;
        long phoneId;
        boolean usePhoto;
        String contactKey;
        String phoneNo;
        String label1;
        String label2;
        int action;

        if (grid_cells.moveToFirst()) {
            do {
                cell_no = grid_cells.getInt(grid_cells.getColumnIndexOrThrow(
                        "cell_no"));
                _id = grid_cells.getInt(grid_cells.getColumnIndexOrThrow(
                        "_id"));
                bgcolour = grid_cells.getInt(grid_cells.getColumnIndexOrThrow(
                        "bgcolour"));
                personId = grid_cells.getInt(grid_cells.getColumnIndexOrThrow(
                        "person_id"));
                phoneId = grid_cells.getLong(grid_cells.getColumnIndexOrThrow(
                        "phone_id"));
                usePhoto = (grid_cells.getInt(grid_cells.getColumnIndexOrThrow(
                        "use_photo")) == 1);
                contactKey = grid_cells.getString(grid_cells.getColumnIndexOrThrow(
                        "contact_key"));
                phoneNo = grid_cells.getString(grid_cells.getColumnIndexOrThrow(
                        "phone_no"));
                label1 = grid_cells.getString(grid_cells.getColumnIndexOrThrow(
                        "label1"));
                label2 = grid_cells.getString(grid_cells.getColumnIndexOrThrow(
                        "label2"));
                action = grid_cells.getInt(grid_cells.getColumnIndexOrThrow(
                        "action"));

                // A null phone number becomes empty so that trim() below cannot throw.
                if (phoneNo == null) {
                    phoneNo = "";
                }

                Contact dbContact = new Contact(personId, label1,
                        label2, phoneId, bgcolour, usePhoto, contactKey,
                        phoneNo.trim(), action);

                Cell cell = this.getContactView(cell_no);

                if (cell != null) {
                    cell.setContact(_id, dbContact);
                }
            } while (grid_cells.moveToNext());
        }

        grid_cells.close();
    }

    public String getName() {
        return this.name;
    }

    public HashMap<Integer, Cell> getCells() {
        return this.cells;
    }

    /**
     * Display Contact Image and set the visibility of the anchor decorations
     */
    public void refresh(boolean showAddIcons, MeContacts meContacts) {
        // Contacts and bitmaps are reloaded only while reload is set. Clearing it afterwards means
        // later refreshes only update the overlays until something sets reload again.
        if (this.reload) {
            this.loadContactsIntoGrid(meContacts);
            this.loadContactBitmaps();
            // squirrel away the fact that these are now up-to-date
            this.reload = false;
        }

        // With showAddIcons, empty cells show a visible add icon. Every other cell gets the ring
        // image, hidden.
        for (Cell cell : this.getCells().values()) {
            if (!cell.hasContact() && showAddIcons) {
                cell.selectedView.setImageResource(android.R.drawable.ic_input_add);
                cell.selectedView.setVisibility(android.view.View.VISIBLE);
            } else {
                cell.selectedView.setImageResource(R.drawable.bluering);
                cell.selectedView.setVisibility(android.view.View.INVISIBLE);
            }
        }
    }


}
