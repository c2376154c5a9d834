package com.velnelia.mecontacts;

/**
 * The size of the grid, number of rows and number of columns
 */
public class GridSize {
    /**
     * The number of rows in the grid
     */
    public final int rows;

    /**
     * The number of columns in the grid
     */

    public final int cols;

    /**
     * The size of the contact image in the cell
     */
    public final int imageSize;

    /**
     * Create a new grid size
     * @param cols The number of columns
     * @param rows The number of rows
     * @param imageSize The size of the images on the grid
     */
    public GridSize(int cols, int rows, int imageSize) {
        // imageSize is used in pixels as both width and height of each cell frame, and to centre
        // the grid in landscape.
        super();
        this.rows = rows;
        this.cols = cols;
        this.imageSize = imageSize;
    }
}
