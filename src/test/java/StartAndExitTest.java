/*
 * Drives the emulated phone from the sound prompt through two state waits to a seven-item menu and
 * its exit dialog, ending once MainMidlet.instance is no longer the current MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartAndExitTest {

    @Test
    public void soundPromptSplashMenuAndExit() throws Exception {
        Phone.start(null);
        assertEquals(0, Phone.get("state"));
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(50, Phone.get("soundVolume"));
        assertEquals(1, Phone.get("state"));
        // The state is awaited at 2 and then at 3, in that order, before the menu items are read.
        Phone.waitFor("state", 2);
        Phone.waitFor("state", 3);
        String[] items = (String[]) Phone.value("menuItems");
        assertEquals("new game", items[0]);
        assertEquals(7, items.length);

        // Seven presses on a seven-item menu leave the selection on the last index, 6.
        Phone.move(Phone.DOWN, 7);
        assertEquals(6, Phone.get("selectedIndex"));
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.value("exitDialogShown"));
        // A second FIRE closes the dialog and leaves state at 3.
        Phone.key(Phone.FIRE);
        assertFalse((Boolean) Phone.value("exitDialogShown"));
        assertEquals(3, Phone.get("state"));
        // FIRE reopens the dialog, and LEFT_SOFT then leaves the MIDlet.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT_SOFT);
        assertNotSame(MainMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
