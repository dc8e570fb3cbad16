/*
 * Restores one game and plays it through ordered tests that share the same canvas. It covers
 * continuing, a failed swap and a scoring swap, both pause modes, and leaving to the main menu and
 * continuing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One restored game on level 1, five seconds into its move clock, played in order: continue,
 * moves, pause, save and continue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void restoreGame() throws Exception {
        Phone.toMainMenu(Phone.savedGame(Phone.LINE_BOARD, 0, 5000L, 0, 100));
    }

    @Test
    public void a_continueResumesTheSavedGameAndDeletesTheSave() throws Exception {
        assertEquals("continue", ((String[]) Phone.value("menuItems"))[0]);
        Phone.continueGame();
        assertEquals(5, Phone.get("state"));
        // Row 2 of LINE_BOARD, 12346612, has a 6 at column 4.
        assertEquals(6, Phone.board()[2][4]);
        assertEquals(100, Phone.get("movesLeft"));
        assertEquals(0, Phone.countStore("B"));
    }

    @Test
    public void b_swapWithoutLineSlidesBackAndSwapWithLineScores() throws Exception {
        Phone.key(Phone.FIRE);
        // Swapping the 5 at row 4, column 4 with the 2 below it makes no line, so both go back.
        Phone.key(Phone.DOWN);
        Phone.waitFor("state", 5);
        assertEquals(5, Phone.board()[4][4]);
        assertEquals(2, Phone.board()[5][4]);
        assertEquals(4, Phone.get("cursorRow"));
        assertEquals(0, Phone.get("score"));
        assertEquals(100, Phone.get("movesLeft"));

        // the candy stays selected: the next arrow swaps again
        Phone.key(Phone.RIGHT);
        // RIGHT swaps that 5 with the 6 beside it, completing column 4's 6s in rows 2 to 4. That
        // gives 3 points, and movesLeft drops from 100 to 97.
        Phone.waitFor("state", 14);
        assertEquals(3, Phone.get("score"));
        assertEquals(97, Phone.get("movesLeft"));
        Vector popups = (Vector) Phone.value("popups");
        assertEquals("3", new String(((ScorePopup) popups.elementAt(0)).text));
        // State 15 runs the bursts, after which play resumes in state 5.
        Phone.waitFor("state", 15);
        assertTrue(particleCount() > 0);
        Phone.waitFor("state", 5);
        // the settled move restarts the clock
        Phone.waitFor("secondsLeft", 30);
        long end = System.currentTimeMillis() + 5000L;
        // All particles and popups must expire within five seconds.
        while (particleCount() > 0 || popups.size() > 0) {
            assertTrue("particles and popups end", System.currentTimeMillis() < end);
            Thread.sleep(10L);
        }
    }

    @Test
    public void c_pauseMenuAndHiddenPauseHoldTheClock() throws Exception {
        Phone.key(Phone.LEFT_SOFT);
        // The left soft key opens the pause menu, state 7.
        assertEquals(7, Phone.get("state"));
        int secondsLeft = Phone.get("secondsLeft");
        Thread.sleep(2500L);
        Phone.key(Phone.FIRE);
        assertEquals(5, Phone.get("state"));
        Thread.sleep(200L);
        // After 2.5 s in the menu the clock has lost at most one second, so the pause held it.
        assertTrue(Phone.get("secondsLeft") >= secondsLeft - 1);

        Phone.key(Phone.RIGHT_SOFT);
        // The right soft key hides the game (state 6); arrows do nothing there, and FIRE resumes.
        assertEquals(6, Phone.get("state"));
        Phone.key(Phone.LEFT);
        assertEquals(6, Phone.get("state"));
        Phone.key(Phone.FIRE);
        assertEquals(5, Phone.get("state"));
    }

    @Test
    public void d_mainMenuFromPauseSavesAndContinueResumes() throws Exception {
        int score = Phone.get("score");
        Phone.key(Phone.LEFT_SOFT);
        // Three steps down the pause menu reach the main-menu item, which saves the game to store
        // B.
        Phone.move(Phone.DOWN, 3);
        Phone.key(Phone.FIRE);
        assertEquals(3, Phone.get("state"));
        assertEquals(1, Phone.countStore("B"));
        assertEquals("continue", ((String[]) Phone.value("menuItems"))[0]);
        // Continue restores the score and deletes the save again.
        Phone.key(Phone.FIRE);
        assertEquals(5, Phone.get("state"));
        assertEquals(score, Phone.get("score"));
        assertEquals(0, Phone.countStore("B"));
    }

    /**
     * Counts the board cells whose burst is still running.
     */
    private static int particleCount() throws Exception {
        int count = 0;
        Object[][] particles = (Object[][]) Phone.value("particles");
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                count += particles[row][col] == null ? 0 : 1;
            }
        }
        return count;
    }
}
