/*
 * Boots the game's MIDlet in a headless MicroEmulator device, sends it key presses, and reads its
 * state by reflection on private fields of the MIDlet and the canvas. Construction builds the
 * emulator context, writes any given records to in-memory record stores, starts the MIDlet and
 * captures its first displayable; start, load and boot wrap that with the waits each test needs.
 * The wait helpers poll every 50 ms until a deadline and then throw AssertionError with the
 * current texts, so a failing test shows what was on screen. Save builds the bytes for the "Save
 * Slot 1" record that load continues from.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs SimsApp in MicroEmulator's headless device with the project's device file, and plays it with keys. */
public class Phone {
    public final MIDlet midlet;
    /**
     * The displayable that was current shortly after start, held as Object and reached by
     * reflection; it stays null if none appeared during the polling below.
     */
    public final Object canvas;
    private final EmulatorContext context;

    private Phone(String properties, byte[] save, byte[] options) throws Exception {
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // The context gives the emulator a display component without a window, the J2SE input
        // method and fonts, and loads resources through the running MIDlet's class. It refuses
        // every platformRequest by returning false.
        context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        // A new in-memory record store manager is set for each Phone before any record is written.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        // The properties reach the emulator through a temporary JAD file passed as
        // --propertiesjad. The file starts with a version line, and each extra property needs its
        // own trailing newline, as in StartTest's "ESRB_Logo: ON\n".
        File jad = File.createTempFile("sims", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-Version: 1.0.0\n" + properties);
        writer.close();
        common.initParams(new ArrayList(Arrays.asList(new String[] {
            "--device", "sims/device.xml", "--propertiesjad", jad.getPath(), "SimsApp" })),
            new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // Records are written after the record store manager is set and before initMIDlet, so they
        // already exist when the game starts.
        if (save != null)
            write("Save Slot 1", save);
        if (options != null)
            write("GameOptions", options);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        Object current = null;
        // Polls up to 200 times, 10 ms apart, for the MIDlet's first current displayable.
        for (int i = 0; i < 200 && current == null; i++) {
            current = Display.getDisplay(midlet).getCurrent();
            Thread.sleep(10);
        }
        canvas = current;
    }

    /** Starts the game without waiting. */
    public static Phone boot(String properties) throws Exception {
        return new Phone(properties, null, null);
    }

    /** Starts the game and waits for its main menu. */
    public static Phone start(String properties, byte[] save, byte[] options) throws Exception {
        Phone phone = new Phone(properties, save, options);
        phone.waitForState(9);
        Thread.sleep(300);
        return phone;
    }

    public static Phone start() throws Exception {
        return start("", null, null);
    }

    /** Starts from the given save: Continue on the main menu, then waits for the house. */
    public static Phone load(Save save) throws Exception {
        return load("", save);
    }

    public static Phone load(String properties, Save save) throws Exception {
        Phone phone = start(properties, save.bytes(), null);
        // DOWN then SELECT picks the second main-menu entry, Continue, which loads the record
        // written from save.
        phone.press(ButtonName.DOWN);
        phone.press(ButtonName.SELECT);
        phone.waitForHouse();
        return phone;
    }

    public void press(ButtonName name) throws InterruptedException {
        // Each press sends a press and a release through the device's input method, then waits 150
        // ms so the game can handle it before the next key.
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = J2SEDeviceButtonsHelper.getButton(name);
        input.buttonPressed(button, '\0');
        input.buttonReleased(button, '\0');
        Thread.sleep(150);
    }

    public void press(ButtonName name, int times) throws InterruptedException {
        for (int i = 0; i < times; i++)
            press(name);
    }

    /** Moves down a menu to the given entry and selects it. */
    public void choose(String label) throws Exception {
        // Presses DOWN up to 12 times until the entry appears with dashes around it, the way the
        // highlighted entry is drawn. waitFor then throws if the entry was never reached.
        for (int i = 0; i < 12 && !shows("-" + label + "-"); i++)
            press(ButtonName.DOWN);
        waitFor("-" + label + "-");
        press(ButtonName.SELECT);
    }

    /** Sends a raw key code, as the phone's keypad does. */
    public void key(int code) throws InterruptedException {
        // Unlike press, this sends only keyPressed, with no release.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        Thread.sleep(150);
    }

    public String string(int id) throws Exception {
        // Calls the canvas's public getString(int) by reflection, since canvas is held as Object.
        return (String) canvas.getClass().getMethod("getString", new Class[] { int.class }).invoke(canvas, new Object[] { new Integer(id) });
    }

    /** Every text the canvas holds now, templates filled in. */
    public List texts() throws Exception {
        List texts = new ArrayList();
        // Walks both item-list arrays. Each slot is a linked list followed through each item's
        // next field, and null arrays or empty slots are skipped.
        Object[][] lists = { (Object[]) get(canvas, "itemLists"), (Object[]) get(canvas, "altItemLists") };
        for (int l = 0; l < lists.length; l++)
            for (int i = 0; lists[l] != null && i < lists[l].length; i++)
                for (Object item = lists[l][i]; item != null; item = get(item, "next")) {
                    String[] text = (String[]) get(item, "text");
                    // text[0] is a template whose markers ~0, ~1 and so on are replaced by
                    // text[1], text[2] and so on; for example, {"~0/100", "46"} gives "46/100".
                    String line = text[0];
                    for (int j = 1; j < text.length; j++)
                        line = line.replaceAll("~" + (j - 1), text[j]);
                    texts.add(line);
                }
        return texts;
    }

    public boolean shows(String text) throws Exception {
        List texts = texts();
        for (int i = 0; i < texts.size(); i++)
            if (((String) texts.get(i)).indexOf(text) >= 0)
                return true;
        return false;
    }

    public void waitFor(String text) throws Exception {
        waitFor(text, 20000);
    }

    /**
     * Checks first, then sleeps 50 ms between checks; past the deadline it throws AssertionError
     * listing every current text.
     */
    public void waitFor(String text, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!shows(text)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("never shown: " + text + " in " + texts());
            Thread.sleep(50);
        }
    }

    /** Waits for the house, with or without a dialog open. */
    public void waitForHouse() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (intField("gameState") != 14 && intField("gameState") != 15) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("never in the house " + texts());
            Thread.sleep(50);
        }
    }

    public void waitForState(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (intField("gameState") != state) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("never in state " + state + ", is " + intField("gameState") + " " + texts());
            Thread.sleep(50);
        }
    }

    /** A field of the running SimsApp, read only. */
    public Object field(String name) throws Exception {
        // Reads a private field of the running MIDlet by name. An array comes back as the game's
        // own array, so stats read later reflect later changes.
        return get(midlet, name);
    }

    public int intField(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    public int stat(int i) throws Exception {
        // Index i must lie within the game's stats array.
        return ((short[]) field("stats"))[i];
    }

    public static Object get(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException; setAccessible opens private fields.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    public static byte[] read(String store) throws Exception {
        // Returns the record the enumeration yields first. Because any exception is caught, it
        // returns null when the store does not exist or holds no record.
        try {
            RecordStore records = RecordStore.openRecordStore(store, false);
            byte[] data = records.enumerateRecords(null, null, false).nextRecord();
            records.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void write(String store, byte[] data) throws Exception {
        // Creates the store if needed and appends one record, so writing the same store twice
        // leaves two records.
        RecordStore records = RecordStore.openRecordStore(store, true);
        records.addRecord(data, 0, data.length);
        records.closeRecordStore();
    }

    /** A "Save Slot 1" record in loadGame's layout; it starts as a new game in the living room. */
    public static class Save {
        /**
         * Several fields match game fields that the tests read back under the same name, such as
         * money, roomId, hour, saveFlags and avatarIndex.
         */
        public int saveFlags = 3072, ownedItems, roomId, roomX = 88, roomY = 80, day, hour = 6, minute, money = 700;
        public int jobLevel, activeJob = -1, pendingJob = -1, startDay, avatarIndex, primarySlot = -1, secondarySlot = -1;
        public int unhappyDays, fatigueDays, progress = 34;
        public long achievements = 48490612088L;
        public short[] bonusSlots = { 296, 297, 298 };
        public short[] stats = { 3840, 5120, 2560, 5120, 5120, 5120, 0, 0, 0, 0, 0 };
        public short[] needLevels = new short[6];
        public int[] unlockedIds = {};

        public byte[] bytes() throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: a version byte of 1, the 19 ints below in this fixed order, the achievements
            // long, 84 zero bytes, 3 bonus shorts, 11 stats shorts, 6 need shorts and 6 zero
            // longs, then a count byte and one byte per unlocked id. With no unlocked ids, the
            // record is 1 + 76 + 8 + 84 + 6 + 22 + 12 + 48 + 1 = 258 bytes.
            out.write(1);
            int[] ints = { saveFlags, ownedItems, roomId, roomX, roomY, day, hour, minute, money, jobLevel, activeJob,
                pendingJob, startDay, avatarIndex, primarySlot, secondarySlot, unhappyDays, fatigueDays, progress };
            for (int i = 0; i < ints.length; i++)
                out.writeInt(ints[i]);
            out.writeLong(achievements);
            out.write(new byte[14 * 6]);
            // Exactly 3, 11 and 6 entries are written from these arrays, so a shorter array throws
            // ArrayIndexOutOfBoundsException and any extra entries are not written.
            for (int i = 0; i < 3; i++)
                out.writeShort(bonusSlots[i]);
            for (int i = 0; i < 11; i++)
                out.writeShort(stats[i]);
            for (int i = 0; i < 6; i++)
                out.writeShort(needLevels[i]);
            for (int i = 0; i < 6; i++)
                out.writeLong(0);
            // write(int) keeps only the low 8 bits, so the count and each id must lie in 0..255 to
            // be stored as given.
            out.write(unlockedIds.length);
            for (int i = 0; i < unlockedIds.length; i++)
                out.write(unlockedIds[i]);
            return bytes.toByteArray();
        }
    }
}
