/*
 * Covers friends through helpers other tests reuse: activity opens the in-game menu's Activities
 * list and selects an entry, and inviteMike calls the first friend, backs out to the house and
 * selects him, leaving the Talk menu open for the caller.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J10: friends: inviting, talking, romance, sending home. */
public class FriendsTest {
    /** In-game menu > Activities > the given activity > the first friend. */
    static void activity(Phone phone, int downs) throws Exception {
        phone.press(ButtonName.SOFT2);
        phone.waitFor("-Activities-");
        phone.press(ButtonName.SELECT);
        phone.waitFor("Call a friend");
        // downs counts DOWN presses from Call a friend, so 0 selects it and 1 the entry below.
        phone.press(ButtonName.DOWN, downs);
        phone.press(ButtonName.SELECT);
    }

    /** Invites Mike over, then selects him in the living room. */
    static void inviteMike(Phone phone) throws Exception {
        activity(phone, 1);
        phone.waitFor("-Mike-");
        phone.press(ButtonName.SELECT);
        phone.waitFor("Mike said yes.");
        // Three SOFT2 presses back out of the answer and the menus to the house.
        phone.press(ButtonName.SOFT2);
        phone.press(ButtonName.SOFT2);
        phone.press(ButtonName.SOFT2);
        phone.waitForState(14);
        // LEFT moves the cursor onto the friend, whose name then shows.
        phone.press(ButtonName.LEFT);
        phone.waitFor("Mike");
        phone.press(ButtonName.SELECT);
        phone.waitFor("-Talk-");
    }

    @Test
    public void talksWithAnInvitedFriendAndSendsHimHome() throws Exception {
        Phone.Save save = new Phone.Save();
        save.ownedItems = 1;
        Phone phone = Phone.load(save);
        inviteMike(phone);
        assertEquals(38, ((short[]) phone.field("equipped"))[0]);
        assertTrue(phone.shows("1/100"));
        phone.press(ButtonName.SELECT);
        phone.waitFor("-Weather-");
        phone.press(ButtonName.SELECT);
        // Talking about the weather raises the shown score from 1/100 to 4/100.
        phone.waitFor("4/100");   // Mike likes to talk about the weather
        phone.press(ButtonName.SOFT2);
        phone.waitFor("-Talk-");
        phone.press(ButtonName.DOWN);
        phone.waitFor("-Say goodbye-");
        phone.press(ButtonName.SELECT);
        phone.waitForState(14);
        assertEquals(0, ((short[]) phone.field("equipped"))[0]);
    }

    @Test
    public void aProposalAtTheTopChanceMarriesAndPays750() throws Exception {
        Phone.Save save = new Phone.Save();
        save.ownedItems = 1;
        save.needLevels[0] = 25600;
        Phone phone = Phone.load(save);
        inviteMike(phone);
        // Four DOWNs from Talk reach Romance.
        phone.press(ButtonName.DOWN, 4);
        phone.waitFor("-Romance-");
        phone.press(ButtonName.SELECT);
        phone.waitFor("Propose");
        phone.press(ButtonName.DOWN);
        phone.waitFor("-Propose-");
        phone.press(ButtonName.SELECT);
        phone.waitFor("You are married!");
        // Marriage pays $750 on top of the default 700, giving 1450, and primarySlot becomes 0.
        assertEquals(1450, phone.intField("money"));
        assertEquals(0, phone.intField("primarySlot"));
    }
}
