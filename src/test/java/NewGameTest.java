/*
 * Drives the opening screens with key presses, from the main menu through the intro and the
 * creation screen into the house, and then checks the fields the game set. The second test shows
 * that a stored save makes New game ask first.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J2: a new game, the Sim's creation, the move into the house. */
public class NewGameTest {
    @Test
    public void createsASimAndMovesIntoTheHouse() throws Exception {
        Phone phone = Phone.start();
        phone.press(ButtonName.SELECT);
        phone.waitFor("You move into a small house");
        phone.press(ButtonName.SELECT);
        phone.waitFor("Create your Sim");
        assertTrue(phone.shows("< Female >"));
        // LEFT changes the option in the "< ... >" row from Female to Male, DOWN moves to the name
        // row, and RIGHT steps the name from Adam to Ben.
        phone.press(ButtonName.LEFT);
        phone.waitFor("< Male >");
        phone.press(ButtonName.DOWN);
        phone.waitFor("< Adam >");
        phone.press(ButtonName.RIGHT);
        phone.waitFor("< Ben >");
        assertTrue(phone.shows("Sporty"));
        phone.press(ButtonName.SELECT);
        phone.waitFor("Welcome to your new home!");
        assertEquals(1, phone.intField("saveFlags") & 1);
        assertEquals(1, phone.intField("avatarIndex"));
        assertEquals(0, phone.intField("roomId"));
        assertEquals(700, phone.intField("money"));
    }

    @Test
    public void asksBeforeReplacingASavedGame() throws Exception {
        // Passing a default Save's bytes as the save record means a save exists, so New game asks
        // with string 196 and highlights -No- first; DOWN moves off it before SELECT.
        Phone phone = Phone.start("", new Phone.Save().bytes(), null);
        phone.press(ButtonName.SELECT);
        phone.waitFor(phone.string(196));
        assertTrue(phone.shows("-No-"));
        phone.press(ButtonName.DOWN);
        phone.press(ButtonName.SELECT);
        phone.waitFor("You move into a small house");
    }
}
