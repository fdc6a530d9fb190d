/*
 * Checks that TileGrid and Sprite cut and place tiles correctly by drawing from a sheet of four
 * solid-colour 4 x 4 tiles onto a grey 12 x 8 image and reading the pixels back. Each expected
 * square must be one colour throughout, so a region that is off by even a pixel fails. Phone.start
 * brings up MicroEmulator first, which the lcdui Image and Graphics calls run on.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawingTest {

    static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};
    static final int BACKGROUND = 0x808080;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Four 4 x 4 tiles, two a row: tile n (from 1) has COLOURS[n - 1].
     */
    static Image sheet() {
        Image image = Image.createImage(8, 8);
        Graphics g = image.getGraphics();
        for (int i = 0; i < 4; ++i) {
            g.setColor(COLOURS[i]);
            // Tile i lands at column i % 2 and row i / 2 of the sheet, so the fourth colour fills
            // 4, 4 to 7, 7.
            g.fillRect(i % 2 * 4, i / 2 * 4, 4, 4);
        }
        return image;
    }

    static Image target() {
        Image image = Image.createImage(12, 8);
        Graphics g = image.getGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, 12, 8);
        return image;
    }

    /**
     * The colour of the 4 x 4 square at x, y, which must be one colour throughout.
     */
    static int colourAt(Image image, int x, int y) {
        int[] rgb = new int[16];
        image.getRGB(rgb, 0, 4, x, y, 4, 4);
        for (int i = 1; i < 16; ++i) {
            assertEquals(rgb[0], rgb[i]);
        }
        // getRGB gives ARGB values, so the mask drops the alpha before the compare with the RGB
        // constants.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void tileGridDrawsEachCellsTileAndLeavesEmptyCells() {
        // 3 x 2 cells; values beyond the last cols * rows entries are skipped, as copyToBoard does.
        TileGrid grid = new TileGrid(3, 2, sheet(), 4, 4, new byte[] {1, 4, 0, 2, 3, 1, 0}, 176, 220);
        // The seven values keep their last six, rows 4, 0, 2 and 3, 1, 0; this turns the empty
        // last cell into tile 4.
        grid.setCell(2, 1, 4);
        Image image = target();
        grid.draw(image.getGraphics(), 0, 0);
        assertEquals(COLOURS[3], colourAt(image, 0, 0));
        assertEquals(BACKGROUND, colourAt(image, 4, 0));
        assertEquals(COLOURS[1], colourAt(image, 8, 0));
        assertEquals(COLOURS[2], colourAt(image, 0, 4));
        assertEquals(COLOURS[0], colourAt(image, 4, 4));
        assertEquals(COLOURS[3], colourAt(image, 8, 4));
    }

    @Test
    public void spriteDrawsTheFrameItIsSetTo() {
        Sprite sprite = new Sprite(sheet(), 4, 4);
        Image image = target();
        for (int frame = 0; frame < 3; ++frame) {
            sprite.setFrame(frame);
            // With two frames a row, frame 2 is cut from 0, 4 of the sheet; each frame lands four
            // pixels right of the last, at y 2.
            sprite.draw(image.getGraphics(), frame * 4, 2);
        }
        assertEquals(COLOURS[0], colourAt(image, 0, 2));
        assertEquals(COLOURS[1], colourAt(image, 4, 2));
        assertEquals(COLOURS[2], colourAt(image, 8, 2));
    }
}
