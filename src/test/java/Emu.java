import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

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

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A key press and release, as the device sends them (raw codes, before the game's translation). */
    public static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        sync();
        frames(2);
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

    public static int pixel(int x, int y) {
        int[] px = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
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
