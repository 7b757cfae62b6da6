/*
 * Starts the MIDlet from a save, or from raw save bytes, and checks what Continue restores or
 * reports.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J3: Continue restores the saved game; a bad save is reported and deleted. */
public class ContinueTest {
    @Test
    public void continuesTheSavedGame() throws Exception {
        Phone.Save save = new Phone.Save();
        save.money = 1234;
        save.roomId = 2;
        save.hour = 9;
        Phone phone = Phone.load(save);
        // The clock must run on from the saved hour 9 to 9:01am.
        phone.waitFor("9:01am");
        assertTrue(phone.shows("$1234"));
        assertEquals(2, phone.intField("roomId"));
    }

    @Test
    public void aBadSaveIsReportedAndDeleted() throws Exception {
        // Three bytes form a save the game must reject; DOWN then SELECT picks Continue, string
        // 197 is the report and the slot is deleted afterwards.
        Phone phone = Phone.start("", new byte[] { 1, 0, 0 }, null);
        phone.press(ButtonName.DOWN);
        phone.press(ButtonName.SELECT);
        phone.waitFor(phone.string(197));
        assertNull(Phone.read("Save Slot 1"));
    }
}
