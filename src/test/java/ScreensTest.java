/*
 * Moves between the menu, the game and the score alert through key presses and MIDlet calls on the
 * shared emulated phone, and checks the screen number, what the display shows, the game loop
 * thread and the sound players. Phone starts the MIDlet once a JVM, so each test class here sees
 * what the ones before it left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScreensTest {

    static GameData game;
    static MinesweeperCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        game = Phone.game;
        canvas = Phone.canvas;
    }

    /**
     * Waits for the score alert of the end sequence, then for the menu after it.
     */
    static String endSequence() throws Exception {
        // Each wait gives up after 100 naps of 100 ms; the alert's 3 s timeout then brings up the
        // menu it was shown over.
        for (int i = 0; i < 100 && !(Phone.current() instanceof Alert); ++i) {
            Thread.sleep(100);
        }
        String text = ((Alert) Phone.current()).getString();
        for (int i = 0; i < 100 && !(Phone.current() instanceof List); ++i) {
            Thread.sleep(100);
        }
        assertEquals(1, game.screen);
        assertTrue(Phone.current() instanceof List);
        return text;
    }

    static void assertNoSoundPlays() {
        for (int i = 0; i < canvas.players.size(); ++i) {
            assertFalse(((Player) canvas.players.elementAt(i)).getState() == Player.STARTED);
        }
    }

    @Test
    public void softKeyOpensMenuAndPlayGoesOnAtTheSameLevel() throws Exception {
        Phone.startLevel(2);
        Phone.press('6');
        // The board array and thread are kept before the menu opens, so the test can show that
        // play reuses the same level and runs a new loop thread.
        byte[][] board = canvas.cellStates;
        Thread loop = canvas.gameThread;
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, game.screen);
        assertTrue(Phone.current() instanceof List);
        assertFalse(loop.isAlive());
        Phone.choose(0);
        assertEquals(2, game.screen);
        assertSame(canvas, Phone.current());
        assertTrue(canvas.gameThread.isAlive());
        assertEquals(2, canvas.levelIndex);
        assertEquals(1, canvas.cursorCol);
        assertSame(board, canvas.cellStates);
    }

    @Test
    public void lossShowsTheScoreAndRestartsTheLevelForFivePercent() throws Exception {
        Phone.startLevel(1);
        canvas.score = 100000;
        // Seed 3 leaves level 2 unsolved after the first reveal at 0,0.
        GameData.random = new Random(3);
        Phone.press('5');
        assertFalse(canvas.levelWon);
        int col = 0;
        int row = 0;
        // Scans from 0, 0, the revealed start, across five columns and down a row at each wrap
        // until it meets a mine.
        while (canvas.cellValues[col][row] != 9) {
            col = (col + 1) % 5;
            row += col == 0 ? 1 : 0;
        }
        Phone.moveTo(col, row);
        Phone.press('5');
        assertTrue(Phone.soundState(163) != -1);
        // The alert shows getScore, read before restartLevel; the score field then drops by five
        // percent, 100000 to 95000, while the level index stays 1 and no mines are laid until the
        // next first reveal.
        assertEquals("Score: 1000", endSequence());
        assertEquals(1, canvas.levelIndex);
        assertEquals(95000, canvas.score);
        assertFalse(canvas.minesPlaced);
        Phone.choose(0);
        assertEquals(2, game.screen);
        assertEquals(1, canvas.levelIndex);
    }

    @Test
    public void fireAfterWinningLevelThirtyStartsANewGame() throws Exception {
        Phone.startLevel(29);
        Phone.win();
        assertTrue(canvas.levelWon);
        // Fire after the last level's win ends the game with the score alert and starts over at
        // level index 0 with score 0.
        Phone.press('5');
        endSequence();
        assertEquals(0, canvas.levelIndex);
        assertEquals(0, canvas.score);
        assertEquals(5, canvas.boardCols);
        assertEquals(3, canvas.mineCount);
    }

    @Test
    public void soundOffStopsTheMusicAndNoSoundStartsWhileOff() throws Exception {
        Phone.play();
        assertEquals(Player.STARTED, Phone.soundState(161));
        Phone.menu();
        Phone.choose(1);
        assertFalse(game.soundEnabled);
        // Choosing index 1 turns sound off and stops every player; the won level after it must
        // start none.
        assertNoSoundPlays();
        Phone.startLevel(0);
        Phone.win();
        assertNoSoundPlays();
        Phone.menu();
        Phone.choose(1);
        // Sound goes back on for the tests that run after this one.
        assertTrue(game.soundEnabled);
    }

    @Test
    public void phonePauseStopsLoopAndMusicAndStartResumesThem() throws Exception {
        Phone.play();
        Thread loop = canvas.gameThread;
        assertEquals(Player.STARTED, Phone.soundState(161));
        // pauseApp and startApp are called as the phone's system would; the 400 ms sleeps give the
        // loop time to end and to start again.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(400);
        assertNull(canvas.gameThread);
        assertFalse(loop.isAlive());
        assertNoSoundPlays();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(400);
        assertTrue(canvas.gameThread.isAlive());
        assertEquals(Player.STARTED, Phone.soundState(161));
    }
}
