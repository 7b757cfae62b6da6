/*
 * Covers jobs from a friend's offer to the pay and to firing; the hiring test calls talkToMike
 * twice, the first talk bringing the offer and the second the hiring.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J12: jobs: the offer, the hiring, the reminder, the shift and its pay, missing work. */
public class JobsTest {
    /** Mike stands under the cursor: talk about the weather. */
    private static void talkToMike(Phone phone) throws Exception {
        phone.press(ButtonName.SELECT);
        phone.waitFor("-Talk-");
        phone.press(ButtonName.SELECT);
        phone.waitFor("-Weather-");
        phone.press(ButtonName.SELECT);
    }

    @Test
    public void aFriendOffersAJobThenHires() throws Exception {
        Phone.Save save = new Phone.Save();
        save.ownedItems = 1;
        save.jobLevel = 3;
        save.progress = 13;
        save.needLevels[0] = 3840;
        save.stats[6] = 4096;
        Phone phone = Phone.load(save);
        FriendsTest.inviteMike(phone);
        // SOFT2 closes the Talk menu so talkToMike can open it again with SELECT.
        phone.press(ButtonName.SOFT2);
        phone.waitForState(14);
        talkToMike(phone);
        phone.waitFor("I can get you a job as Cook.");
        // After the offer only pendingJob is 0; activeJob becomes 0 after the second talk, and the
        // goal then raises jobLevel from 3 to 4.
        assertEquals(0, phone.intField("pendingJob"));
        phone.press(ButtonName.SELECT);
        phone.waitForState(14);
        talkToMike(phone);
        phone.waitFor("You are hired as Cook!");
        assertEquals(0, phone.intField("activeJob"));
        phone.press(ButtonName.SELECT);
        phone.waitFor("Goal reached!");
        assertEquals(4, phone.intField("jobLevel"));
    }

    @Test
    public void goesToWorkAndIsPaidAtTheEndOfTheShift() throws Exception {
        Phone.Save save = new Phone.Save();
        save.activeJob = 0;
        // At 7:59 the clock reaches 8:00 within a minute, when the reminder says work starts in an
        // hour.
        save.hour = 7;
        save.minute = 59;
        Phone phone = Phone.load(save);
        phone.waitFor("Work starts in an hour.");
        phone.press(ButtonName.SELECT);
        phone.waitForState(14);
        phone.press(ButtonName.SELECT);
        phone.waitFor("-Go to work-");
        phone.press(ButtonName.SELECT);
        Thread.sleep(1000);
        // The low bit of flags must be set a second after Go to work is chosen.
        assertEquals(1, phone.intField("flags") & 1);
        // Polls up to 40 seconds for money to leave the default 700; the shift pays 120, giving
        // 820, and ends at hour 17 or later.
        long end = System.currentTimeMillis() + 40000;
        while (phone.intField("money") == 700 && System.currentTimeMillis() < end)
            Thread.sleep(200);
        assertEquals(820, phone.intField("money"));
        assertTrue(phone.intField("hour") >= 17);
    }

    @Test
    public void missingWorkTwiceGetsTheSimFired() throws Exception {
        Phone.Save save = new Phone.Save();
        save.activeJob = 0;
        save.saveFlags |= 0x40;   // missed once already
        save.hour = 8;
        save.minute = 58;
        Phone phone = Phone.load(save);
        phone.waitFor("Work starts in an hour.");
        // The reminder is closed without going to work, so this second miss must fire the sim
        // within 10 seconds, leaving activeJob -1 and pendingJob 0.
        phone.press(ButtonName.SELECT);
        phone.waitFor("You are fired!", 10000);
        assertEquals(-1, phone.intField("activeJob"));
        assertEquals(0, phone.intField("pendingJob"));
    }
}
