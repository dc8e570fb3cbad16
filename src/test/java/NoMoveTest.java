/*
 * On a board where no swap can make a line, the game keeps a swap that makes none instead of
 * sliding it back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A restored board on which no swap makes a line.
 */
public class NoMoveTest {

    @Test
    public void withNoMoveLeftAnySwapIsKept() throws Exception {
        Phone.toMainMenu(Phone.savedGame(Phone.NO_MOVE_BOARD, 0, 0L, 0, 100));
        Phone.key(Phone.FIRE);
        Phone.waitFor("state", 19);
        // 19 is the state shown for such a board; FIRE leaves it for play.
        Phone.key(Phone.FIRE);
        assertEquals(5, Phone.get("state"));
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.waitFor("candySelected", false);
        // Row 4 was 12345612; the 5 and 6 at columns 4 and 5 stay swapped and score nothing.
        assertEquals(6, Phone.board()[4][4]);
        assertEquals(5, Phone.board()[4][5]);
        assertEquals(0, Phone.get("score"));
    }
}
