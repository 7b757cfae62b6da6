/*
 * Drives the Activities entries of the in-game menu through the Phone helper: each test builds a
 * Phone.Save, loads it, opens an activity with FriendsTest.activity, answers prompts by key
 * presses and waits for screen text, then reads game fields to check money, unlocked ids,
 * achievements and equipped spots.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J11: activities from the in-game menu: calls, parties, buying rooms and objects. */
public class ActivitiesTest {
    @Test
    public void buysTheGymWhichOffersThePunchingBag() throws Exception {
        Phone.Save save = new Phone.Save();
        save.money = 1000;
        // Only id 3 is unlocked and $1000 is held, so the gym at $800 is affordable and buying it
        // leaves 1000 - 800 = 200.
        save.unlockedIds = new int[] { 3 };
        Phone phone = Phone.load(save);
        FriendsTest.activity(phone, 0);   // Buy a room is the only activity open
        phone.waitFor("-Gym-");
        assertTrue(phone.shows("Price: $800"));
        phone.press(ButtonName.SELECT);
        phone.waitFor("Buy this?");
        // DOWN then SELECT takes the second answer of the Buy this? prompt, the one the test
        // expects to complete the purchase.
        phone.press(ButtonName.DOWN);
        phone.press(ButtonName.SELECT);
        phone.waitFor("The room is yours.");
        assertEquals(200, phone.intField("money"));
        // The purchase must leave the 8 bit of the achievements mask clear.
        assertEquals(0, ((Long) phone.field("achievements")).longValue() & 8);
        assertTrue(((Vector) phone.field("unlockedIds")).contains(new Integer(25)));
        // SOFT2 leaves the bought room, and the first entry of Buy an object must now be the
        // punching bag at $200.
        phone.press(ButtonName.SOFT2);
        phone.waitFor("-Buy an object-");
        phone.press(ButtonName.SELECT);
        phone.waitFor("-Punching bag-");
        assertTrue(phone.shows("Price: $200"));
    }

    @Test
    public void aRoomTooDearIsNotBought() throws Exception {
        Phone.Save save = new Phone.Save();
        // $500 is below the gym's $800, so the purchase is refused and money stays at 500.
        save.money = 500;
        save.unlockedIds = new int[] { 3 };
        Phone phone = Phone.load(save);
        FriendsTest.activity(phone, 0);
        phone.waitFor("-Gym-");
        phone.press(ButtonName.SELECT);
        phone.waitFor("Buy this?");
        phone.press(ButtonName.DOWN);
        phone.press(ButtonName.SELECT);
        phone.waitFor("Not enough money.");
        assertEquals(500, phone.intField("money"));
    }

    @Test
    public void aPartyCosts10AGuest() throws Exception {
        Phone.Save save = new Phone.Save();
        save.ownedItems = 3;
        save.needLevels[0] = 25600;
        save.needLevels[1] = 25600;
        save.achievements &= ~(1L << 5);
        Phone phone = Phone.load(save);
        // Two DOWNs select the third activity, which invites the friends shown here.
        FriendsTest.activity(phone, 2);
        phone.waitFor("-Mike-");
        phone.press(ButtonName.SELECT);
        phone.waitFor("Mike said yes.");
        phone.press(ButtonName.SELECT);
        phone.waitFor("Lisa said yes.");
        phone.press(ButtonName.SELECT);
        phone.waitFor("-Call a friend-");
        // Two guests said yes, so the default $700 falls by 2 × $10 to 680, and the guests are
        // expected in equipped spots 0 and 1.
        assertEquals(680, phone.intField("money"));
        short[] spots = (short[]) phone.field("equipped");
        assertEquals(46, spots[0]);
        assertEquals(47, spots[1]);
    }

    @Test
    public void aFriendAtWorkIsBusy() throws Exception {
        Phone.Save save = new Phone.Save();
        save.ownedItems = 1;
        // At hour 10 the friend called is expected to be at work and not answer.
        save.hour = 10;
        Phone phone = Phone.load(save);
        FriendsTest.activity(phone, 0);
        phone.waitFor("-Mike-");
        phone.press(ButtonName.SELECT);
        phone.waitFor("Mike is at work.");
    }

    @Test
    public void theMenuOpensOnceAnActivityIsOpenAfterItWasShownWithNone() throws Exception {
        Phone phone = Phone.load(GoalsTest.firstGoal());
        // With no friend and nothing to buy this opens nothing, so two SOFT2 presses return to the
        // house.
        FriendsTest.activity(phone, 0);   // no friend and nothing to buy yet
        phone.press(ButtonName.SOFT2, 2);
        phone.waitForState(14);
        // Reaching the first goal makes the friend call; the SELECTs then step through the door
        // messages before the activity is tried again.
        GoalsTest.eatToTheFirstGoal(phone);   // then Mike calls
        phone.press(ButtonName.SELECT);
        phone.waitFor("Answer the front door.");
        phone.press(ButtonName.SELECT);
        phone.waitFor("Go to the front door and answer it.");
        phone.press(ButtonName.SELECT);
        phone.waitForState(14);
        FriendsTest.activity(phone, 0);
        phone.waitFor("-Mike-");
    }
}
