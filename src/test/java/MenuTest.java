/*
 * Runs once through the main menu in name order, each test starting where the last one left the
 * arrow. It covers the info pages, the high-score table, the settings and their saved record, a
 * new game, and a font measurement.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's items, in order, each left the way a player leaves it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu(null);
    }

    @Test
    public void a_menuMovesAndInfoPagesTurn() throws Exception {
        // UP at the top item stays at index 0.
        Phone.move(Phone.UP, 1);
        assertEquals(0, Phone.get("selectedIndex"));
        // Item 3 opens the info pages, state 20.
        Phone.move(Phone.DOWN, 3);
        Phone.key(Phone.FIRE);
        assertEquals(20, Phone.get("state"));
        assertEquals(1, Phone.get("pageCount"));
        // Two DOWN presses reach page 1, and UP goes back to page 0.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.get("pageIndex"));
        Phone.key(Phone.UP);
        assertEquals(0, Phone.get("pageIndex"));
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(3, Phone.get("state"));
    }

    @Test
    public void b_highScoreTableOpensAndGoesBack() throws Exception {
        // From item 3, two steps up reach item 1, the high-score table, shown in table mode 2.
        Phone.move(Phone.UP, 2);
        Phone.key(Phone.FIRE);
        HighScoreScreen screen = (HighScoreScreen) Phone.waitForCurrent(HighScoreScreen.class);
        assertEquals(2, screen.getState());
        screen.keyPressed(Phone.LEFT_SOFT);
        assertSame(Phone.canvas, Phone.waitForCurrent(CandyGameCanvas.class));
        assertEquals(3, Phone.get("state"));
    }

    @Test
    public void c_settingsStepSoundToggleVibrationAndSave() throws Exception {
        // One step down from item 1 reaches the settings.
        Phone.move(Phone.DOWN, 1);
        Phone.key(Phone.FIRE);
        assertEquals(4, Phone.get("state"));
        // The array is read once and checked after each press, so the canvas rewrites its entries
        // in place.
        String[] items = (String[]) Phone.value("settingsMenuItems");
        // Each FIRE on the sound item raises the volume by ten percent up to 100; the next press
        // turns sound off, and one more sets soundVolume to 10.
        for (int i = 1; i <= 10; i++) {
            Phone.key(Phone.FIRE);
            assertEquals("sounds " + i * 10 + "%", items[0]);
        }
        Phone.key(Phone.FIRE);
        assertEquals("sounds off", items[0]);
        Phone.key(Phone.FIRE);
        assertEquals(10, Phone.get("soundVolume"));
        Phone.move(Phone.DOWN, 1);
        Phone.key(Phone.FIRE);
        assertEquals("vibration off", items[1]);
        // The third settings item saves and returns to the main menu.
        Phone.move(Phone.DOWN, 1);
        Phone.key(Phone.FIRE);
        assertEquals(3, Phone.get("state"));

        // The settings record in store A23 holds the volume as an int, then vibration as a
        // boolean.
        RecordStore store = RecordStore.openRecordStore("A23", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
        store.closeRecordStore();
        assertEquals(10, saved.readInt());
        assertFalse(saved.readBoolean());
    }

    @Test
    public void d_newGameShowsIntroBriefAndBoard() throws Exception {
        // From item 2, two steps up reach new game, which goes through the intro (16), the brief
        // (18) and state 9, then into play (5) with 100 moves.
        Phone.move(Phone.UP, 2);
        Phone.key(Phone.FIRE);
        assertEquals(16, Phone.get("state"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("state", 18);
        String brief = Phone.value("textLines").toString();
        assertTrue(brief, brief.contains("-6 types of candy") && brief.contains("-30 sec. for - move"));
        Phone.key(Phone.FIRE);
        assertEquals(9, Phone.get("state"));
        Phone.waitFor("state", 5);
        assertEquals(100, Phone.get("movesLeft"));
    }

    @Test
    public void e_menuFontKeepsTheSpacingItIsGiven() {
        BitmapFont font = new BitmapFont(Image.createImage(8, 8), "ab".toCharArray(), new short[] {4, 4}, 2, 7);
        // Each of a and b counts its width of 4 plus a spacing of 2, and the space, which is not
        // among the font's characters, counts 7, giving 19.
        assertEquals(4 + 2 + 7 + 4 + 2, font.measureText("a b".toCharArray()));
    }
}
