/*
 * Plays a restored game until its move clock ends and enters a name for the score on the entry
 * screen. It then builds new tables on the same store to check what was saved and how a full table
 * ranks and drops scores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * A restored game a second before its move clock runs out, with 50 points.
 */
public class GameOverTest {

    @Test
    public void timeRunsOutAndTheScoreEntersTheTable() throws Exception {
        // 29500 ms of elapsed clock puts the move clock just short of running out.
        Phone.toMainMenu(Phone.savedGame(Phone.LINE_BOARD, 50, 29500L, 0, 100));
        Phone.continueGame();
        // 17 is the state the game reaches when time runs out; FIRE leaves it for the entry
        // screen.
        Phone.waitFor("state", 17);
        Phone.key(Phone.FIRE);
        HighScoreScreen screen = (HighScoreScreen) Phone.waitForCurrent(HighScoreScreen.class);
        assertEquals(1, screen.getState());
        // UP turns the first A into B, RIGHT moves on, DOWN wraps the second A back to Z, and the
        // right soft key confirms, giving BZA.
        screen.keyPressed(Phone.UP);
        screen.keyPressed(Phone.RIGHT);
        screen.keyPressed(Phone.DOWN);
        screen.keyPressed(Phone.RIGHT_SOFT);
        assertEquals(2, screen.getState());
        assertEquals("BZA", entries(screen)[0]);
        screen.keyPressed(Phone.LEFT_SOFT);
        assertSame(Phone.canvas, Phone.waitForCurrent(CandyGameCanvas.class));
        assertEquals(3, Phone.get("state"));
        assertEquals("new game", ((String[]) Phone.value("menuItems"))[0]);

        // the table as a restarted game reads it, then the rules of a full table
        HighScoreScreen table = freshTable();
        assertEquals("BZA 50", entries(table)[0] + " " + scores(table)[0]);
        // A score of 0 is refused even though the table has free slots.
        assertFalse(table.isHighScore(0));
        int[] more = {40, 30, 20, 10};
        for (int i = 0; i < more.length; i++) {
            assertTrue(table.isHighScore(more[i]));
            table.addHighScore(more[i]);
            table.keyPressed(Phone.FIRE);
        }
        // The table is now full with 50, 40, 30, 20, 10; a tie with the lowest is refused, while
        // 11 beats it.
        assertFalse(table.isHighScore(10));
        assertTrue(table.isHighScore(11));
        table.addHighScore(45);
        table.keyPressed(Phone.FIRE);
        // 45 lands second and pushes 10 out; a new table reading the store sees the saved order.
        assertArrayEquals(new int[] {50, 45, 40, 30, 20}, scores(freshTable()));
    }

    private static HighScoreScreen freshTable() {
        // Soft keys 6 and 7 match the device's -6 and -7, since both sides are compared by
        // absolute value; order 1 ranks higher scores first.
        return new HighScoreScreen("CF", Phone.canvas, Font.getDefaultFont(), 6, 7, 1, 8, 10, 112, 131, 128, 160);
    }

    private static String[] entries(HighScoreScreen screen) throws Exception {
        return (String[]) field(screen, "names");
    }

    private static int[] scores(HighScoreScreen screen) throws Exception {
        return (int[]) field(screen, "scores");
    }

    /**
     * Reads a private array by reflection; the arrays returned are the screen's own.
     */
    private static Object field(HighScoreScreen screen, String name) throws Exception {
        Field f = HighScoreScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }
}
