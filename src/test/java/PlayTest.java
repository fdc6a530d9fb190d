/*
 * Plays levels through key presses on the shared emulated phone and checks the canvas's board
 * arrays afterwards: the first reveal and its flood, marking, mark-mode reveals around a number,
 * diagonal moves, scrolling on a large board and a won level. A fixed Random seed makes level
 * one's mine layout repeat, and picture reads the picture grid to see what is uncovered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    static MinesweeperCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        canvas = Phone.canvas;
    }

    static int remainingMines() throws Exception {
        // Looked up and made accessible through reflection, which works whatever access the canvas
        // gives the method.
        Method method = MinesweeperCanvas.class.getDeclaredMethod("remainingMines");
        method.setAccessible(true);
        return ((Integer) method.invoke(canvas)).intValue();
    }

    /**
     * The picture piece that the picture grid shows for a cell, 0 where it is covered.
     */
    static int picture(int col, int row) {
        // Read unsigned as TileGrid reads it, so pieces above 127 come back positive.
        return canvas.pictureView.cells[col + row * canvas.boardCols] & 0xFF;
    }

    /**
     * Level 1 after the first reveal at 0,0 with seed 3: 0,0 is a 0; mines at 3,4, 4,4 and 0,6;
     * 2,5 is a 1 next to the mine at 3,4 and to the hidden safe cells 3,5, 1,6, 2,6 and 3,6.
     */
    static void revealLevelOne() throws Exception {
        Phone.startLevel(0);
        // The seed goes in after the level starts and before the first reveal, so the draws that
        // reveal makes follow seed 3 on each run.
        GameData.random = new Random(3);
        Phone.press('5');
    }

    @Test
    public void firstRevealIsSafeAndFloodsUpToTheNumbers() throws Exception {
        revealLevelOne();
        int mines = 0;
        int hidden = 0;
        for (int col = 0; col < 5; ++col) {
            for (int row = 0; row < 8; ++row) {
                if (canvas.cellValues[col][row] == 9) {
                    ++mines;
                }
                if (canvas.cellStates[col][row] != 0) {
                    ++hidden;
                    assertEquals(0, picture(col, row));
                    continue;
                }
                // Pieces are numbered row by row from 1, so a revealed 2, 3 shows piece 2 + 3 * 5
                // + 1 = 18.
                assertEquals(col + row * 5 + 1, picture(col, row));
                // A revealed 0 has every neighbour revealed; the flood stops at numbers.
                for (int dc = -1; dc <= 1; ++dc) {
                    for (int dr = -1; dr <= 1; ++dr) {
                        if (canvas.cellValues[col][row] == 0 && col + dc >= 0 && col + dc < 5 && row + dr >= 0 && row + dr < 8) {
                            assertEquals(0, canvas.cellStates[col + dc][row + dr]);
                        }
                    }
                }
            }
        }
        assertEquals(0, canvas.cellStates[0][0]);
        assertEquals(0, canvas.cellValues[0][0]);
        assertEquals(3, mines);
        assertTrue(hidden > mines);
    }

    @Test
    public void markKeyFlagsAndMarkModeFireRevealsAroundANumber() throws Exception {
        revealLevelOne();
        Phone.moveTo(3, 4);
        // Each '*' switches the cell under the cursor between hidden and flagged, and the
        // remaining count falls by one for each flag.
        Phone.press('*');
        assertEquals(2, canvas.cellStates[3][4]);
        assertEquals(2, remainingMines());
        Phone.press('*');
        assertEquals(1, canvas.cellStates[3][4]);
        assertEquals(3, remainingMines());
        // Flags 3, 4 again, so that once '0' turns on mark mode, fire on the 1 at 2, 5 finds its
        // one mine flagged, reveals its four hidden neighbours and leaves the flag.
        Phone.press('*');
        Phone.press('0');
        assertTrue(canvas.markMode);
        Phone.moveTo(2, 5);
        Phone.press('5');
        assertEquals(2, canvas.cellStates[3][4]);
        int[][] neighbours = {{3, 5}, {1, 6}, {2, 6}, {3, 6}};
        for (int i = 0; i < neighbours.length; ++i) {
            int col = neighbours[i][0];
            int row = neighbours[i][1];
            assertEquals(0, canvas.cellStates[col][row]);
            assertEquals(col + row * 5 + 1, picture(col, row));
        }
        assertFalse(canvas.levelWon);
    }

    @Test
    public void diagonalKeysMoveBothWaysAndNotPastAnEdge() throws Exception {
        Phone.startLevel(0);
        // From 0, 0, each row is a key and the cursor it must leave: 9 goes down-right, 3
        // up-right, 7 down-left and 1 up-left; 1 at 2, 0 is refused at the top edge without moving
        // the column either.
        int[][] moves = {{'9', 1, 1}, {'3', 2, 0}, {'1', 2, 0}, {'7', 1, 1}, {'1', 0, 0}};
        for (int i = 0; i < moves.length; ++i) {
            Phone.press(moves[i][0]);
            assertEquals(moves[i][1], canvas.cursorCol);
            assertEquals(moves[i][2], canvas.cursorRow);
        }
    }

    @Test
    public void largeBoardScrollsOnceTheCursorIsAtTheViewsEdge() throws Exception {
        Phone.startLevel(8);
        assertEquals(14, canvas.boardRows);
        // Row 9 is reached with no scroll, so moving down again scrolls by one instead of moving
        // the cursor, and moving back up moves the cursor and keeps the scroll.
        Phone.moveTo(0, 9);
        assertEquals(0, canvas.scrollRow);
        Phone.press('8');
        assertEquals(9, canvas.cursorRow);
        assertEquals(1, canvas.scrollRow);
        Phone.press('2');
        assertEquals(8, canvas.cursorRow);
        assertEquals(1, canvas.scrollRow);
    }

    @Test
    public void winAddsTheBonusUncoversThePictureAndFireLoadsTheNextLevel() throws Exception {
        Phone.startLevel(0);
        int score = canvas.score;
        Phone.win();
        assertTrue(canvas.levelWon);
        assertEquals(score + 819, canvas.score);
        for (int col = 0; col < 5; ++col) {
            for (int row = 0; row < 8; ++row) {
                // Every mine ends flagged and every safe cell revealed, with the whole picture
                // showing.
                assertEquals(canvas.cellValues[col][row] == 9 ? 2 : 0, canvas.cellStates[col][row]);
                assertEquals(col + row * 5 + 1, picture(col, row));
            }
        }
        // Fire after a win loads the next level, here index 1 with one more mine on the same 5 x 8
        // board.
        Phone.press('5');
        assertEquals(1, canvas.levelIndex);
        assertEquals(5, canvas.boardCols);
        assertEquals(8, canvas.boardRows);
        assertEquals(4, canvas.mineCount);
        assertFalse(canvas.levelWon);
    }
}
