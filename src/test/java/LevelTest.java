/*
 * One swap clears the last three candies of level 0; the test follows the end screen into the
 * brief for level 1 and on to play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A restored game with three candies left to clear, which one swap clears.
 */
public class LevelTest {

    @Test
    public void clearingTheCandiesCompletesTheLevel() throws Exception {
        Phone.toMainMenu(Phone.savedGame(Phone.LINE_BOARD, 0, 0L, 0, 3));
        Phone.continueGame();
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        // 24 is the level-complete state; FIRE moves on to the brief, state 18.
        Phone.waitFor("state", 24);
        Phone.key(Phone.FIRE);
        assertEquals(18, Phone.get("state"));
        assertEquals(1, Phone.get("levelIndex"));
        // Level 1 starts with 200 to clear.
        assertEquals(200, Phone.get("movesLeft"));
        assertTrue(Phone.value("textLines").toString().contains("-6 types of candy"));
        Phone.key(Phone.FIRE);
        assertEquals(9, Phone.get("state"));
        Phone.waitFor("state", 5);
    }
}
