import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads settings and resources for the game screen and switches between the loading
 * screen (7), the menu (1) and the game (2).
 */
public class GameData extends MIDlet implements CommandListener {

    static Random random = new Random();
    public boolean soundEnabled = true;
    public int screen = 0;
    public int nextScreen = 0;
    public boolean introShown = false;
    MinesweeperCanvas canvas;
    List menu;
    /**
     * Shown before the menu by the next setState(1).
     */
    Alert scoreAlert;
    /**
     * Settings by id, read from /settings.txt, one id=value a line.
     */
    Hashtable config;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new MinesweeperCanvas(this);
            this.canvas.setFullScreenMode(true);
            this.screen = 7;
            this.nextScreen = 7;
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startGameThread();
        } else if (this.screen == 2) {
            this.canvas.resume();
        }
    }

    protected void pauseApp() {
        this.canvas.pause();
        this.canvas.stopSounds();
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.stopSounds();
    }

    /**
     * 1 shows the menu and stops the game loop, 2 shows the game and resumes it.
     */
    public void setState(int state) {
        this.screen = state;
        this.nextScreen = state;
        if (state == 1) {
            this.canvas.pause();
            if (this.menu == null) {
                this.menu = new List("Minesweeper", List.IMPLICIT);
                this.menu.append("Play", null);
                this.menu.append("", null);
                this.menu.append("Exit", null);
                this.menu.setCommandListener(this);
            }
            this.menu.set(1, this.soundEnabled ? "Sound: on" : "Sound: off", null);
            // The alert goes in the same call: a later plain setCurrent would replace it.
            if (this.scoreAlert != null) {
                Display.getDisplay(this).setCurrent(this.scoreAlert, this.menu);
                this.scoreAlert = null;
            } else {
                Display.getDisplay(this).setCurrent(this.menu);
            }
        } else if (state == 2) {
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.resume();
        }
    }

    public void commandAction(Command c, Displayable d) {
        int index = this.menu.getSelectedIndex();
        if (index == 0) {
            this.setState(2);
        } else if (index == 1) {
            this.soundEnabled = !this.soundEnabled;
            if (!this.soundEnabled) {
                this.canvas.stopSounds();
            }
            this.setState(1);
        } else {
            this.destroyApp(true);
            this.notifyDestroyed();
        }
    }

    /**
     * Shows the score, then the menu. getScore comes before restartLevel, as it wraps the level
     * after the last one.
     */
    public void playEndSequence() {
        this.scoreAlert = new Alert("Game over", new StringBuffer().append("Score: ").append(this.canvas.getScore()).toString(), null, AlertType.INFO);
        this.scoreAlert.setTimeout(3000);
        this.canvas.restartLevel();
        this.setState(1);
    }

    /**
     * Values of the settings resource; 0 for an id it does not hold.
     */
    public int getConfig(int id) {
        if (this.config == null) {
            this.config = new Hashtable();
            String text = new String(readResource("/settings.txt"));
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                int equals = line.indexOf('=');
                if (equals > 0) {
                    this.config.put(line.substring(0, equals).trim(), new Integer(Integer.parseInt(line.substring(equals + 1).trim())));
                }
                start = end + 1;
            }
        }
        Integer value = (Integer) this.config.get(Integer.toString(id));
        return value == null ? 0 : value.intValue();
    }

    /**
     * Resources are named by id as the canvas names its sounds: id 161 is /_A1.
     */
    public static byte[] readBytes(int id) {
        return readResource(new StringBuffer().append("/_").append(Integer.toHexString(id).toUpperCase()).toString());
    }

    static byte[] readResource(String name) {
        InputStream in = GameData.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public Image loadImage(int id) {
        byte[] data = readBytes(id);
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    /**
     * 0 to n - 1.
     */
    public static int randomInt(int n) {
        return random.nextInt(n);
    }
}
