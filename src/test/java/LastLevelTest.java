/*
 * Clears the last level's three remaining candies with one swap. The game should then end to the
 * main menu with no save left and open name entry for its 70 points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A restored game on the last level (levelIndex 7) with three candies left to clear.
 */
public class LastLevelTest {

    @Test
    public void clearingTheLastLevelCompletesAllLevels() throws Exception {
        Phone.toMainMenu(Phone.savedGame(Phone.LINE_BOARD, 70, 0L, 7, 3));
        Phone.continueGame();
        assertTrue(Phone.value("textLines").toString().contains("-only vertical"));
        // FIRE selects the candy at the cursor and RIGHT swaps it, making the column of three 6s.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.waitFor("state", 25);
        Phone.key(Phone.FIRE);
        assertEquals(3, Phone.get("state"));
        assertEquals("new game", ((String[]) Phone.value("menuItems"))[0]);
        // Finishing the game leaves no saved game to continue.
        assertEquals(0, Phone.countStore("B"));
        assertEquals(1, ((HighScoreScreen) Phone.waitForCurrent(HighScoreScreen.class)).getState());
    }
}
