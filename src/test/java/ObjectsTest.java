import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J8: objects: options, money, needs, skills. */
public class ObjectsTest {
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
        phone.press(ButtonName.RIGHT, 3);
        phone.waitFor("Fridge");
        phone.press(ButtonName.SELECT);
        phone.waitFor("-Have a snack-");
        phone.press(ButtonName.SELECT);
        Thread.sleep(1000);
        assertEquals(695, phone.intField("money"));
        assertEquals(7, phone.intField("targetItem"));
        while (phone.intField("targetItem") != -1)
            Thread.sleep(100);
        assertTrue(phone.stat(0) > 3000);
    }

    @Test
    public void cookingRaisesTheSkillALevel() throws Exception {
        Phone.Save save = new Phone.Save();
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
}
