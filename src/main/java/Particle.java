import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The burst of one matched candy: count dots flying outward from (x, y), each by its own random
 * step of at most maxStep pixels a frame, for life frames.
 */
public final class Particle {

    private static final Random random = new Random();
    private final int[] dotX, dotY, stepX, stepY, dotColor;
    private int life;

    public Particle(int count, int x, int y, int maxStep, int life, int[] colors) {
        this.life = life;
        dotX = new int[count];
        dotY = new int[count];
        stepX = new int[count];
        stepY = new int[count];
        dotColor = new int[count];
        for (int i = 0; i < count; i++) {
            dotX[i] = x;
            dotY[i] = y;
            stepX[i] = random.nextInt() % (maxStep + 1);
            stepY[i] = random.nextInt() % (maxStep + 1);
            dotColor[i] = colors[Math.abs(random.nextInt() % colors.length)];
        }
    }

    /**
     * Moves every dot one step, draws it as a 2 by 2 square and counts one frame of life down.
     */
    public void draw(Graphics g) {
        for (int i = 0; i < dotX.length; i++) {
            dotX[i] += stepX[i];
            dotY[i] += stepY[i];
            g.setColor(dotColor[i]);
            g.fillRect(dotX[i] - 1, dotY[i] - 1, 2, 2);
        }
        if (life > 0) {
            life--;
        }
    }

    public int getLife() {
        return life;
    }
}
