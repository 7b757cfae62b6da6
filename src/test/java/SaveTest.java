/*
 * Loads a save, walks into another room, saves through the Options menu and checks the stored
 * record. It then quits to the main menu and continues, expecting the money and room from the
 * moment of saving. options() opens the menu with the right soft key and counts DOWN presses from
 * its first entry, About the game: 1 reaches the text for string 330, 2 Save and 3 Quit.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J16: Options > Save writes "Save Slot 1", Options > Quit returns to the main menu; Continue restores it. */
public class SaveTest {
    private static void options(Phone phone, int downs) throws Exception {
        phone.press(ButtonName.SOFT2);
        phone.choose("Options");
        phone.waitFor("About the game");
        phone.press(ButtonName.DOWN, downs);
        phone.press(ButtonName.SELECT);
    }

    @Test
    public void savesQuitsAndContinues() throws Exception {
        Phone.Save save = new Phone.Save();
        save.money = 777;
        save.roomId = 2;
        Phone phone = Phone.load(save);
        phone.press(ButtonName.SELECT);   // into the living room, so the save differs
        phone.waitFor("Front door");
        options(phone, 2);
        phone.waitFor("Save the game?");
        phone.press(ButtonName.DOWN);
        phone.press(ButtonName.SELECT);
        phone.waitFor("The game is saved.");
        byte[] record = Phone.read("Save Slot 1");
        // The first byte of the stored record is the version byte, which Save.bytes also writes as
        // 1.
        assertEquals(1, record[0]);
        // Two right soft keys are expected to lead back from the saved message to state 14.
        phone.press(ButtonName.SOFT2);
        phone.press(ButtonName.SOFT2);
        phone.waitForState(14);
        options(phone, 3);
        phone.waitFor("Quit the game?");
        phone.press(ButtonName.DOWN);
        phone.press(ButtonName.SELECT);
        phone.waitForState(9);
        Thread.sleep(300);
        assertTrue(phone.shows("New game"));
        phone.press(ButtonName.DOWN);
        phone.waitFor("-Continue-");
        phone.press(ButtonName.SELECT);
        phone.waitForHouse();
        assertEquals(777, phone.intField("money"));
        // roomId is 0, the room entered before saving, not the 2 the test loaded with.
        assertEquals(0, phone.intField("roomId"));
    }

    @Test
    public void optionsExplainsItself() throws Exception {
        Phone phone = Phone.load(new Phone.Save());
        options(phone, 1);
        phone.waitFor(phone.string(330));
    }
}
