import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator's headless host, as the phone would, and plays it through
 * the canvas's keyPressed with the default device's key codes. One MIDlet per JVM.
 */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * No lines, and no swap makes one; row 4 is 12345612.
     */
    static final String[] NO_MOVE_BOARD = {
        "12345612", "45612345", "12345612", "45612345", "12345612", "45612345", "12345612", "45612345"};
    /**
     * No lines; from the cursor's start, row 4 and column 4, a swap to the right makes a column
     * of three 6s and a swap down makes nothing. Row 7 keeps a move of its own.
     */
    static final String[] LINE_BOARD = {
        "12345612", "45612345", "12346612", "45616345", "12345612", "45612345", "12345612", "33612345"};
    static CandyGameCanvas canvas;

    private Phone() {
    }

    /**
     * Starts the MIDlet and waits for "Sound?". A saved game, when given, is written to record
     * store "B" before the first key, so that the game offers to continue it.
     */
    static void start(byte[] savedGame) throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "MainMidlet"});
        long end = System.currentTimeMillis() + 20000L;
        while (MainMidlet.instance == null || !(current() instanceof CandyGameCanvas)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not show its canvas");
            }
            Thread.sleep(20L);
        }
        canvas = (CandyGameCanvas) current();
        if (savedGame != null) {
            RecordStore store = RecordStore.openRecordStore("B", true);
            store.addRecord(savedGame, 0, savedGame.length);
            store.closeRecordStore();
        }
    }

    /**
     * From "Sound?" (no sound) through the splash to the main menu.
     */
    static void toMainMenu(byte[] savedGame) throws Exception {
        start(savedGame);
        key(RIGHT_SOFT);
        waitFor("state", 2);
        key(FIRE);
        waitFor("state", 3);
    }

    /**
     * Picks continue in the main menu and waits for the game loop to run the restored game.
     */
    static void continueGame() throws Exception {
        key(FIRE);
        waitFor("paused", false);
    }

    /**
     * A saved game in the layout of saveGame: each cell's candy and revealed flag, then game
     * mode 0, score, the elapsed milliseconds of the move clock, level index and candies left.
     */
    static byte[] savedGame(String[] rows, int score, long elapsed, int levelIndex, int candiesLeft) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                out.writeShort(Character.digit(rows[row].charAt(col), 16));
                out.writeBoolean(false);
            }
        }
        out.writeInt(0);
        out.writeInt(score);
        out.writeLong(elapsed);
        out.writeInt(levelIndex);
        out.writeInt(candiesLeft);
        return data.toByteArray();
    }

    static Displayable current() {
        return Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    /**
     * Waits for the display to show a screen of the given type, as setCurrent may come later.
     */
    static Displayable waitForCurrent(Class type) throws Exception {
        long end = System.currentTimeMillis() + 5000L;
        while (!type.isInstance(current())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(current() + " is shown, waited for " + type);
            }
            Thread.sleep(5L);
        }
        return current();
    }

    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
    }

    /**
     * Moves the menu arrow by steps (UP or DOWN), waiting for each scroll to end, as keys sent
     * during it are dropped.
     */
    static void move(int keyCode, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            key(keyCode);
            waitFor("inputLocked", false);
        }
    }

    static int[][] board() throws Exception {
        return (int[][]) value("board");
    }

    static int countStore(String name) throws Exception {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            int records = store.getNumRecords();
            store.closeRecordStore();
            return records;
        } catch (RecordStoreNotFoundException ex) {
            return 0;
        }
    }

    static int get(String field) throws Exception {
        return ((Number) value(field)).intValue();
    }

    static Object value(String field) throws Exception {
        Field f = CandyGameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static void waitFor(String field, Object expected) throws Exception {
        long end = System.currentTimeMillis() + 15000L;
        Object actual = value(field);
        while (!String.valueOf(expected).equals(String.valueOf(actual))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + actual + ", waited for " + expected);
            }
            Thread.sleep(5L);
            actual = value(field);
        }
    }
}
