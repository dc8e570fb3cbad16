/**
 * Moves the canvas's menu selection to targetY, speed pixels a step, redrawing after each step.
 * Keys are held off while it runs.
 */
public final class MenuScroller extends Thread {

    private final CandyGameCanvas canvas;
    private final int targetY, speed;
    private final boolean subMenu;

    public MenuScroller(CandyGameCanvas canvas, int targetY, int speed, boolean subMenu) {
        this.canvas = canvas;
        this.targetY = targetY;
        this.speed = speed;
        this.subMenu = subMenu;
    }

    /**
     * Keys are held off from here, so that none comes in before the scroll has begun.
     */
    public void start() {
        CandyGameCanvas.setInputLocked(canvas, true);
        super.start();
    }

    public void run() {
        int y = subMenu ? canvas.subSelectionY : canvas.selectionY;
        while (y != targetY) {
            y = y < targetY ? Math.min(y + speed, targetY) : Math.max(y - speed, targetY);
            if (subMenu) {
                canvas.subSelectionY = y;
            } else {
                canvas.selectionY = y;
            }
            canvas.render();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException ex) {
            }
        }
        CandyGameCanvas.setInputLocked(canvas, false);
    }
}
