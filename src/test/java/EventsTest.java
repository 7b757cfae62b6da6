import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J14: a friend asks to come over on his day and is let in at the door. */
public class EventsTest {
    @Test
    public void mikeComesOverOnMondayEvening() throws Exception {
        Phone.Save save = new Phone.Save();
        save.ownedItems = 1;
        // 16:59, so the visit comes on the first clock minute, at 17:00.
        save.hour = 16;
        save.minute = 59;
        Phone phone = Phone.load(save);
        phone.waitFor("Someone wants to come over.");
        phone.press(ButtonName.SELECT);
        phone.waitForState(14);
        phone.press(ButtonName.SELECT);
        phone.waitFor("-Answer the door-");
        phone.press(ButtonName.SELECT);
        phone.waitForState(14);
        // Gives the friend time to enter before equipped is read. 38 is the same value inviteMike
        // leaves.
        Thread.sleep(300);
        assertEquals(38, ((short[]) phone.field("equipped"))[0]);
    }
}
