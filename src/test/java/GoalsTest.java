import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J13: the goal script and the Goals screen. */
public class GoalsTest {
    /** A save at the first goal, eating, in the kitchen. */
    static Phone.Save firstGoal() {
        Phone.Save save = new Phone.Save();
        // Progress 3, the kitchen (room 1) and stat 0 at 4000 set up the first goal.
        save.progress = 3;
        save.roomId = 1;
        save.stats[0] = 4000;
        return save;
    }

    /** Eats at the fridge until the first goal is reached. */
    static void eatToTheFirstGoal(Phone phone) throws Exception {
        // Three RIGHT presses reach the fridge; two SELECTs pick it and then its first action.
        phone.press(ButtonName.RIGHT, 3);
        phone.waitFor("Fridge");
        phone.press(ButtonName.SELECT);
        phone.press(ButtonName.SELECT);
        phone.waitFor("Well done!");
        phone.press(ButtonName.SELECT);
        phone.waitFor("Goal reached!");
    }

    @Test
    public void eatingReachesTheFirstGoal() throws Exception {
        Phone phone = Phone.load(firstGoal());
        eatToTheFirstGoal(phone);
        // Reaching the goal raises jobLevel to 1.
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
