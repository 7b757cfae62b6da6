/*
 * Checks the emulated phone's screen size and main menu and the soft-key mapping. With the logo
 * property set, it also checks that the title and logo screens appear before state 9.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J1: the emulator starts SimsApp on the project's phone. */
public class StartTest {
    @Test
    public void startsToTheMainMenuOnA176x204Phone() throws Exception {
        Phone phone = Phone.start();
        // The 176 x 204 size comes from the device file that Phone passes to the emulator.
        javax.microedition.lcdui.Canvas canvas = (javax.microedition.lcdui.Canvas) phone.canvas;
        assertEquals(176, canvas.getWidth());
        assertEquals(204, canvas.getHeight());
        String[] menu = { "New game", "Continue", "Sound off", "Help", "About", "Exit" };
        for (int i = 0; i < menu.length; i++)
            assertTrue(menu[i], phone.shows(menu[i]));
        // the left soft key (-21) selects New game, the right one (-22) goes back
        phone.press(ButtonName.SOFT1);
        phone.waitFor(phone.string(35));
        phone.press(ButtonName.SOFT2);
        phone.waitFor("New game");
        assertEquals(9, phone.intField("gameState"));
    }

    @Test
    public void showsTheTitleThenTheLogoScreenWhenAsked() throws Exception {
        // boot returns without waiting, so the loop can watch the screens shown before the main
        // menu; the property line ends in a newline, as Phone's JAD file requires.
        Phone phone = Phone.boot("ESRB_Logo: ON\n");
        boolean title = false;
        boolean logo = false;
        long end = System.currentTimeMillis() + 20000;
        // Samples every 20 ms until state 9 or 20 seconds have passed. Each flag stays true once
        // its screen has been seen: background 7 with the tagline for the title, and background 16
        // for the logo.
        while (phone.intField("gameState") != 9 && System.currentTimeMillis() < end) {
            title = title || phone.intField("currentBackground") == 7 && phone.shows("A life simulation game");
            logo = logo || phone.intField("currentBackground") == 16;
            Thread.sleep(20);
        }
        assertTrue(title);
        assertTrue(logo);
        assertEquals(9, phone.intField("gameState"));
    }
}
