import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of tile numbers drawn from an image. 0 is an empty cell; n is the n-th tile of the image,
 * counted row by row from 1. Numbers are read unsigned, so a byte holds tiles up to 255.
 */
public class TileGrid {

    int cols;
    int rows;
    /**
     * The image's tiles as frames: tile n is frame n - 1.
     */
    Sprite tiles;
    /**
     * Tile numbers indexed col + row * cols.
     */
    byte[] cells;

    /**
     * values gives the first tile numbers, as copyToBoard lays them: its last cols * rows entries,
     * row by row. width and height are the screen's size, which the grid does not need.
     */
    public TileGrid(int cols, int rows, Image image, int tileWidth, int tileHeight, byte[] values, int width, int height) {
        this.cols = cols;
        this.rows = rows;
        this.tiles = new Sprite(image, tileWidth, tileHeight);
        this.cells = new byte[cols * rows];
        System.arraycopy(values, values.length - this.cells.length, this.cells, 0, this.cells.length);
    }

    public int getCols() {
        return this.cols;
    }

    public int getRows() {
        return this.rows;
    }

    public void setCell(int col, int row, int value) {
        this.cells[col + row * this.cols] = (byte) value;
    }

    /**
     * Draws each non-empty cell at x + col * tileWidth, y + row * tileHeight.
     */
    public void draw(Graphics g, int x, int y) {
        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.cols; ++col) {
                int tile = (this.cells[col + row * this.cols] & 0xFF) - 1;
                if (tile < 0) continue;
                this.tiles.setFrame(tile);
                this.tiles.draw(g, x + col * this.tiles.getWidth(), y + row * this.tiles.getHeight());
            }
        }
    }
}
