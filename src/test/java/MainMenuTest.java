/*
 * Starts the MIDlet with Phone.start, with or without record store content, and drives the main
 * menu for sound, help, about and exit.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ButtonName;

/** J4 sound, J5 help and about, J6 exit, from the main menu. */
public class MainMenuTest {
    @Test
    public void soundIsSwitchedOnAndRemembered() throws Exception {
        Phone phone = Phone.start();
        assertFalse(phone.shows("Continue-"));   // greyed without a save
        phone.press(ButtonName.DOWN);
        phone.waitFor("-Sound off-");
        phone.press(ButtonName.SELECT);
        phone.waitFor("-Sound on-");
        // Switching sound on sets 0x20 in saveFlags and stores the single byte 1 in the
        // GameOptions record.
        assertEquals(0x20, phone.intField("saveFlags") & 0x20);
        assertTrue(Arrays.equals(new byte[] { 1 }, Phone.read("GameOptions")));
    }

    @Test
    public void soundStaysOnFromTheRecordStore() throws Exception {
        // With no save and GameOptions holding the byte 1, the menu must start with sound on.
        Phone phone = Phone.start("", null, new byte[] { 1 });
        assertTrue(phone.shows("Sound on"));
    }

    @Test
    public void showsTheHelpTopicsAndTheAbout() throws Exception {
        Phone phone = Phone.start();
        phone.press(ButtonName.DOWN, 2);
        phone.waitFor("-Help-");
        phone.press(ButtonName.SELECT);
        phone.waitFor("-Needs-");
        assertTrue(phone.shows("Goals"));
        // Three DOWNs reach the fourth help topic, whose text is string 33; SOFT2 returns to the
        // topics, then to the main menu.
        phone.press(ButtonName.DOWN, 3);
        phone.press(ButtonName.SELECT);
        phone.waitFor(phone.string(33));
        phone.press(ButtonName.SOFT2);
        phone.waitFor("-Needs-");
        phone.press(ButtonName.SOFT2);
        phone.waitFor("New game");
        // Three DOWNs from New game reach About.
        phone.press(ButtonName.DOWN, 3);
        phone.press(ButtonName.SELECT);
        phone.waitFor("(c) 2026 The Sims Sims");
        assertTrue(phone.shows("Version 1.0.0"));
    }

    @Test
    public void exitEndsTheMIDletAfterConfirming() throws Exception {
        Phone phone = Phone.start();
        // UP from the starting entry reaches Exit.
        phone.press(ButtonName.UP);
        phone.waitFor("-Exit-");
        phone.press(ButtonName.SELECT);
        phone.waitFor("Quit the game?");
        // DOWN then SELECT confirms; half a second later MIDletBridge must hold no context for the
        // MIDlet.
        phone.press(ButtonName.DOWN);
        phone.press(ButtonName.SELECT);
        Thread.sleep(500);
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }
}
