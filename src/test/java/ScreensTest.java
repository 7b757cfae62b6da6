/*
 * Loads a save with one owned item, a first need level of 12000 and a stats[6] of 4096 + 160. It
 * then opens the Friends and Skills screens from the right-soft-key menu and checks the numbers
 * and texts each screen shows.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J15: the Relationships and Skills screens. */
public class ScreensTest {
    @Test
    public void showsFriendsAndSkills() throws Exception {
        Phone.Save save = new Phone.Save();
        save.ownedItems = 1;
        save.needLevels[0] = 12000;
        save.stats[6] = 4096 + 160;
        Phone phone = Phone.load(save);
        phone.press(ButtonName.SOFT2);
        phone.press(ButtonName.DOWN, 3);
        phone.waitFor("-Friends-");
        phone.press(ButtonName.SELECT);
        // The 12000 in needLevels[0] is expected to show as 46/100, and later the 4096 + 160 in
        // stats[6] as 1.50/5.
        phone.waitFor("46/100");
        assertTrue(phone.shows(phone.string(39)));
        assertNotNull(((Object[]) phone.field("needBars"))[0]);   // the friend icon
        phone.press(ButtonName.SOFT2);
        phone.press(ButtonName.DOWN);
        phone.waitFor("-Skills-");
        phone.press(ButtonName.SELECT);
        phone.waitFor("1.50/5");
        assertTrue(phone.shows("Cooking"));
        assertTrue(phone.shows(phone.string(184)));
    }
}
