import javax.microedition.lcdui.Graphics;

/**
 * What HighScoreScreen draws with and returns to: the game canvas.
 */
public interface ScreenRenderer {

    void drawHighScoreBackground(Graphics g, HighScoreScreen screen);

    void drawFrame(Graphics g, int x, int y, int width, int height);

    void drawLeftButton(Graphics g, String label);

    void drawRightButton(Graphics g, String label);

    void drawButtonBox(Graphics g, int x, int y, int width, int height, boolean grid, boolean pressed);

    int getCellWidth();

    void showCanvas();
}
