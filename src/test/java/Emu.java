import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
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
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;

/**
 * Test harness: runs MicroEmulator in-process and headless, starts DDApp as the emulator's own
 * MIDlet class loader loads it (so the game finds its resources as on a phone), and reaches the
 * game's classes by reflection through that loader.
 */
public final class Emu {
    public static final List<Throwable> uncaught = new ArrayList<>();
    static final StringBuilder log = new StringBuilder();
    private static Common common;

    private Emu() {
    }

    public static synchronized MIDlet start() {
        MIDlet old = common == null ? null : MIDletBridge.getCurrentMIDlet();
        if (common == null) {
            System.setProperty("java.awt.headless", "true");
            // The MIDlet class loader sends the game's System.out to MicroEmulator's Logger.
            Logger.addAppender(event -> {
                synchronized (log) {
                    log.append(event.getMessage()).append('\n');
                }
            });
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { uncaught.add(e); e.printStackTrace(); });
            EmulatorContext ctx = new EmulatorContext() {
                final DisplayComponent dc = new NoUiDisplayComponent();
                final InputMethod im = new J2SEInputMethod();
                final DeviceDisplay dd = new J2SEDeviceDisplay(this);
                final FontManager fm = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return dc; }
                public InputMethod getDeviceInputMethod() { return im; }
                public DeviceDisplay getDeviceDisplay() { return dd; }
                public FontManager getDeviceFontManager() { return fm; }
                public InputStream getResourceAsStream(String n) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n); }
                public boolean platformRequest(String url) { return false; }
            };
            common = new Common(ctx);
            common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--propertiesjad", "target/dd.jad", "DDApp")),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        common.initMIDlet(true);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != old, 5000);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Record 1 of the game's save, RecordStore "ddsav", read as little-endian ints; null if none. */
    public static int[] save() {
        try {
            RecordStore rs = RecordStore.openRecordStore("ddsav", false);
            byte[] b = rs.getRecord(1);
            rs.closeRecordStore();
            int[] v = new int[b.length / 4];
            for (int i = 0; i < v.length; i++)
                for (int j = 3; j >= 0; j--) v[i] = v[i] << 8 | b[i * 4 + j] & 255;
            return v;
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Restarts DDApp on the given save (little-endian ints; null for none): the running MIDlet is
     * paused first (its own last save), so nothing it does on the way out overwrites the new one.
     */
    public static MIDlet startWithSave(int... vars) {
        if (common == null) start();
        MIDletBridge.getMIDletAccess().pauseApp();
        try {
            RecordStore.deleteRecordStore("ddsav");
        } catch (RecordStoreNotFoundException e) {
            // no save yet
        } catch (RecordStoreException e) {
            throw new AssertionError(e);
        }
        if (vars != null) {
            byte[] b = new byte[vars.length * 4];
            for (int i = 0; i < b.length; i++) b[i] = (byte) (vars[i / 4] >> 8 * (i % 4));
            try {
                RecordStore rs = RecordStore.openRecordStore("ddsav", true);
                rs.addRecord(b, 0, b.length);
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
                throw new AssertionError(e);
            }
        }
        return start();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * A key press and release, as the device sends them (raw codes, before the game's
     * translation), then one real game frame, so the screen's handler has seen the key before the
     * next one comes (two presses inside one frame would merge into one latched bit).
     */
    public static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        sync();
        tick(1);
    }

    /** Returns once everything queued on the event thread has run. */
    public static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
        try {
            if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck or dead: " + uncaught);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for n more game frames (GameScreen.frameCounter counts run calls). */
    public static void frames(int n) {
        int goal = (Integer) get("frameCounter") + 4 * n;
        waitFor(() -> (Integer) get("frameCounter") >= goal, 5000);
    }

    /**
     * Waits until n more real game frames have run to their end (the frame clock
     * nextFrameTime moves once per frame that gets past the timing check; run calls that
     * only wait do not count), so a key sent before has been seen by the screen's handler.
     */
    public static void tick(int n) {
        for (int i = 0; i < n; i++) {
            long before = (Long) get("nextFrameTime");
            waitFor(() -> (Long) get("nextFrameTime") != before, 5000);
            sync();
        }
    }

    public static void waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; uncaught " + uncaught);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public static Class<?> game(String name) {
        try {
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of GameScreen. */
    public static Object get(String field) {
        return value(game("GameScreen"), null, field);
    }

    public static void set(String field, Object v) {
        try {
            Field f = game("GameScreen").getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, v);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of a CacheEntry. */
    public static Object of(Object entry, String field) {
        return value(entry.getClass(), entry, field);
    }

    /** The screen key of the state machine (gameState.key). */
    public static int screen() {
        return (Integer) of(get("gameState"), "key");
    }

    public static void waitScreen(int key) {
        waitFor(() -> screen() == key, 8000);
    }

    /** The game's "Whoopsie" lines: exceptions caught by its loop. */
    public static String whoopsies() {
        synchronized (log) {
            StringBuilder b = new StringBuilder();
            for (String l : log.toString().split("\n")) if (l.contains("Whoopsie")) b.append(l).append('\n');
            return b.toString();
        }
    }

    /** An int field of a CacheEntry. */
    public static int num(Object entry, String field) {
        return (Integer) of(entry, field);
    }

    /** Sets a field of a CacheEntry (call it inside serially). */
    public static void put(Object entry, String field, Object v) {
        try {
            Field f = entry.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(entry, v);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The entries of an actionQueue bucket: 0 player, 2 enemies and stage objects, 4 weapons, 5 effects. */
    public static List<Object> actors(int bucket) {
        List<Object> list = new ArrayList<>();
        Object table = get("actionQueue");
        for (Object e = ((Object[]) value(table.getClass(), table, "buckets"))[bucket]; e != null; e = of(e, "next")) list.add(e);
        return list;
    }

    private static int held;

    /** Keeps key k pressed (0: none), releasing the key held before. */
    public static void hold(int k) {
        if (held == k) return;
        if (held != 0) display().keyReleased(held);
        held = k;
        if (k != 0) display().keyPressed(k);
    }

    /**
     * From the language list to stage 1 with fighter 0 (BILLY) or 1 (JIMMY): confirm, main menu row
     * 0, "new game" when a save is offered (83), character select; returns once the stage runs (68).
     */
    public static void newGame(int fighter) {
        waitScreen(87);
        press(-5);
        waitScreen(76);
        press(-5);
        waitFor(() -> screen() == 98 || screen() == 83, 5000);
        if (screen() == 83) {
            press(-5);
            press(-5);
            waitScreen(98);
        }
        if (fighter == 1) press(-4);
        press(-5);
        waitScreen(64);
        skipIntro();
    }

    /** Confirms the stage intro (64) as soon as it takes a confirm; returns once the stage runs (68). */
    public static void skipIntro() {
        long end = System.currentTimeMillis() + 10000;
        while (screen() != 68) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no stage after screen " + screen());
            press(-5);
        }
    }

    /**
     * Jumps the running stage to its event row: the rows before it are skipped, the camera segment
     * holding the player is active, and the player stands dx px left of the row's spawn, in its lane.
     * The row fires on the next tick.
     */
    public static void skipTo(int row, int dx) {
        serially(() -> {
            int[][] ev = (int[][]) get("eventTable"), bounds = (int[][]) get("cameraBounds");
            int x = ev[row][2] - dx, seg = 0;
            while (bounds[seg + 1][0] >= 0 && bounds[seg + 1][0] <= x) seg++;
            set("eventIndex", row);
            set("cameraSegment", seg);
            set("cameraX", Math.max(bounds[seg][1], Math.min(x - 60, bounds[seg][2] - 176)));
            Object p = get("playerSprite");
            put(p, "posX", x);
            put(p, "xFixed", x << 16);
            put(p, "posZ", ev[row][3]);
            put(p, "zFixed", ev[row][3] << 16);
        });
    }

    /**
     * Fights foe with the keypad as a player would ('1'/'7' lanes, '4'/'5' walk and turn, '3' punch,
     * which throws a held enemy) until done holds or the stage screen (68) is left.
     */
    public static void fight(Object foe, BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            while (!done.getAsBoolean() && screen() == 68) {
                Object p = get("playerSprite");
                if (System.currentTimeMillis() > end) throw new AssertionError("fight timed out: " + brief(p) + " vs " + brief(foe));
                int dx = num(foe, "posX") - num(p, "posX"), dz = num(foe, "posZ") - num(p, "posZ");
                if (num(p, "key") == 25) { hold(0); press('3'); }
                else if (Math.abs(dz) > 6) hold(dz > 0 ? '1' : '7');
                else if (Math.abs(dx) > 30) hold(dx > 0 ? '5' : '4');
                else if (Math.abs(dx) < 10) hold(dx > 0 ? '4' : '5');
                else if ((num(p, "facing") == 0) != (dx > 0)) { hold(0); press(dx > 0 ? '5' : '4'); }
                else { hold(0); press('3'); }
                frames(1);
            }
        } finally {
            hold(0);
        }
    }

    /** Key, action, position (x, y, lane), health and held entry of an actor, for failure messages. */
    public static String brief(Object a) {
        return "key " + num(a, "key") + " action " + num(a, "action") + " at " + num(a, "posX") + "," + num(a, "posY") + "," + num(a, "posZ")
                + " health " + num(a, "health") + (of(a, "held") != null ? " holding" : "");
    }

    public static int pixel(int x, int y) {
        int[] px = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    /**
     * RGB pixels of a rectangle of the frame the game last flushed (the canvas's off-screen
     * buffer, in the game's coordinates; MicroEmulator shows it at the top of its paintable area).
     */
    public static int[] pixels(int x, int y, int w, int h) {
        try {
            Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
            f.setAccessible(true);
            int[] px = new int[w * h];
            ((Image) f.get(display().getCurrent())).getRGB(px, 0, w, x, y, w, h);
            for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
            return px;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs r on the event thread, between two game frames, and returns once it has run. */
    public static void serially(Runnable r) {
        Throwable[] failed = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try { r.run(); } catch (Throwable t) { failed[0] = t; } finally { done.countDown(); }
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck or dead: " + uncaught);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failed[0] != null) throw new AssertionError(failed[0]);
    }

    /**
     * Waits (3 s at most) until the game's last frame shows text as the game's font (Font 0, 0, 8)
     * draws it at (x, y) with that anchor and colour on black: every text pixel inside the canvas
     * matches. Fails naming the text otherwise; blank text never shows.
     */
    public static void waitText(String text, int x, int y, int anchor, int rgb) {
        long end = System.currentTimeMillis() + 3000;
        while (!shows(text, x, y, anchor, rgb)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("screen " + screen() + " does not show \"" + text + "\" in " + Integer.toHexString(rgb) + " at " + x + "," + y);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static boolean shows(String text, int x, int y, int anchor, int rgb) {
        boolean[] ok = new boolean[1];
        serially(() -> { // between frames: the buffer holds a whole frame
            Canvas c = (Canvas) display().getCurrent();
            int w = c.getWidth(), h = c.getHeight();
            Image img = Image.createImage(w, h);
            Graphics g = img.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.setFont(Font.getFont(0, 0, 8));
            g.setColor(rgb);
            g.drawString(text, x, y, anchor);
            int[] want = new int[w * h];
            img.getRGB(want, 0, w, 0, 0, w, h);
            int[] have = pixels(0, 0, w, h);
            int n = 0;
            for (int i = 0; i < want.length; i++) {
                if ((want[i] & 0xFFFFFF) == 0) continue;
                if ((want[i] & 0xFFFFFF) != have[i]) return;
                n++;
            }
            ok[0] = n > 0;
        });
        return ok[0];
    }

    private static Object value(Class<?> c, Object o, String field) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
