/*
 * Loads saves into the house view and checks the hotspot names, the room change, the clock and
 * footer, and the fall of a need as time runs.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J7: the house: hotspots and hints, rooms, the clock, the needs, the footer. */
public class HouseTest {
    @Test
    public void walksTheHouseWhileTheClockRuns() throws Exception {
        Phone phone = Phone.load(new Phone.Save());
        phone.waitFor("Front door");
        phone.waitFor("6:01am");
        assertTrue(phone.shows("$700"));
        assertTrue(phone.shows("Mon"));
        phone.press(ButtonName.RIGHT);
        phone.waitFor("Kitchen");
        phone.press(ButtonName.RIGHT, 2);
        phone.waitFor("Sofa");   // the gym, garden, party room and suite are not bought yet
        phone.press(ButtonName.LEFT, 2);
        phone.waitFor("Kitchen");
        phone.press(ButtonName.SELECT);
        phone.waitFor("Living room");
        assertEquals(1, phone.intField("roomId"));
        int hunger = phone.stat(0);
        // After 2.5 seconds of play stat 0 must be lower than when read.
        Thread.sleep(2500);
        assertTrue(phone.stat(0) < hunger);
        assertFalse(((Boolean) phone.field("secondMode")).booleanValue());
        // Key 0 must switch secondMode from false to true.
        phone.press(ButtonName.KEY_NUM0);
        assertTrue(((Boolean) phone.field("secondMode")).booleanValue());
    }

    @Test
    public void theClockWrapsIntoANewWeek() throws Exception {
        Phone.Save save = new Phone.Save();
        // Day 6 at 23:59 is one minute from the week's end, so the clock must wrap to 12:00am with
        // day 0, shown as Mon.
        save.day = 6;
        save.hour = 23;
        save.minute = 59;
        Phone phone = Phone.load(save);
        phone.waitFor("12:00am");
        assertTrue(phone.shows("Mon"));
        assertEquals(0, phone.intField("day"));
    }
}
