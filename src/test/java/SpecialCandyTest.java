import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A row special (8) beside the cursor: the swap makes a line on the other side, so the special
 * fires without a line of its own.
 */
public class SpecialCandyTest {

    @Test
    public void rowSpecialClearsItsRow() throws Exception {
        Phone.toMainMenu(Phone.savedGame(new String[] {
            "12345612", "45612345", "12345512", "45612545", "12345812", "45612345", "12345612", "33612345"}, 0, 0L, 0, 100));
        Phone.continueGame();
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.waitFor("state", 14);
        // the row: 8 cells for 8 points; the column of three 5s: 2 more cells for 3 points
        assertEquals(11, Phone.get("score"));
        assertEquals(90, Phone.get("movesLeft"));
        for (int col = 0; col < 8; col++) {
            assertEquals(true, Phone.board()[4][col] < 0);
        }
    }
}
