/*
 * padLeft should fill a short number out to the length and return a longer one unchanged.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScorePopupTest {

    @Test
    public void padLeftPadsShortDigitsAndKeepsLongOnesWhole() {
        assertEquals("007", new String(ScorePopup.padLeft("7".toCharArray(), '0', 3)));
        assertEquals("12345", new String(ScorePopup.padLeft("12345".toCharArray(), '0', 3)));
    }
}
