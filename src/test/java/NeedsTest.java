/*
 * Each test loads a save with one entry of stats lowered, waits up to CHECK milliseconds for the
 * game's recurring needs check to react, and then checks the text shown and the fields that check
 * sets. Only the stats index and its value differ between tests; every other value is Phone.Save's
 * default.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J9: the needs are checked every 16 game minutes: warnings, empty needs, collapse, game over. */
public class NeedsTest {
    /**
     * Timeout in milliseconds for the first wait in each test, longer than the 20000 used by
     * waitFor(String).
     */
    private static final long CHECK = 25000;

    @Test
    public void starvingTooLongEndsTheGame() throws Exception {
        Phone.Save save = new Phone.Save();
        save.stats[0] = 0;
        // Nine unhappy days plus an empty stats[0] is the combination expected to end the game at
        // the next check.
        save.unhappyDays = 9;
        Phone phone = Phone.load(save);
        phone.waitFor("Game over", CHECK);
        phone.press(ButtonName.SELECT);
        // After Game over, SELECT is expected to lead back to state 9, the main menu that
        // Phone.start waits for.
        phone.waitForState(9);
        assertTrue(phone.shows("New game"));
    }

    @Test
    public void anEmptyNeedIsReported() throws Exception {
        Phone.Save save = new Phone.Save();
        save.stats[3] = 0;
        Phone phone = Phone.load(save);
        phone.waitFor("Your Sim is filthy.", CHECK);
        assertEquals(9, phone.intField("stage"));
    }

    @Test
    public void aLowNeedWarns() throws Exception {
        Phone.Save save = new Phone.Save();
        save.stats[5] = 500;
        Phone phone = Phone.load(save);
        phone.waitFor("Your Sim wants some fun.", CHECK);
        assertEquals(5, phone.intField("stage"));
    }

    @Test
    public void noEnergyMakesTheSimCollapseAsleep() throws Exception {
        Phone.Save save = new Phone.Save();
        save.stats[1] = 0;
        Phone phone = Phone.load(save);
        phone.waitFor("falls asleep", CHECK);
        assertEquals(34, phone.intField("pendingAction"));
        assertEquals(0x40, phone.intField("flags") & 0x40);
    }
}
