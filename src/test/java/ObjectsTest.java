/*
 * Each test loads a save, moves onto an object with RIGHT presses and picks an option from its
 * menu with SELECT, then checks money, stats, saveFlags bits or the clock. targetItem is read as
 * the busy marker: it holds the object in use while an action runs and is -1 once the action ends,
 * which waitUntilDone polls for.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J8: objects: options, money, needs, skills. */
public class ObjectsTest {
    /**
     * Loads the save with roomId forced to 1 and returns once "Living room" is shown; the RIGHT
     * counts in the tests start from that screen.
     */
    private static Phone kitchen(Phone.Save save) throws Exception {
        save.roomId = 1;
        Phone phone = Phone.load(save);
        phone.waitFor("Living room");
        return phone;
    }

    @Test
    public void aSnackFromTheFridgeCostsMoneyAndFeedsTheSim() throws Exception {
        Phone.Save save = new Phone.Save();
        save.stats[0] = 1000;
        Phone phone = kitchen(save);
        snack(phone);
        // One second in, the snack's cost shows as 695, which is 5 less than the default 700, and
        // targetItem is 7 while the snack runs. Only after the snack ends is stats[0] expected to
        // be above 3000, up from 1000.
        Thread.sleep(1000);
        assertEquals(695, phone.intField("money"));
        assertEquals(7, phone.intField("targetItem"));
        waitUntilDone(phone, 15000);
        assertTrue(phone.stat(0) > 3000);
    }

    @Test
    public void cookingRaisesTheSkillALevel() throws Exception {
        Phone.Save save = new Phone.Save();
        // Starting with the skill at 300, one cook is expected to leave stats[6] at exactly 4096
        // and money at 690, which is 10 less than the default.
        save.stats[6] = 300;
        Phone phone = kitchen(save);
        phone.press(ButtonName.RIGHT, 2);
        phone.waitFor("Stove");
        phone.press(ButtonName.SELECT);
        phone.waitFor("-Cook a meal-");
        phone.press(ButtonName.SELECT);
        phone.waitFor("A skill went up a level!");
        assertEquals(690, phone.intField("money"));
        assertEquals(4096, phone.stat(6));
    }

    private static void snack(Phone phone) throws Exception {
        phone.press(ButtonName.RIGHT, 3);
        phone.waitFor("Fridge");
        phone.press(ButtonName.SELECT);
        phone.waitFor("-Have a snack-");
        phone.press(ButtonName.SELECT);
    }

    /**
     * Polls targetItem every 50 ms until it is -1, and fails with the item still in use once
     * millis have passed.
     */
    private static void waitUntilDone(Phone phone, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (phone.intField("targetItem") != -1)
            if (System.currentTimeMillis() > end)
                fail("still busy with " + phone.intField("targetItem"));
            else
                Thread.sleep(50);
    }

    @Test
    public void aFullNeedEndsTheActionAtOnce() throws Exception {
        Phone.Save save = new Phone.Save();
        // With stats[0] already at 5000, the snack is expected to stop on its own within 3
        // seconds.
        save.stats[0] = 5000;
        Phone phone = kitchen(save);
        snack(phone);
        waitUntilDone(phone, 3000);
    }

    @Test
    public void outOfMoneyTheSimGets200Once() throws Exception {
        Phone.Save save = new Phone.Save();
        save.money = 0;
        Phone phone = kitchen(save);
        snack(phone);
        phone.waitFor("Here is $200");
        assertEquals(200, phone.intField("money"));
    }

    @Test
    public void outOfMoneyAgainTheActionIsRefused() throws Exception {
        Phone.Save save = new Phone.Save();
        save.money = 0;
        // With bit 0x100 of saveFlags set, the same zero money leads to a refusal instead of the
        // $200 that the test above receives.
        save.saveFlags |= 0x100;
        Phone phone = kitchen(save);
        snack(phone);
        phone.waitFor("You cannot afford this.");
        assertEquals(0, phone.intField("money"));
    }

    @Test
    public void theToolboxPutsOutAFire() throws Exception {
        Phone.Save save = new Phone.Save();
        // The test sets bit 8 of saveFlags and expects fixing with the toolbox to clear it.
        save.saveFlags |= 8;
        Phone phone = kitchen(save);
        phone.press(ButtonName.RIGHT, 3);   // the stove on fire is passed over
        phone.waitFor("Toolbox");
        phone.press(ButtonName.SELECT);
        phone.waitFor("-Fix it-");
        phone.press(ButtonName.SELECT);
        Thread.sleep(500);
        waitUntilDone(phone, 10000);
        assertEquals(0, phone.intField("saveFlags") & 8);
    }

    @Test
    public void theAlarmClockWakesTheSimAt10() throws Exception {
        Phone.Save save = new Phone.Save();
        save.roomId = 2;
        // With bit 2 of saveFlags set, the clock at 9:45 and energy at 1000, sleeping in bed is
        // expected to end at hour 10 with that bit cleared.
        save.saveFlags |= 2;
        save.hour = 9;
        save.minute = 45;
        save.stats[1] = 1000;
        Phone phone = Phone.load(save);
        phone.press(ButtonName.RIGHT);
        phone.waitFor("Bed");
        phone.press(ButtonName.SELECT);
        phone.waitFor("-Sleep-");
        phone.press(ButtonName.SELECT);
        Thread.sleep(300);
        waitUntilDone(phone, 10000);
        assertEquals(10, phone.intField("hour"));
        assertEquals(0, phone.intField("saveFlags") & 2);
    }
}
