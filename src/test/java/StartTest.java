/*
 * Checks the state that loading leaves: level one's board size and mine count, the soft key codes,
 * and the loading screen's way into the menu and the game. One test reruns buildScene under other
 * settings and puts the usual ones back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void loadingEndsWithLevelOneLaidOut() {
        MinesweeperCanvas canvas = Phone.canvas;
        assertEquals(0, canvas.loadProgress);
        assertEquals(5, canvas.boardCols);
        assertEquals(8, canvas.boardRows);
        assertEquals(3, canvas.mineCount);
        // The left code is the one Phone presses as SOFT_LEFT.
        assertEquals(-6, canvas.softKeyCodes[0]);
        assertEquals(-7, canvas.softKeyCodes[1]);
    }

    /**
     * Preloading on, and a back buffer as high as the screen (5105=0), as a phone's settings may
     * say; the settings are put back after.
     */
    @Test
    public void loadingWithPreloadingAndScreenHighBufferCentresLevelOne() {
        MinesweeperCanvas canvas = Phone.canvas;
        // These puts change what getConfig returns, since loading has already filled the table
        // from the settings resource.
        Phone.game.config.put("5112", new Integer(1));
        Phone.game.config.put("5105", new Integer(0));
        try {
            canvas.buildScene();
            assertEquals(0, canvas.loadProgress);
            for (int picture = 0; picture < 9; ++picture) {
                assertNotNull(canvas.tileImages[picture]);
            }
            // With the buffer as high as the screen, the board top is the screen height less 8 *
            // 14, halved.
            assertEquals((canvas.getHeight() - 8 * 14) / 2, canvas.boardTop);
        } finally {
            // Rebuilding with the usual values puts the scene back for later tests.
            Phone.game.config.put("5112", new Integer(0));
            Phone.game.config.put("5105", new Integer(190));
            canvas.buildScene();
        }
    }

    @Test
    public void loadingScreenKeyOpensMenuAndPlayRunsTheGame() throws Exception {
        // Expects the loading screen, so it holds only while nothing earlier has left it; '3'
        // there opens the menu, and Play then starts the game loop.
        assertEquals(7, Phone.game.screen);
        Phone.press('3');
        assertEquals(1, Phone.game.screen);
        assertTrue(Phone.current() instanceof List);
        Phone.choose(0);
        assertEquals(2, Phone.game.screen);
        assertSame(Phone.canvas, Phone.current());
        assertNotNull(Phone.canvas.gameThread);
        assertTrue(Phone.canvas.gameThread.isAlive());
    }
}
