/*
 * Hides the game by showing another Form on its Display, then checks that the game is in state 18
 * with Paused on screen. It then puts the canvas back and resumes with the right soft key until
 * the house is shown again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** J17: hidden by the emulator, the game pauses; the right soft key resumes it. */
public class PauseTest {
    @Test
    public void pausesWhenHiddenAndResumes() throws Exception {
        Phone phone = Phone.load(new Phone.Save());
        Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Form("Call"));
        Thread.sleep(500);
        assertEquals(18, phone.intField("gameState"));
        assertTrue(phone.shows("Paused"));
        display.setCurrent((Displayable) phone.canvas);
        Thread.sleep(500);
        phone.press(ButtonName.SOFT2);
        phone.waitForHouse();
    }
}
