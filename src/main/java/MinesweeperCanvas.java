/*
 * Runs a Minesweeper-style game on a MIDP canvas, where revealing board cells uncovers matching
 * tiles of a level picture. The first call to startGameThread starts a thread that runs showIntro,
 * which shows intro images and calls buildScene once to read config, load images and prepare level
 * 0 while setProgress drives the loading bar. Later calls start gameLoop, which calls updateGame
 * about once per tick and then repaints. Key events set bits in keyState, handleKeyState copies
 * them into pendingKeys, and handleAction applies that press on the next frame to cellValues and
 * cellStates. redrawBoard and copyToBoard turn that state into tile indices for two TileGrid
 * views, and paintGame combines them in a back buffer with the counters; the drawing helpers are
 * synchronized because the game thread and the paint calls both use them.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MinesweeperCanvas extends Canvas implements Runnable {

    Vector spareList;
    Vector cellRows = new Vector();
    Vector players = new Vector();
    Vector soundIds = new Vector();
    Vector soundTypes = new Vector();
    Hashtable spareTable = new Hashtable();
    public GameData game;
    public boolean repaintPending = true;

    int frameCounter;
    public Thread gameThread = null;
    /**
     * Milliseconds per frame, set by setFrameRate; it stays 0 until then, so gameLoop would sleep
     * only its 5 ms minimum.
     */
    int tick = 0;
    /**
     * When true, navigation keys set the GAME_ bits; when false they set the keypad bits KEY_2,
     * KEY_4, KEY_6, KEY_8 and KEY_5, which are the bits handleAction reads.
     */
    public boolean useGameActionKeys = false;
    public byte[] introData;
    /**
     * One bit per logical key, combined in keyState and pendingKeys and tested with & in
     * handleAction.
     */
    public static final int KEY_0 = 0x0001;
    public static final int KEY_1 = 0x0002;
    public static final int KEY_2 = 0x0004;
    public static final int KEY_3 = 0x0008;
    public static final int KEY_4 = 0x0010;
    public static final int KEY_5 = 0x0020;
    public static final int KEY_6 = 0x0040;
    public static final int KEY_7 = 0x0080;
    public static final int KEY_8 = 0x0100;
    public static final int KEY_9 = 0x0200;
    public static final int KEY_STAR = 0x0400;
    public static final int KEY_POUND = 0x0800;
    public static final int BIT_4096 = 0x1000;
    public static final int BIT_8192 = 0x2000;
    public static final int SOFT_LEFT = 0x4000;
    public static final int SOFT_RIGHT = 0x8000;
    public static final int BIT_65536 = 0x10000;
    public static final int BIT_131072 = 0x20000;
    public static final int BIT_262144 = 0x40000;
    public static final int BIT_524288 = 0x80000;
    public static final int BIT_1048576 = 0x100000;
    public static final int BIT_2097152 = 0x200000;
    public static final int GAME_LEFT = 0x400000;
    public static final int GAME_RIGHT = 0x800000;
    public static final int GAME_UP = 0x1000000;
    public static final int GAME_DOWN = 0x2000000;
    public static final int GAME_FIRE = 0x4000000;
    public static final int DIAG_UP_LEFT_BIT = 0x2;
    /**
     * Device key codes of the left and right soft keys, read from config 5000 and 5001 by
     * loadResources and matched before any other key in keyPressed.
     */
    public int[] softKeyCodes = new int[2];
    /**
     * Bitmask of the logical keys pressed; keyPressed ORs bits in and keyReleased sets it back to
     * 0.
     */
    public long keyState;
    Thread introThread = null;
    /**
     * Loading percentage drawn by paintLoading; buildScene leaves it at 0 when done, and
     * processKeys leaves the loading screen only at 0.
     */
    int loadProgress = 1;
    Image introImage = null;
    public boolean firstStart = true;
    boolean busy = false;
    boolean introDone = false;
    Image introBar;
    /**
     * Highest level index that builds a board; loadLevel with a larger index plays the end
     * sequence instead.
     */
    public static final int LAST_LEVEL = 29;
    public static final int INITIAL_LEVEL = 1;
    /**
     * Set to the same object as game by the constructor; the level and image code reads this
     * field.
     */
    GameData gameData;
    boolean musicStarted = false;
    int arrowSize = 9;
    int bufferWidth = 0;
    int bufferHeight = 0;
    int digitGap = 3;
    int timerDigits = 5;
    int levelLabelX = 0;
    int levelLabelY = 0;
    int mineCounterX = 0;
    int mineCounterY = 0;
    int clockX = 0;
    int clockY = 0;
    /**
     * Config 5112. Non-zero loads every level picture during buildScene and keeps them; 0 loads
     * each picture on demand and drops the previous level's picture.
     */
    int preloadEnabled = 0;
    int boardCols = 10;
    int boardRows = 10;
    int mineCount = 10;
    int cellSize = 7;
    int levelIndex = 0;
    long elapsedMillis = 0L;
    int visibleCols = 8;
    int visibleRows = 8;
    int maxVisibleCols = 10;
    int maxVisibleRows = 10;
    int boardLeft = 4;
    int boardTop = 4;
    /**
     * cursorCol and cursorRow are relative to the visible window, and scrollCol and scrollRow are
     * the window's offset, so the board cell under the cursor is (cursorCol + scrollCol, cursorRow
     * + scrollRow).
     */
    byte cursorCol = 0;
    byte cursorRow = 0;
    byte scrollCol = 0;
    byte scrollRow = 0;
    /**
     * Key bits that toggle a flag in handleAction; loadConfig replaces this default with config
     * 5113.
     */
    long markKeyMask = KEY_STAR;
    /**
     * Sum of level bonuses minus restart penalties; getScore reports it divided by 100.
     */
    int score = 0;
    /**
     * {columns, rows} per size index. loadLevel picks the row by levelIndex / 2 % 6 unless a level
     * is overridden, so level 8 uses row 4, a 10 by 14 board.
     */
    int[][] levelDimensions = {
        {5, 8}, {6, 9}, {7, 11}, {8, 13}, {10, 14}, {15, 16}
    };
    /**
     * The first entry of row idx is the image id loaded into tileImages[idx]; loadLevel uses slot
     * levelIndex % 9, and only that first entry is read in this class.
     */
    int[][] tileImageIds = {
        {81, 0, 8}, {82, 0, 13}, {83, 1, 13}, {84, 1, 16}, {85, 1, 21}, {86, 2, 16}, {87, 1, 26}, {88, 2, 30}, {89, 3, 33}, {48, 4, 55}
    };
    /**
     * Indexed [col][row]. 0 to 8 counts neighbouring mines and 9 is a mine; a value of 10 or more
     * exists only inside placeMines on the first revealed cell.
     */
    byte[][] cellValues = new byte[1][1];
    /**
     * Indexed [col][row]. 0 is revealed, an odd value is hidden and an even non-zero value is
     * flagged; a flag toggle adds or subtracts 1, so 1 and 2 alternate.
     */
    byte[][] cellStates = new byte[1][1];
    /**
     * Tile index for each visible cell in row-major order, filled by redrawBoard and copied into
     * boardView; its length equals visibleCols * visibleRows once a level is loaded.
     */
    byte[] renderBuffer = new byte[1];
    /**
     * One entry per board cell in row-major order: 0 while unrevealed and cell index plus 1 once
     * revealed. A win sets every entry and an exposed mine clears them all to 0.
     */
    byte[] pictureTiles = new byte[1];
    Sprite arrowSprite;
    Sprite digitSprite;
    Sprite highlightSprite;
    Image backgroundImage;
    int arrowCentreX;
    int arrowRightX;
    int arrowCentreY;
    int arrowDownY;
    boolean backgroundDrawn = false;
    /**
     * Set to false after a win or loss; the cursor highlight then stops and direction keys only
     * scroll the window.
     */
    boolean cursorFree = true;
    boolean levelStarted = false;
    boolean levelReady = false;
    /**
     * While true, handleKeyState does not queue presses; handleAction sets it back to false on a
     * frame on screen 2 that sees no key held.
     */
    boolean keysBlocked = true;
    /**
     * False until the first reveal of a level, so placeMines can keep mines off that cell; the
     * clock only runs while this is true.
     */
    boolean minesPlaced = false;
    boolean levelWon = false;
    /**
     * On screen 2 paintGame redraws nothing unless this is set; redrawBoard and each change of the
     * whole-second clock value set it.
     */
    boolean redrawNeeded = false;
    /**
     * While true paintGame shows the loading banner instead of the board; loadTileImage sets it
     * around an image load.
     */
    boolean loadingVisible = false;
    /**
     * Set by hasExposedMine once a revealed mine exists; redrawBoard then uses tile 14 instead of
     * tile 1 for revealed empty cells next to the cursor in mark mode.
     */
    boolean hintShown = false;
    /**
     * Toggled by KEY_0. Cells around the cursor are drawn differently, and fire on a revealed cell
     * reveals its neighbours when the flags around it match its count.
     */
    boolean markMode = false;
    boolean moved = false;
    /**
     * Level pictures cached by levelIndex % 9, so slots 0 to 8 are the ones filled by this class.
     */
    Image[] tileImages = new Image[30];
    Image tileSheet;
    TileGrid boardView;
    TileGrid pictureView;
    int pictureLeft = 0;
    int pictureTop = 0;
    /**
     * blinkTimer collects frame time and blinkOn flips each time it reaches blinkPeriod: 500 ms
     * normally, 250 ms in mark mode.
     */
    boolean blinkOn = true;
    int blinkTimer = 0;
    int blinkPeriod = 500;
    /**
     * Off-screen image holding board, picture and scroll arrows; it is bufferWidth by
     * bufferHeight, or the canvas size where either is 0.
     */
    Image backBuffer = null;
    Graphics backGraphics = null;
    /**
     * elapsedMillis at the last whole-second change, used to redraw the clock once per second.
     */
    long lastSecond = 0L;
    /**
     * Key bits copied by handleKeyState and applied by handleAction on the next frame;
     * handleAction zeroes it after acting on it.
     */
    long pendingKeys = 0L;

    public void setGame(GameData game) {
        this.game = game;
    }

    public void paint(Graphics g) {
        this.paintGame(g);
        this.repaintPending = true;
    }

    public void playSound(int soundId) {
        this.startSound(soundId, false);
    }

    /**
     * Players are cached per sound id; soundIds, soundTypes and players are read at the same
     * index. The first request picks the format: /_<hex id>.mid as MIDI (type 3), else /_<hex
     * id>.txt as iMelody (type 5), else a WAV locator (type 4). Id 161 looks for /_A1.mid. loop
     * applies only when the player is created; a cached player keeps its first loop count. A sound
     * whose player could not be made keeps null in players.
     */
    public void startSound(
            int soundId,
            boolean loop) {
        if (!this.game.soundEnabled) {
            return;
        }
        // Cached players are stopped first, so this sound does not overlap one already playing.
        this.stopSounds();
        Player player = null;
        int soundType = 0;
        if (this.soundIds.indexOf(
                new Integer(soundId)) > -1) {
            soundType = ((Integer) this.soundTypes.elementAt(
                    this.soundIds.indexOf(
                    new Integer(soundId)))).intValue();
            try {
                player = (Player) this.players.elementAt(this.soundIds.indexOf(
                        new Integer(soundId)));
                if (player != null) {
                    player.start();
                }
            } catch (Exception e) {
            }
        } else {
            // No cached entry: resources are probed as .mid and then .txt, and a WAV locator is
            // used when neither stream exists, without checking that it does.
            InputStream mediaStream = this.getClass().getResourceAsStream(
                    new StringBuffer().append(
                    "/_").append(
                    Integer.toHexString(soundId).toUpperCase()).append(
                    ".mid").toString());
            if (mediaStream != null) {
                soundType = 3;
            } else {
                mediaStream = this.getClass().getResourceAsStream(
                        new StringBuffer().append(
                        "/_").append(
                        Integer.toHexString(soundId).toUpperCase()).append(
                        ".txt").toString());
                if (mediaStream != null) {
                    soundType = 5;
                } else {
                    soundType = 4;
                }
            }
            // Id and type are cached before the player is created, so even a failed creation means
            // this id is never probed again.
            this.soundIds.addElement(
                    new Integer(soundId));
            this.soundTypes.addElement(
                    new Integer(soundType));
            if (soundType == 3) {
                try {
                    player = Manager.createPlayer(mediaStream, "audio/midi");
                    this.players.addElement(
                            player);
                    // -1 loops without end and 1 plays once.
                    player.setLoopCount(loop ? -1 : 1);
                    player.realize();
                    player.prefetch();
                    player.start();
                } catch (Exception e) {
                }
            } else if (soundType == 4) {
                try {
                    player = Manager.createPlayer(new StringBuffer().append(
                            "resource://audio/_").append(
                            Integer.toHexString(soundId).toUpperCase()).append(
                            ".wav?encoding=pcm&rate=8000&bits=16&channels=1").toString());
                    this.players.addElement(
                            player);
                    player.setLoopCount(loop ? -1 : 1);
                    player.realize();
                    player.prefetch();
                    player.start();
                } catch (Exception e) {
                }
            } else if (soundType == 5) {
                try {
                    player = Manager.createPlayer(mediaStream, "audio/imelody");
                    this.players.addElement(
                            player);
                    player.setLoopCount(loop ? -1 : 1);
                    player.realize();
                    player.prefetch();
                    player.start();
                } catch (Exception e) {
                }
            }
            // If creation threw before addElement, a null entry keeps players the same length as
            // soundIds so their indexes stay aligned.
            if (this.players.size() < this.soundIds.size()) {
                this.players.addElement(null);
            }
        }
    }

    public void stopSounds() {
        try {
            for (int index = 0; index < this.players.size(); ++index) {
                // Entries left null by failed creation are skipped.
                if (this.players.elementAt(index) == null) continue;
                ((Player) this.players.elementAt(index)).stop();
            }
        } catch (Exception e) {
        }
    }

    public int getCellRowSize(int index) {
        return ((Vector) this.cellRows.elementAt(index)).size();
    }

    public void setIdle(boolean flag) {
    }

    public void loadResources(GameData game) {
        this.setGame(game);
        this.introData = GameData.readBytes(5);
        for (int index = 0; index < 2; ++index) {
            this.softKeyCodes[index] = game.getConfig(5000 + index);
            // key codes are stored unsigned; convert to signed 16-bit
            if (this.softKeyCodes[index] > 32767) {
                // For example, a stored 65530 becomes 65530 - 65536 = -6.
                this.softKeyCodes[index] = this.softKeyCodes[index] - 65536;
            }
        }
    }

    public void setFrameRate(int fps) {
        // Integer division: 10 fps gives a 100 ms tick.
        this.tick = 1000 / fps;
    }

    public void gameLoop() {
        long frameStart = System.currentTimeMillis();
        // Each pass compares the running thread with gameThread, so the loop ends when
        // stopGameThread nulls the field or startGameThread replaces it with a newer thread.
        while (Thread.currentThread() == this.gameThread && this.gameThread != null) {
            long frameNow = System.currentTimeMillis();
            // Time since the previous frame goes to updateGame, which uses it to advance the clock
            // and the blink timer.
            long deltaFrame = (int) (frameNow - frameStart);
            frameStart = frameNow;
            this.updateGame(deltaFrame);
            this.repaint();
            this.serviceRepaints();
            try {
                // Sleeps the rest of the tick but at least 5 ms: with a 100 ms tick and 30 ms
                // spent on the frame, it sleeps 70 ms.
                Thread.sleep(Math.max(5L,
                        this.tick - (System.currentTimeMillis() - frameNow)));
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("ERRIR: ").append(exception).toString());
            }
        }
    }

    public void showNotify() {
        // Clearing on show drops any key whose release was not delivered while the canvas was
        // hidden.
        this.keyState = 0L;
    }

    public void onKeyStateChanged(
            long state) {
    }

    public long getKeyState() {
        return this.keyState;
    }

    /**
     * Digits, '#' and '*' set KEY_0 to KEY_POUND, and the configured soft key codes set SOFT_LEFT
     * and SOFT_RIGHT. Other keys go through getGameAction. With useGameActionKeys they set the
     * GAME_ bits, otherwise KEY_2, KEY_4, KEY_6, KEY_8 and KEY_5.
     */
    public void keyPressed(int logicalKey) {
        if (logicalKey == this.softKeyCodes[0]) {
            this.keyState |= SOFT_LEFT;
        } else if (logicalKey == this.softKeyCodes[1]) {
            this.keyState |= SOFT_RIGHT;
        } else if (logicalKey == KEY_NUM0) {
            this.keyState |= KEY_0;
        } else if (logicalKey == KEY_NUM1) {
            this.keyState |= KEY_1;
        } else if (logicalKey == KEY_NUM2) {
            this.keyState |= KEY_2;
        } else if (logicalKey == KEY_NUM3) {
            this.keyState |= KEY_3;
        } else if (logicalKey == KEY_NUM4) {
            this.keyState |= KEY_4;
        } else if (logicalKey == KEY_NUM5) {
            this.keyState |= KEY_5;
        } else if (logicalKey == KEY_NUM6) {
            this.keyState |= KEY_6;
        } else if (logicalKey == KEY_NUM7) {
            this.keyState |= KEY_7;
        } else if (logicalKey == KEY_NUM8) {
            this.keyState |= KEY_8;
        } else if (logicalKey == KEY_NUM9) {
            this.keyState |= KEY_9;
        } else if (logicalKey == Canvas.KEY_POUND) {
            this.keyState |= KEY_POUND;
        } else if (logicalKey == Canvas.KEY_STAR) {
            this.keyState |= KEY_STAR;
        } else {
            int action = 0;
            try {
                action = this.getGameAction(logicalKey);
            } catch (Exception exception) {
            }
            if (action == LEFT) {
                if (this.useGameActionKeys) {
                    this.keyState |= GAME_LEFT;
                } else {
                    this.keyState |= KEY_4;
                }
            } else if (action == RIGHT) {
                if (this.useGameActionKeys) {
                    this.keyState |= GAME_RIGHT;
                } else {
                    this.keyState |= KEY_6;
                }
            } else if (action == UP) {
                if (this.useGameActionKeys) {
                    this.keyState |= GAME_UP;
                } else {
                    this.keyState |= KEY_2;
                }
            } else if (action == DOWN) {
                if (this.useGameActionKeys) {
                    this.keyState |= GAME_DOWN;
                } else {
                    this.keyState |= KEY_8;
                }
            } else if (action == FIRE) {
                if (this.useGameActionKeys) {
                    this.keyState |= GAME_FIRE;
                } else {
                    this.keyState |= KEY_5;
                }
            }
        }
        // handleKeyState receives the whole accumulated bitmask, so a key still held stays set
        // alongside the new one.
        if (this.keyState != 0L) {
            this.handleKeyState(this.keyState);
        }
    }

    public final void keyReleased(int code) {
        // Zeroing first means every release leaves no key held; handleAction needs to see 0 before
        // it lets new presses queue again.
        this.keyState = 0L;
        int action = 0;
        try {
            action = this.getGameAction(code);
        } catch (Exception exception) {
        }
        if (action == LEFT) {
            if (this.useGameActionKeys) {
                this.keyState &= ~GAME_LEFT;
            } else {
                this.keyState &= ~KEY_4;
            }
        } else if (action == RIGHT) {
            if (this.useGameActionKeys) {
                this.keyState &= ~GAME_RIGHT;
            } else {
                this.keyState &= ~KEY_6;
            }
        } else if (action == UP) {
            if (this.useGameActionKeys) {
                this.keyState &= ~GAME_UP;
            } else {
                this.keyState &= ~KEY_2;
            }
        } else if (action == DOWN) {
            if (this.useGameActionKeys) {
                this.keyState &= ~GAME_DOWN;
            } else {
                this.keyState &= ~KEY_8;
            }
        } else if (action == FIRE) {
            if (this.useGameActionKeys) {
                this.keyState &= ~GAME_FIRE;
            } else {
                this.keyState &= ~KEY_5;
            }
        }
        if (code == KEY_NUM0) {
            this.keyState &= ~KEY_0;
        } else if (code == KEY_NUM1) {
            this.keyState &= ~KEY_1;
        } else if (code == KEY_NUM2) {
            this.keyState &= ~KEY_2;
        } else if (code == KEY_NUM3) {
            this.keyState &= ~KEY_3;
        } else if (code == KEY_NUM4) {
            this.keyState &= ~KEY_4;
        } else if (code == KEY_NUM5) {
            this.keyState &= ~KEY_5;
        } else if (code == KEY_NUM6) {
            this.keyState &= ~KEY_6;
        } else if (code == KEY_NUM7) {
            this.keyState &= ~KEY_7;
        } else if (code == KEY_NUM8) {
            this.keyState &= ~KEY_8;
        } else if (code == KEY_NUM9) {
            this.keyState &= ~KEY_9;
        } else if (code == Canvas.KEY_POUND) {
            this.keyState &= ~KEY_POUND;
        } else if (code == Canvas.KEY_STAR) {
            this.keyState &= ~KEY_STAR;
        } else if (code == this.softKeyCodes[0]) {
            this.keyState &= ~SOFT_LEFT;
        } else if (code == this.softKeyCodes[1]) {
            this.keyState &= ~SOFT_RIGHT;
        }
        this.onKeyStateChanged(this.keyState);
    }

    public void initGame(GameData game) {
        this.loadResources(game);
    }

    /**
     * On screen 7, or on the left soft key, switches to state 1 once loadProgress is 0.
     */
    public void processKeys(long state) {
        if (this.game.nextScreen == 7) {
            if (this.loadProgress == 0) {
                this.game.setState(1);
            }
            // The bitmask is passed as a key code; the effect relied on is that keyReleased zeroes
            // keyState.
            this.keyReleased((int) state);
        } else if ((state & SOFT_LEFT) > 0L) {
            if (this.loadProgress == 0) {
                this.game.setState(1);
            }
            this.keyReleased((int) state);
        }
    }

    /**
     * The first call starts the intro thread; each later call, such as from resume, starts a new
     * game thread, and an earlier game loop then exits on its next check.
     */
    public void startGameThread() {
        if (this.firstStart) {
            this.firstStart = false;
            this.introThread = new Thread(this);
            this.introThread.start();
        } else {
            this.introThread = null;
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    public void stopGameThread() {
        this.gameThread = null;
        this.introThread = null;
    }

    /**
     * One Runnable serves both threads: which method runs depends on which thread field the
     * running thread matches.
     */
    public void run() {
        Thread currentThread = Thread.currentThread();
        if (currentThread == this.introThread) {
            this.showIntro();
        } else if (currentThread == this.gameThread) {
            // The intro images are released before the loop begins so their memory can be
            // reclaimed.
            this.introImage = null;
            this.introBar = null;
            System.gc();
            this.gameLoop();
        }
    }

    /**
     * Image 0 is shown for 2 seconds only while introDone is false; the image 2 screen and the bar
     * strip are set up on every call, and buildScene runs only while game.introShown is false.
     */
    public void showIntro() {
        try {
            if (!this.introDone) {
                this.introImage = this.game.loadImage(0);
                if (this.introImage != null) {
                    this.repaint();
                    Thread.sleep(2000L);
                }
                this.introDone = true;
            }
        } catch (Exception exception) {
        }
        this.introImage = this.game.loadImage(2);
        this.introBar = Image.createImage(this.getWidth(), 4);
        // Drawing image 2 shifted up by the canvas height minus 4 copies its bottom 4 rows of a
        // screen-high layout into introBar, which paintLoading lays over the progress bar at 100.
        this.introBar.getGraphics().drawImage(this.introImage, 0, -this.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
        this.repaint();
        if (!this.game.introShown) {
            this.buildScene();
            this.game.introShown = true;
        }
        System.out.println("intro komplett");
    }

    /**
     * The 10 ms sleep gives the paint thread time to show the new value while buildScene keeps the
     * intro thread busy.
     */
    public void setProgress(int n) {
        this.loadProgress = n;
        this.repaint();
        try {
            Thread.sleep(10L);
        } catch (Exception exception) {
        }
    }

    public void paintLoading(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if (this.game.screen == 7) {
            if (this.introImage != null) {
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.drawImage(this.introImage, (this.getWidth() - this.introImage.getWidth()) / 2, (this.getHeight() - this.introImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                // introImage is cleared after it is drawn, so it is painted only once.
                this.introImage = null;
            }
            if (this.loadProgress > 0) {
                g.setColor(0);
                // The bar grows with loadProgress: at 51 on a 240-pixel-wide canvas it is 50 * 240
                // / 100 = 120 pixels.
                g.fillRect(0, this.getHeight() - 4, (this.loadProgress - 1) * this.getWidth() / 100, 4);
            }
            if (this.loadProgress == 100 && this.introBar != null) {
                g.drawImage(this.introBar, 0, this.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void playSoundIfEnabled(int soundCode) {
        if (this.game.soundEnabled) {
            this.playSound(soundCode);
        }
    }

    public MinesweeperCanvas(GameData game) {
        this.initGame(game);
        gameData = game;
    }

    public void buildScene() {
        // Config must be read first, because the back buffer size, the preload choice and
        // loadLevel's layout all depend on it.
        this.loadConfig();
        this.backBuffer = Image.createImage(this.bufferWidth == 0 ? this.getWidth() : this.bufferWidth, this.bufferHeight == 0 ? this.getHeight() : this.bufferHeight);
        this.backGraphics = this.backBuffer.getGraphics();
        this.setProgress(10);
        Image arrowImg = this.gameData.loadImage(17);
        this.arrowSprite = new Sprite(arrowImg, arrowImg.getWidth() / 2, arrowImg.getHeight() / 2);
        this.setProgress(20);
        Image digitsImg = this.gameData.loadImage(19);
        this.digitSprite = new Sprite(digitsImg, digitsImg.getWidth() / 13, digitsImg.getHeight());
        this.setProgress(35);
        this.backgroundImage = this.gameData.loadImage(20);
        this.setProgress(50);
        this.tileSheet = this.gameData.loadImage(16);
        this.highlightSprite = new Sprite(this.tileSheet, this.tileSheet.getHeight() / 2, this.tileSheet.getHeight() / 2);
        this.setProgress(75);
        this.loadTileImage(0);
        if (this.preloadEnabled != 0) {
            for (int level = 1; level <= LAST_LEVEL; ++level) {
                // Progress rises from 12 to 90 over the 29 preload steps: level 1 gives 80 * 1 /
                // 29 + 10 = 12 and level 29 gives 90.
                this.setProgress(80 * level / LAST_LEVEL + 10);
                // level % 9 cycles through slots 0 to 8, and the null check loads each slot only
                // once.
                if (this.tileImages[level % 9] == null) {
                    this.loadTileImage(level % 9);
                }
            }
        }
        this.setFrameRate(10);
        this.loadLevel(0);
        this.setProgress(100);
        // Ending at 0 marks loading finished, which processKeys waits for.
        this.setProgress(0);
    }

    public void restartLevel() {
        this.keysBlocked = true;
        this.hintShown = false;
        this.blinkPeriod = 500;
        this.pendingKeys = 0L;
        // Level 0 resets the score; later levels lose a twentieth, so a score of 2000 drops to
        // 1900 before the level reloads.
        if (this.levelIndex == 0) {
            this.score = 0;
        } else {
            this.score -= this.score / 20;
        }
        this.loadLevel(this.levelIndex);
    }

    public void resume() {
        this.startGameThread();
        // The background is drawn again on the next paint, since the screen may have been covered
        // while paused.
        this.backgroundDrawn = false;
        // Music restarts only if it had already begun for this level; otherwise paintGame starts
        // it on its first redraw.
        if (this.musicStarted) {
            this.startSound(161, true);
            this.redrawBoard();
            this.repaint();
            this.serviceRepaints();
        }
    }

    public void pause() {
        // Nulling the thread fields makes the running gameLoop exit on its next check.
        this.stopGameThread();
    }

    public void updateGame(long time) {
        // Off the game screen no time passes and presses are not queued.
        if (this.game.screen != 2) {
            this.keysBlocked = true;
            return;
        }
        if (!this.minesPlaced) {
            System.out.println("GameState: Feld noch nicht aufgebaut");
        }
        if (!this.levelWon && this.minesPlaced) {
            this.elapsedMillis += time;
            // Capped at 5999 seconds, which drawNumber shows as 99:59.
            if (this.elapsedMillis > 5999000L) {
                this.elapsedMillis = 5999000L;
            }
            // Comparing whole seconds redraws the clock once per second, not on every frame.
            if (this.elapsedMillis / 1000L != this.lastSecond / 1000L) {
                this.lastSecond = this.elapsedMillis;
                this.redrawNeeded = true;
            }
        }
        this.blinkTimer = (int) (this.blinkTimer + time);
        // Toggles once the timer reaches the period and keeps the remainder: at 500 ms, a timer at
        // 480 plus a 100 ms frame toggles and leaves 80.
        if (this.blinkTimer / this.blinkPeriod > 0) {
            this.blinkOn = !this.blinkOn;
            this.blinkTimer %= this.blinkPeriod;
            this.redrawBoard();
        }
        this.handleAction(this.getKeyState());
    }

    public synchronized void paintGame(Graphics g) {
        if (this.game.screen != 2) {
            this.paintLoading(g);
            // While another screen shows, the back buffer is cleared to black so an old board does
            // not appear when play resumes.
            if (this.backGraphics != null) {
                this.backGraphics.setColor(0);
                this.backGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            }
            return;
        }
        if (this.backGraphics == null) {
            return;
        }
        // loadLevel clears musicStarted, so the looping track 161 restarts on the first
        // game-screen paint of each level.
        if (!this.musicStarted) {
            this.startSound(161, true);
            this.musicStarted = true;
        }
        // The banner is drawn straight to the screen: a dark copy of the text, then a yellow copy
        // 1 pixel up and left, giving a shadow.
        if (this.loadingVisible) {
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            int n2 = f.getHeight() + 7;
            g.setColor(0, 0, 255);
            g.fillRect(0, (this.getHeight() - n2) / 2, this.getWidth(), n2);
            g.setFont(f);
            g.setColor(128, 96, 32);
            g.drawString("...loading...", this.getWidth() / 2, this.getHeight() / 2 + 4, Graphics.BASELINE | Graphics.HCENTER);
            g.setColor(255, 255, 0);
            g.drawString("...loading...", this.getWidth() / 2 - 1, this.getHeight() / 2 - 1 + 4, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        if (!this.musicStarted) {
            return;
        }
        if (!this.redrawNeeded) {
            return;
        }
        boolean exposedMine = this.hasExposedMine();
        // The background and level number are drawn once per level or resume, since the back
        // buffer is later blitted at 0,0 over part of the screen.
        if (!this.backgroundDrawn) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.drawImage(this.backgroundImage, this.bufferWidth, this.bufferHeight, 0);
            this.drawNumber(g, this.levelLabelX, this.levelLabelY, this.levelIndex + 1, false, 2);
            this.backgroundDrawn = true;
        }
        // A red fill marks a lost game; the same colour also clears the arrow boxes.
        if (exposedMine) {
            this.backGraphics.setColor(255, 32, 32);
        } else {
            this.backGraphics.setColor(0, 0, 0);
        }
        this.backGraphics.fillRect(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
        if (!this.levelWon) {
            this.backGraphics.fillRect(this.arrowCentreX, this.boardTop - this.arrowSize, this.arrowSize, this.arrowSize);
            this.backGraphics.fillRect(this.arrowRightX, this.arrowCentreY, this.arrowSize, this.arrowSize);
            this.backGraphics.fillRect(this.arrowCentreX, this.arrowDownY, this.arrowSize, this.arrowSize);
            this.backGraphics.fillRect(this.boardLeft - this.arrowSize, this.arrowCentreY, this.arrowSize, this.arrowSize);
        }
        if (exposedMine) {
            this.backGraphics.setColor(255, 255, 192);
            this.backGraphics.fillRect(this.pictureLeft, this.pictureTop, this.tileImages[this.levelIndex % 9].getWidth(), this.tileImages[this.levelIndex % 9].getHeight());
        } else {
            this.pictureView.draw(this.backGraphics, this.pictureLeft, this.pictureTop);
        }
        if (!this.levelWon) {
            this.boardView.draw(this.backGraphics, this.boardLeft, this.boardTop);
            // Arrows show only toward directions the window can still scroll: with 10 columns, 8
            // visible and scrollCol 2, the right arrow is hidden and the left one shown.
            if (this.scrollRow > 0) {
                this.arrowSprite.setFrame(0);
                this.arrowSprite.draw(this.backGraphics, this.arrowCentreX, this.boardTop - this.arrowSize);
            }
            if (this.scrollCol < this.boardCols - this.visibleCols) {
                this.arrowSprite.setFrame(1);
                this.arrowSprite.draw(this.backGraphics, this.arrowRightX, this.arrowCentreY);
            }
            if (this.scrollRow < this.boardRows - this.visibleRows) {
                this.arrowSprite.setFrame(2);
                this.arrowSprite.draw(this.backGraphics, this.arrowCentreX, this.arrowDownY);
            }
            if (this.scrollCol > 0) {
                this.arrowSprite.setFrame(3);
                this.arrowSprite.draw(this.backGraphics, this.boardLeft - this.arrowSize, this.arrowCentreY);
            }
        }
        if (this.game.screen == 2) {
            g.drawImage(this.backBuffer, 0, 0, 0);
        }
        // The counters are drawn after the back buffer so they appear on top of it.
        this.drawNumber(g, this.mineCounterX, this.mineCounterY, this.remainingMines(), false, 3);
        this.drawNumber(g, this.clockX, this.clockY, this.elapsedMillis / 1000L, true, 5);
        this.redrawNeeded = false;
    }

    /**
     * A press reaches handleAction only through pendingKeys, and only while keysBlocked is false.
     * Otherwise only processKeys sees it.
     */
    public void handleKeyState(
            long state) {
        this.processKeys(state);
        if (!this.keysBlocked) {
            this.pendingKeys = state;
        }
    }

    /**
     * Reveals a hidden, unflagged cell and stores its picture tile in pictureTiles as index plus 1.
     * For example, col 2, row 1 on a 5-wide board gives 8. Cells with no adjacent mines flood
     * outward recursively. Cells off the board, already revealed or flagged stop the flood.
     */
    private void revealCell(
            int col,
            int row) {
        if (col < 0 || col >= this.boardCols || row < 0 || row >= this.boardRows) {
            return;
        }
        // Only hidden, unflagged (odd) states go on; revealed 0 and flagged even values stop here,
        // which also ends the recursion at cells already revealed.
        if (this.cellStates[col][row] % 2 != 1) {
            return;
        }
        this.cellStates[col][row] = 0;
        this.pictureTiles[col + row * this.boardCols] = (byte) (col + row * this.boardCols + 1);
        if (this.cellValues[col][row] != 0) {
            return;
        }
        for (int dc = -1; dc <= 1; ++dc) {
            for (int dr = -1; dr <= 1; ++dr) {
                if (dc == 0 && dr == 0) continue;
                this.revealCell(col + dc, row + dr);
            }
        }
    }

    /**
     * Mines on the board minus flags placed, so 10 mines with 3 flags gives 7. Before placeMines
     * every value is 0, so mineCount is used as the starting count instead; too many flags can
     * make the result negative.
     */
    private int remainingMines() {
        int count = 0;
        if (!this.minesPlaced) {
            count = this.mineCount;
        }
        for (int col = 0; col < this.boardCols; ++col) {
            for (int row = 0; row < this.boardRows; ++row) {
                if (this.cellValues[col][row] == 9) {
                    ++count;
                }
                if (this.cellStates[col][row] == 0 || this.cellStates[col][row] % 2 != 0) continue;
                --count;
            }
        }
        return count;
    }

    /**
     * Builds board size, picture, view layout and fresh hidden cells for levelIndex, but places no
     * mines; placeMines does that on the first reveal.
     */
    private void loadLevel(int levelIndex) {
        this.markMode = false;
        this.levelStarted = false;
        this.levelReady = false;
        if (levelIndex > LAST_LEVEL) {
            this.playSoundIfEnabled(163);
            this.gameData.playEndSequence();
            return;
        }
        // Mines grow by 3 percent per level: level 0 has 8 percent, level 29 has 95 percent.
        int minePercent = 8 + levelIndex * 3;
        int imageIndex = levelIndex % 9;
        // Two levels share a size, cycling through the six rows, and levels 10, 11, 21, 22 and 23
        // use fixed rows instead.
        int sizeIndex = levelIndex / 2 % 6;
        switch (levelIndex) {
            case 10:
            case 11:
            case 22: {
                sizeIndex = 4;
                break;
            }
            case 21:
            case 23: {
                sizeIndex = 3;
            }
        }
        if (this.tileImages[imageIndex] == null) {
            this.loadTileImage(imageIndex);
        }
        if (this.preloadEnabled == 0) {
            // Without preloading only the current picture is kept; the slot of the level before is
            // released.
            this.tileImages[(imageIndex + 9 - 1) % 9] = null;
        }
        int cols = this.levelDimensions[sizeIndex][0];
        int rows = this.levelDimensions[sizeIndex][1];
        this.pictureTiles = new byte[cols * rows];
        for (int i = 0; i < this.pictureTiles.length; ++i) {
            this.pictureTiles[i] = 0;
        }
        // The level picture is cut into one tile per board cell; pictureTiles selects which tiles
        // show.
        this.pictureView = new TileGrid(cols, rows, this.tileImages[imageIndex], this.tileImages[imageIndex].getWidth() / cols, this.tileImages[imageIndex].getHeight() / rows, this.pictureTiles, this.getWidth(), this.getHeight());
        // The picture is centred in the back buffer, or in the canvas when no buffer size is
        // configured.
        this.pictureLeft = ((this.bufferWidth == 0 ? this.getWidth() : this.bufferWidth) - this.tileImages[imageIndex].getWidth()) / 2;
        this.pictureTop = ((this.bufferHeight == 0 ? this.getHeight() : this.bufferHeight) - this.tileImages[imageIndex].getHeight()) / 2;
        this.boardCols = cols;
        this.boardRows = rows;
        this.scrollCol = 0;
        this.cursorCol = 0;
        this.scrollRow = 0;
        this.cursorRow = 0;
        // Level 0 on a 5 by 8 board: 40 * 8 / 100 = 3 mines; level 10 on 10 by 14: 140 * 38 / 100
        // = 53.
        this.mineCount = this.boardCols * this.boardRows * minePercent / 100;
        if (this.mineCount < 1) {
            this.mineCount = 1;
        }
        if (this.mineCount > this.boardCols * this.boardRows) {
            this.mineCount = this.boardCols * this.boardRows - 2;
        }
        // The window never shows more cells than the board has, so a 5-column board with a
        // 10-column limit shows 5.
        if (this.maxVisibleCols > this.boardCols) {
            this.visibleCols = this.boardCols;
        } else {
            this.visibleCols = this.maxVisibleCols;
        }
        if (this.maxVisibleRows > this.boardRows) {
            this.visibleRows = this.boardRows;
        } else {
            this.visibleRows = this.maxVisibleRows;
        }
        this.renderBuffer = new byte[this.visibleCols * this.visibleRows];
        this.boardView = new TileGrid(this.visibleCols, this.visibleRows, this.tileSheet, this.cellSize, this.cellSize, this.renderBuffer, this.getWidth(), this.getHeight());
        // With a configured buffer width the board is centred across that width but against the
        // canvas height.
        if (this.bufferWidth != 0) {
            this.boardLeft = (this.bufferWidth - this.visibleCols * this.cellSize) / 2;
            this.boardTop = (this.getHeight() - this.visibleRows * this.cellSize) / 2;
        } else {
            this.boardLeft = (this.getWidth() - this.visibleCols * this.cellSize) / 2;
            this.boardTop = ((this.bufferHeight == 0 ? this.getHeight() : this.bufferHeight) - this.visibleRows * this.cellSize) / 2;
        }
        // arrowCentreX centres the up and down arrows horizontally, and arrowCentreY centres the left
        // and right arrows vertically. arrowRightX and arrowDownY sit just past the view's right
        // and bottom edges.
        this.arrowCentreX = this.boardLeft + (this.visibleCols * this.cellSize - this.arrowSprite.getWidth()) / 2;
        this.arrowRightX = this.boardLeft + this.visibleCols * this.cellSize;
        this.arrowCentreY = this.boardTop + (this.visibleRows * this.cellSize - this.arrowSprite.getHeight()) / 2;
        this.arrowDownY = this.boardTop + this.visibleRows * this.cellSize;
        this.cellValues = new byte[this.boardCols][this.boardRows];
        this.cellStates = new byte[this.boardCols][this.boardRows];
        for (int col = 0; col < this.boardCols; ++col) {
            for (int row = 0; row < this.boardRows; ++row) {
                this.cellValues[col][row] = 0;
                // Each cell starts hidden with an odd state, which revealCell and the flag toggle
                // rely on.
                this.cellStates[col][row] = (byte) (1 + GameData.randomInt(1) * 2);
            }
        }
        this.minesPlaced = false;
        this.cursorFree = true;
        this.levelReady = true;
        this.levelStarted = true;
        this.levelWon = false;
        this.backgroundDrawn = false;
        // Cleared so paintGame restarts the music and draws the new level on its next pass.
        this.musicStarted = false;
        this.redrawBoard();
        this.elapsedMillis = 0L;
    }

    /**
     * Mines are placed on the first reveal of the level at (col, row), so that cell never holds a
     * mine.
     */
    private void placeMines(
            int col,
            int row) {
        this.cellValues = new byte[this.boardCols][this.boardRows];
        for (int dc = 0; dc < this.boardCols; ++dc) {
            for (int dr = 0; dr < this.boardRows; ++dr) {
                this.cellValues[dc][dr] = 0;
            }
        }
        // temporarily block the first revealed cell so no mine lands on it
        this.cellValues[col][row] = 10;
        for (int i = 0; i < this.mineCount; ++i) {
            this.placeMine(GameData.randomInt(this.boardCols), GameData.randomInt(this.boardRows));
        }
        // The blocked cell was raised by one for each neighbouring mine, so removing the 10 leaves
        // its count: 12 becomes 2.
        this.cellValues[col][row] = (byte) (this.cellValues[col][row] - 10);
        this.minesPlaced = true;
    }

    private void placeMine(
            int col,
            int row) {
        // If the random cell is a mine or the blocked first cell, a wrapped scan over column and
        // row offsets moves to a cell below 9; if none is found, no mine is added.
        if (this.cellValues[col][row] >= 9) {
            for (int dc = 0; dc < this.boardCols; ++dc) {
                for (int dr = 0; dr < this.boardRows; ++dr) {
                    int cc = (col + dc) % this.boardCols;
                    int cr = (row + dr) % this.boardRows;
                    if (this.cellValues[cc][cr] >= 9) {
                        continue;
                    }
                    col = cc;
                    row = cr;
                    break;
                }
            }
            if (this.cellValues[col][row] >= 9) {
                return;
            }
        }
        this.cellValues[col][row] = 9;
        // The 3 by 3 loop includes the mine itself, which incrementNeighbor leaves alone because
        // it is 9.
        for (int dc = -1; dc <= 1; ++dc) {
            for (int dr = -1; dr <= 1; ++dr) {
                this.incrementNeighbor(col + dc, row + dr);
            }
        }
    }

    private void incrementNeighbor(
            int col,
            int row) {
        // Off-board cells and mines are skipped; the blocked first cell, at 10 or more, is still
        // raised so placeMines can recover its count.
        if (col < 0 || row < 0 || col >= this.boardCols || row >= this.boardRows || this.cellValues[col][row] == 9) {
            return;
        }
        this.cellValues[col][row] = (byte) (this.cellValues[col][row] + 1);
    }

    /**
     * Fails as soon as a mine is revealed; otherwise solved when unrevealed cells equal mines. A
     * 40-cell board with 3 mines is solved once 37 cells are revealed, flagged or not.
     */
    private boolean isLevelSolved() {
        int marked = 0;
        int mines = 0;
        for (int col = 0; col < this.boardCols; ++col) {
            for (int row = 0; row < this.boardRows; ++row) {
                if (this.cellStates[col][row] != 0) {
                    ++marked;
                }
                if (this.cellValues[col][row] == 9) {
                    ++mines;
                }
                if (this.cellStates[col][row] != 0 || this.cellValues[col][row] != 9) continue;
                return false;
            }
        }
        if (mines == marked) {
            return true;
        }
        return false;
    }

    /**
     * Used after a win: mines become flagged (2) and every other cell revealed.
     */
    private void flagAllMines() {
        for (int col = 0; col < this.boardCols; ++col) {
            for (int row = 0; row < this.boardRows; ++row) {
                if (this.cellValues[col][row] == 9) {
                    this.cellStates[col][row] = 2;
                    continue;
                }
                this.cellStates[col][row] = 0;
            }
        }
    }

    private boolean hasExposedMine() {
        for (int col = 0; col < this.boardCols; ++col) {
            for (int row = 0; row < this.boardRows; ++row) {
                if (this.cellValues[col][row] != 9 || this.cellStates[col][row] != 0) continue;
                // As a side effect hintShown stays true for the rest of the level, changing how
                // redrawBoard draws revealed empty cells.
                this.hintShown = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Takes view-relative coordinates, like the cursor, and is true for the 8 cells around the
     * cursor but not the cursor cell.
     */
    private boolean isAdjacentToCursor(
            int col,
            int row) {
        int dx = Math.abs(col - this.cursorCol);
        int dy = Math.abs(row - this.cursorRow);
        if (dx <= 1 && dy <= 1 && (dx != 0 || dy != 0)) {
            return true;
        }
        return false;
    }

    private synchronized void redrawBoard() {
        // Before the first level the buffer has its initial length 1, and nothing is drawn.
        if (this.renderBuffer.length != this.visibleCols * this.visibleRows) {
            return;
        }
        byte idx = 0;
        for (int dy = 0; dy < this.visibleRows; ++dy) {
            for (int dx = 0; dx < this.visibleCols; ++dx) {
                byte highlight = 0;
                // Adding 13 selects the highlighted variant of a tile while the cursor blinks on.
                if (dx == this.cursorCol && dy == this.cursorRow && this.cursorFree && this.blinkOn) {
                    highlight = 13;
                }
                int col = dx + this.scrollCol;
                int row = dy + this.scrollRow;
                // In mark mode, revealed numbers use value + 14, so a 3 gives 17, and hidden or
                // flagged neighbours use state + 24, without the cursor highlight.
                if (this.markMode && this.isAdjacentToCursor(dx, dy)) {
                    if (this.cellStates[col][row] == 0) {
                        if (this.cellValues[col][row] != 0) {
                            this.renderBuffer[idx] = (byte) (this.cellValues[col][row] + 14);
                        } else if (this.hintShown) {
                            this.renderBuffer[idx] = 14;
                        } else {
                            this.renderBuffer[idx] = 1;
                        }
                    } else {
                        this.renderBuffer[idx] = (byte) (this.cellStates[col][row] + 24);
                    }
                } else if (this.cellStates[col][row] != 0) {
                    // Hidden and flagged cells use state + 11: a hidden state 1 gives 12, or 25
                    // under the blinking cursor.
                    this.renderBuffer[idx] = (byte) (this.cellStates[col][row] + highlight + 11);
                } else {
                    // Revealed cells use value + 1: an empty cell gives 1, a 3 gives 4 and a mine
                    // gives 10.
                    this.renderBuffer[idx] = (byte) (this.cellValues[col][row] + highlight + 1);
                }
                ++idx;
            }
        }
        this.copyToBoard(this.boardView, this.renderBuffer);
        this.redrawNeeded = true;
    }

    /**
     * Runs once per frame. Only the key stored in pendingKeys acts; state is used only to decide
     * when presses may be queued again. Mark and fire set keysBlocked to true, so no further press
     * is queued until a frame sees keyState at 0 and sets it back to false. Moves leave it false.
     */
    private void handleAction(
            long state) {
        System.out.println(new StringBuffer().append("blockkeys:").append(this.keysBlocked).append(" (").append(state).append(")").toString());
        if (!this.keysBlocked && this.pendingKeys > 0L) {
            // diagonal keys are turned into the two matching direction keys
            if ((this.pendingKeys & KEY_1) != 0L) {
                if (this.cursorCol + this.scrollCol == 0 || this.cursorRow + this.scrollRow == 0) {
                    return;
                }
                // KEY_1 becomes KEY_4 plus KEY_2, meaning left and up. Returning leaves it
                // queued, so the pair is applied on the next frame. At an edge the diagonal bit
                // stays queued and does nothing until another press replaces pendingKeys.
                this.pendingKeys = KEY_4 | KEY_2;
                return;
            }
            if ((this.pendingKeys & KEY_3) != 0L) {
                if (this.cursorCol + this.scrollCol == this.boardCols - 1 || this.cursorRow + this.scrollRow == 0) {
                    return;
                }
                // KEY_3 becomes KEY_6 plus KEY_2, meaning right and up.
                this.pendingKeys = KEY_6 | KEY_2;
                return;
            }
            if ((this.pendingKeys & KEY_7) != 0L) {
                if (this.cursorCol + this.scrollCol == 0 || this.cursorRow + this.scrollRow == this.boardRows - 1) {
                    return;
                }
                // KEY_7 becomes KEY_8 plus KEY_4, meaning down and left.
                this.pendingKeys = KEY_8 | KEY_4;
                return;
            }
            if ((this.pendingKeys & KEY_9) != 0L) {
                if (this.cursorCol + this.scrollCol == this.boardCols - 1 || this.cursorRow + this.scrollRow == this.boardRows - 1) {
                    return;
                }
                // KEY_9 becomes KEY_8 plus KEY_6, meaning down and right.
                this.pendingKeys = KEY_8 | KEY_6;
                return;
            }
            // Each direction first moves the cursor inside the window and scrolls only at its
            // edge: with 8 visible of 10 columns, right at cursorCol 7 raises scrollCol from 0 to
            // 1, and stops at 2.
            if ((this.pendingKeys & KEY_6) != 0L) {
                this.moved = true;
                if (this.cursorCol < this.visibleCols - 1 && this.cursorFree) {
                    ++this.cursorCol;
                } else if (this.scrollCol < this.boardCols - this.visibleCols) {
                    ++this.scrollCol;
                }
                // Restarting the blink on each move keeps the cursor visible right after it moves.
                this.blinkOn = true;
                this.blinkTimer = 0;
                this.redrawBoard();
            }
            if ((this.pendingKeys & KEY_4) != 0L) {
                this.moved = true;
                if (this.cursorCol > 0 && this.cursorFree) {
                    --this.cursorCol;
                } else if (this.scrollCol > 0) {
                    --this.scrollCol;
                }
                this.blinkOn = true;
                this.blinkTimer = 0;
                this.redrawBoard();
            }
            if ((this.pendingKeys & KEY_8) != 0L) {
                this.moved = true;
                if (this.cursorRow < this.visibleRows - 1 && this.cursorFree) {
                    ++this.cursorRow;
                } else if (this.scrollRow < this.boardRows - this.visibleRows) {
                    ++this.scrollRow;
                }
                this.blinkOn = true;
                this.blinkTimer = 0;
                this.redrawBoard();
            }
            if ((this.pendingKeys & KEY_2) != 0L) {
                this.moved = true;
                if (this.cursorRow > 0 && this.cursorFree) {
                    --this.cursorRow;
                } else if (this.scrollRow > 0) {
                    --this.scrollRow;
                }
                this.blinkOn = true;
                this.blinkTimer = 0;
                this.redrawBoard();
            }
            if ((this.pendingKeys & KEY_0) != 0L) {
                // Mark mode also blinks twice as fast, at 250 ms against 500.
                if (!this.markMode) {
                    this.markMode = true;
                    this.blinkPeriod = 250;
                    this.blinkOn = true;
                    this.blinkTimer = 0;
                    this.redrawBoard();
                } else {
                    this.markMode = false;
                    this.blinkPeriod = 500;
                    this.blinkOn = true;
                    this.blinkTimer = 0;
                    this.redrawBoard();
                }
            }
            // Only unrevealed cells can be flagged; odd states go up by one to flagged and even
            // states go down by one to hidden.
            if ((this.pendingKeys & this.markKeyMask) != 0L && this.cellStates[this.cursorCol + this.scrollCol][this.cursorRow + this.scrollRow] != 0) {
                if (this.cellStates[this.cursorCol + this.scrollCol][this.cursorRow + this.scrollRow] % 2 == 1) {
                    int flagCol = this.cursorCol + this.scrollCol;
                    int flagRow = this.cursorRow + this.scrollRow;
                    this.cellStates[flagCol][flagRow] = (byte) (this.cellStates[flagCol][flagRow] + 1);
                } else {
                    int flagCol = this.cursorCol + this.scrollCol;
                    int flagRow = this.cursorRow + this.scrollRow;
                    this.cellStates[flagCol][flagRow] = (byte) (this.cellStates[flagCol][flagRow] - 1);
                }
                this.keysBlocked = true;
                this.redrawBoard();
            }
            if ((this.pendingKeys & KEY_5) != 0L) {
                int col = this.cursorCol + this.scrollCol;
                int row = this.cursorRow + this.scrollRow;
                // Fire on a revealed cell in mark mode reveals its 3 by 3 block when the flags
                // around match its number, so a 2 with two flagged neighbours opens the rest.
                if (this.markMode && this.cellStates[col][row] == 0) {
                    if (this.cellValues[col][row] == this.countFlagsAround(col, row)) {
                        for (int dc = -1; dc <= 1; ++dc) {
                            for (int dr = -1; dr <= 1; ++dr) {
                                this.revealCell(col + dc, row + dr);
                            }
                        }
                        this.copyToBoard(this.pictureView, this.pictureTiles);
                    }
                } else {
                    // After a win the next fire starts the next level instead of revealing.
                    if (this.levelWon) {
                        ++this.levelIndex;
                        this.loadLevel(this.levelIndex);
                        this.pendingKeys = 0L;
                        this.keysBlocked = true;
                        return;
                    }
                    if (!this.minesPlaced) {
                        this.placeMines(this.cursorCol + this.scrollCol, this.cursorRow + this.scrollRow);
                    }
                    // Only a hidden, unflagged cell is revealed; fire on a flag does nothing here.
                    if (this.cellStates[this.cursorCol + this.scrollCol][this.cursorRow + this.scrollRow] % 2 == 1) {
                        this.levelStarted = true;
                        this.revealCell(this.cursorCol + this.scrollCol, this.cursorRow + this.scrollRow);
                        // revealCell writes pictureTiles; copying it shows the picture tile under
                        // each revealed cell.
                        this.copyToBoard(this.pictureView, this.pictureTiles);
                        this.keysBlocked = true;
                        this.blinkOn = true;
                        this.blinkTimer = 0;
                        this.redrawBoard();
                    }
                }
                // On a win the bonus is added, mines are flagged, the game thread pauses 1 second,
                // then the whole picture is shown and levelWon set.
                if (this.isLevelSolved()) {
                    this.score = (int) (this.score + this.computeBonus(this.elapsedMillis / 1000L));
                    this.markMode = false;
                    this.blinkPeriod = 500;
                    this.cursorFree = false;
                    this.playSoundIfEnabled(162);
                    this.flagAllMines();
                    this.sleepAndRedraw(1000);
                    this.levelReady = false;
                    for (int j = 0; j < this.pictureTiles.length; ++j) {
                        this.pictureTiles[j] = (byte) (j + 1);
                    }
                    this.copyToBoard(this.pictureView, this.pictureTiles);
                    this.levelWon = true;
                    this.redrawBoard();
                }
                // On a loss the picture is cleared, cells other than flagged mines are revealed,
                // and after the sound the game thread waits 3.5 seconds before the end sequence.
                if (this.hasExposedMine()) {
                    for (int k = 0; k < this.pictureTiles.length; ++k) {
                        this.pictureTiles[k] = 0;
                    }
                    this.copyToBoard(this.pictureView, this.pictureTiles);
                    if (this.cellValues[col][row] == 9) {
                        this.markMode = false;
                    }
                    this.clearNonMineStates();
                    this.blinkOn = true;
                    this.redrawBoard();
                    this.playSoundIfEnabled(163);
                    this.sleepAndRedraw(3500);
                    this.cursorFree = false;
                    this.gameData.playEndSequence();
                    return;
                }
                this.redrawBoard();
                this.keysBlocked = true;
            }
            this.pendingKeys = 0L;
        }
        // With no key held on the game screen, queuing is re-armed. Outside screen 2, updateGame
        // keeps keysBlocked true instead.
        if (this.game.screen == 2 && state == 0L) {
            this.keysBlocked = false;
        }
    }

    /**
     * Reads layout and options from config ids 5010 to 5113 of GameData, replacing the field
     * defaults.
     */
    private void loadConfig() {
        this.maxVisibleCols = this.gameData.getConfig(5010);
        this.maxVisibleRows = this.gameData.getConfig(5011);
        this.boardLeft = this.gameData.getConfig(5012);
        this.boardTop = this.gameData.getConfig(5013);
        this.cellSize = this.gameData.getConfig(5100);
        this.arrowSize = this.gameData.getConfig(5101);
        this.digitGap = this.gameData.getConfig(5102);
        this.timerDigits = this.gameData.getConfig(5103);
        this.bufferWidth = this.gameData.getConfig(5104);
        this.bufferHeight = this.gameData.getConfig(5105);
        this.levelLabelX = this.gameData.getConfig(5106);
        this.levelLabelY = this.gameData.getConfig(5107);
        this.mineCounterX = this.gameData.getConfig(5108);
        this.mineCounterY = this.gameData.getConfig(5109);
        this.clockX = this.gameData.getConfig(5110);
        this.clockY = this.gameData.getConfig(5111);
        this.preloadEnabled = this.gameData.getConfig(5112);
        this.markKeyMask = this.gameData.getConfig(5113);
    }

    /**
     * Redraws and asks for a repaint, then blocks the calling thread; returns true only if the
     * sleep was interrupted.
     */
    private boolean sleepAndRedraw(
            int ms) {
        this.redrawBoard();
        this.repaint();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException exception) {
            return true;
        }
        return false;
    }

    /**
     * Draws value with the digit sprite, right-aligned in width places by padding with spaces.
     * With minutes set it shows as m:ss, so 125 gives 2:05, and values below -99 show as ---. Frames 0
     * to 9 are digits, 10 is '-', 11 is ':' and 12 is blank, matching the 13 frames cut from image
     * 19.
     */
    private synchronized void drawNumber(Graphics g, int x, int y, long value, boolean minutes, int width) {
        // Characters are placed digitGap + 1 pixels apart.
        int step = this.digitGap + 1;
        String num = "";
        if (minutes) {
            num = new StringBuffer().append(Long.toString(value / 60L)).append(":").toString();
            if (value % 60L < 10L) {
                num = new StringBuffer().append(num).append("0").toString();
            }
            num = new StringBuffer().append(num).append(Long.toString(value % 60L)).toString();
        } else {
            num = Long.toString(value);
        }
        // Past -99 the text becomes --- and is then padded like any other value.
        if (value < -99L) {
            num = "---";
        }
        int len;
        // Spaces pad on the left: the mine counter at width 3 shows 7 as two blanks and a 7, and
        // -5 as a blank, '-' and 5.
        for (len = num.length(); len < width; ++len) {
            num = new StringBuffer().append(" ").append(num).toString();
        }
        // Only the first width characters are drawn, so longer text is cut off on the right.
        for (len = 0; len < width; ++len) {
            switch (num.charAt(len)) {
                case '0': 
                case '1': 
                case '2': 
                case '3': 
                case '4': 
                case '5': 
                case '6': 
                case '7': 
                case '8': 
                case '9': {
                    this.digitSprite.setFrame(num.charAt(len) - 48);
                    break;
                }
                case ' ': {
                    this.digitSprite.setFrame(12);
                    break;
                }
                case '-': {
                    this.digitSprite.setFrame(10);
                    break;
                }
                case ':': {
                    this.digitSprite.setFrame(11);
                }
            }
            this.digitSprite.draw(g, x + len * step, y);
        }
    }

    public int getScore() {
        // Past the last level the index is reset to 0 as a side effect, so later play starts from
        // level 0.
        if (this.levelIndex > LAST_LEVEL) {
            this.levelIndex = 0;
        }
        return this.score / 100;
    }

    /**
     * Fills the grid from its last cell backwards, so value i goes to column i % cols and row i /
     * cols when values has cols * rows entries.
     */
    private synchronized void copyToBoard(TileGrid grid, byte[] values) {
        int cols = grid.getCols();
        int rows = grid.getRows();
        int i = values.length - 1;
        for (int dy = rows - 1; dy >= 0; --dy) {
            for (int dx = cols - 1; dx >= 0; --dx) {
                grid.setCell(dx, dy, values[i--]);
            }
        }
    }

    private void loadTileImage(int idx) {
        // reuse an already loaded image with the same id
        for (int previous = idx - 1; previous >= 0; --previous) {
            if (this.tileImageIds[idx][0] != this.tileImageIds[previous][0] || this.tileImages[previous] == null) continue;
            this.tileImages[idx] = this.tileImages[previous];
            return;
        }
        this.keysBlocked = true;
        this.loadingVisible = true;
        // On the game screen the loading banner is painted at once, and the clock restarts at 0 so
        // loading time is not counted.
        if (this.musicStarted) {
            this.repaint();
            this.serviceRepaints();
            this.elapsedMillis = 0L;
        }
        this.tileImages[idx] = this.gameData.loadImage(this.tileImageIds[idx][0]);
        this.loadingVisible = false;
    }

    /**
     * Run after a loss: everything is revealed except flagged mines, so unflagged mines show and
     * wrong flags disappear.
     */
    private void clearNonMineStates() {
        for (int dx = 0; dx < this.boardCols; ++dx) {
            for (int dy = 0; dy < this.boardRows; ++dy) {
                if (this.cellValues[dx][dy] == 9 && this.cellStates[dx][dy] % 2 == 0) continue;
                this.cellStates[dx][dy] = 0;
            }
        }
    }

    /**
     * Counts flagged neighbours; cells past the board edge throw ArrayIndexOutOfBoundsException,
     * which is caught so that neighbour is skipped.
     */
    private int countFlagsAround(int col, int row) {
        int count = 0;
        for (int dr = 1; dr > -2; --dr) {
            for (int dc = 1; dc > -2; --dc) {
                try {
                    if (dc == 0 && dr == 0 || this.cellStates[col + dc][row + dr] == 0 || this.cellStates[col + dc][row + dr] % 2 != 0) continue;
                    ++count;
                } catch (ArrayIndexOutOfBoundsException e) {}
            }
        }
        return count;
    }

    /**
     * Starts at 1000 per level number and loses a growing fraction per 10 seconds: level 1 after
     * 25 seconds gives 1000 - 100 = 900, then 900 - 900 / 11 = 819.
     */
    private long computeBonus(long elapsed) {
        long bonus = (this.levelIndex + 1) * 1000;
        int divider = 10;
        int steps = (int) (elapsed / 10L);
        while (steps-- > 0) {
            bonus -= bonus / divider++;
        }
        return bonus;
    }
}
