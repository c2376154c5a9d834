package com.velnelia.mecontacts;

/**
 * The styles of grids available
 */
public enum GridStyle {
    BLUE,
    RED,
    GREEN,
    BLACK;

    /**
     * The colour of an odd empty cell on the grid
     * @return The colour
     */
    public int getBackgroundOdd() {
        switch (this) {
            case BLUE:
                // Colours are ARGB ints with alpha 0x7f, so empty cells are about half
                // transparent.
                return 0x7f8591de;
            case RED:
                return 0x7fde8585;
            case GREEN:
                return 0x7f85de85;
            case BLACK:
                return 0x7f000000;
        }
        // Never reached for a declared constant. The compiler requires a return after a switch
        // without default.
        return 0x7f000000;
    }

    /**
     * The colour of an even empty cell on the grid
     * @return The colour
     */
    public int getBackgroundEven() {
        switch (this) {
            case BLUE:
                return 0x7fe1e1e1;
            case RED:
                return 0x7fe1e1e1;
            case GREEN:
                return 0x7fe1e1e1;
            case BLACK:
                return 0x7f464646;
        }
        return 0x7f464646;
    }

    /**
     * If the background is dark, then white text will be used
     * @param colour The colour number
     * @return True if the background is fairly dark
     */
    public static boolean isDarkColour(int colour) {
        // Only the two BLACK style backgrounds count as dark; any other colour value is treated as
        // light.
        return (colour==0x7f000000 || colour==0x7f464646);
    }   
}
