import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of equal size cut from an image row by row; draws one of them at a time.
 */
public class Sprite {

    Image image;
    int frameWidth;
    int frameHeight;
    int frame = 0;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    /**
     * Draws the current frame with its top left at x, y.
     */
    public void draw(Graphics g, int x, int y) {
        int perRow = this.image.getWidth() / this.frameWidth;
        g.drawRegion(this.image, this.frame % perRow * this.frameWidth, this.frame / perRow * this.frameHeight, this.frameWidth, this.frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int getWidth() {
        return this.frameWidth;
    }

    public int getHeight() {
        return this.frameHeight;
    }
}
