/*
 * Loads a default save with and without the JumpCheat property and checks that keys 1 and 0 change
 * skills and money only when it is set.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J18: with JumpCheat=true, '1' raises every skill and '0' adds $1000. */
public class CheatTest {
    @Test
    public void cheatKeysRaiseSkillsAndMoney() throws Exception {
        Phone phone = Phone.load("JumpCheat: true\n", new Phone.Save());
        phone.press(ButtonName.KEY_NUM1);
        // Stats 6 to 10 are the skills the 1 key raises; each must then read 320.
        for (int i = 6; i <= 10; i++)
            assertEquals(320, phone.stat(i));
        phone.press(ButtonName.KEY_NUM0);
        // Money starts at the default 700, so one press of 0 gives 700 + 1000 = 1700.
        assertEquals(1700, phone.intField("money"));
    }

    @Test
    public void withoutThePropertyTheKeysCheatNothing() throws Exception {
        Phone phone = Phone.load(new Phone.Save());
        phone.press(ButtonName.KEY_NUM1);
        phone.press(ButtonName.KEY_NUM0);
        assertEquals(0, phone.stat(6));
        assertEquals(700, phone.intField("money"));
    }
}
