import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator inside this JVM, as the phone does, and presses keys on its
 * display as the emulator does.
 */
public class Phone {

    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static GameData game;
    static MinesweeperCanvas canvas;

    /**
     * Starts the MIDlet once a JVM and waits until loading has ended.
     */
    static void start() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GameData"});
            game = (GameData) MIDletBridge.getCurrentMIDlet();
            canvas = game.canvas;
            for (int i = 0; i < 100 && !(game.introShown && canvas.loadProgress == 0); ++i) {
                Thread.sleep(100);
            }
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return Display.getDisplay(game).getCurrent();
    }

    /**
     * Presses and releases a key, gives the game loop a few frames to act on it, then waits until
     * the display has handled what they queued: on a slow machine a paint that makes the first
     * sound player can hold the display for seconds.
     */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        Thread.sleep(400);
        final Object done = new Object();
        synchronized (done) {
            Display.getDisplay(game).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(10000);
        }
    }

    static void choose(int index) throws Exception {
        ((List) current()).setSelectedIndex(index, true);
        press(FIRE);
    }

    /**
     * From the loading screen, the menu or the game, to the game.
     */
    static void play() throws Exception {
        if (game.screen == 7) {
            press('5');
        }
        if (game.screen == 1) {
            choose(0);
        }
    }

    static void menu() throws Exception {
        play();
        press(SOFT_LEFT);
    }

    /**
     * Starts level index as the fire key after a won level does; a win leaves mark mode.
     */
    static void startLevel(int index) throws Exception {
        menu();
        canvas.levelIndex = index - 1;
        canvas.levelWon = true;
        canvas.markMode = false;
        play();
        press('5');
    }

    /**
     * Moves the cursor to a board cell, scrolling where the board is larger than the view.
     */
    static void moveTo(int col, int row) throws Exception {
        while (canvas.cursorCol + canvas.scrollCol < col) {
            press('6');
        }
        while (canvas.cursorCol + canvas.scrollCol > col) {
            press('4');
        }
        while (canvas.cursorRow + canvas.scrollRow < row) {
            press('8');
        }
        while (canvas.cursorRow + canvas.scrollRow > row) {
            press('2');
        }
    }

    /**
     * Reveals every safe cell, with the clock at 25 s for each reveal.
     */
    static void win() throws Exception {
        for (int col = 0; col < canvas.boardCols; ++col) {
            for (int row = 0; row < canvas.boardRows; ++row) {
                if (canvas.minesPlaced && (canvas.cellStates[col][row] == 0 || canvas.cellValues[col][row] == 9)) continue;
                moveTo(col, row);
                canvas.elapsedMillis = 25000L;
                press('5');
            }
        }
        Thread.sleep(1500);
    }

    /**
     * The state of the player of a sound, or -1 where it was never played.
     */
    static int soundState(int soundId) {
        int index = canvas.soundIds.indexOf(new Integer(soundId));
        return index < 0 ? -1 : ((Player) canvas.players.elementAt(index)).getState();
    }
}
