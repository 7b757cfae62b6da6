import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J13: the goal script and the Goals screen. */
public class GoalsTest {
    @Test
    public void eatingReachesTheFirstGoal() throws Exception {
        Phone.Save save = new Phone.Save();
        save.progress = 3;
        save.roomId = 1;
        save.stats[0] = 4000;
        Phone phone = Phone.load(save);
        phone.press(ButtonName.RIGHT, 3);
        phone.waitFor("Fridge");
        phone.press(ButtonName.SELECT);
        phone.press(ButtonName.SELECT);
        phone.waitFor("Well done!");
        phone.press(ButtonName.SELECT);
        phone.waitFor("Goal reached!");
        assertEquals(1, phone.intField("jobLevel"));
        phone.press(ButtonName.SELECT);
        phone.waitForState(14);
        phone.press(ButtonName.SOFT2);
        phone.press(ButtonName.DOWN);
        phone.waitFor("-Goals-");
        phone.press(ButtonName.SELECT);
        phone.waitFor("Let a friend in and talk.");
        assertTrue(phone.shows("Raise Cooking a level."));
    }
}
