/*
 * Supplies the constant tables that Body.draw uses for an idle level-6 body, where the body's
 * frame picks a pointIndices row and the animation frame picks the offset rows.
 */
package unnamed;

// Dot positions (nine per animation frame) and the dot indices drawn for each body frame.
public interface Layouts
{
    int[][] xOffsets = new int[][]
    {
        { 7, 13, 19, 7, 13, 19, 7, 13, 19 },
        { 4, 10, 16, 6, 12, 18, 8, 14, 20 },
        { 4, 8, 12, 8, 12, 16, 12, 16, 20 },
        { 9, 15, 21, 7, 13, 19, 5, 11, 17 }
    };

    int[][] yOffsets = new int[][]
    {
        { 7, 7, 7, 13, 13, 13, 19, 19, 19 },
        { 10, 7, 4, 16, 13, 10, 22, 19, 16 },
        { 12, 8, 4, 16, 12, 8, 20, 16, 12 },
        { 4, 7, 10, 10, 13, 16, 16, 19, 22 }
    };

    /**
     * Row k lists k + 1 dots; in the row-0 grid, index 4 is the centre and 0 and 8 are opposite
     * corners.
     */
    int[][] pointIndices = new int[][]
    {
        { 4 },
        { 0, 8 },
        { 0, 4, 8 },
        { 0, 2, 6, 8 },
        { 0, 2, 4, 6, 8 },
        { 0, 2, 3, 5, 6, 8 }
    };
}
