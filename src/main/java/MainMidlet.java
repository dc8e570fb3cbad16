import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the phone calls startApp, which shows the one CandyGameCanvas.
 */
public final class MainMidlet extends MIDlet {

    public static MainMidlet instance = null;
    private CandyGameCanvas canvas = null;

    protected void startApp() {
        instance = this;
        // startApp comes again after pauseApp; the canvas is made once, as its image loading
        // counter is static.
        if (canvas == null) {
            canvas = new CandyGameCanvas();
            canvas.showCanvas();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopMusic();
        }
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
