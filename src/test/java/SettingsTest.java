/*
 * Opens the settings screen and presses left once on each of its five rows. It checks the value
 * each row drives and that its 18 pixel strip redraws. After back and the host's pauseApp, it
 * checks that the stored record holds the new values at indexes 1, 5, 16, 2 and 3.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.function.IntSupplier;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

import org.microemu.MIDletBridge;

/** In the settings left changes the value of the selected row, which is shown and saved. */
class SettingsTest {

    private static int var(int i) {
        return ((int[]) Emu.get("gameVars"))[i];
    }

    /**
     * Row r is the full-width strip starting at y 65 + 18r, so row 2 spans y 101 to 118.
     */
    private static int[] row(int r) {
        return Emu.pixels(0, 65 + r * 18, 176, 18);
    }

    /**
     * True when any player slot holds a player in the STARTED state; null slots are skipped.
     */
    private static boolean musicPlays() {
        for (Player p : (Player[]) Emu.get("players"))
            if (p != null && p.getState() == Player.STARTED) return true;
        return false;
    }

    @Test
    void leftChangesEachRowsValueWhichIsShownAndSaved() {
        Emu.start();
        Emu.waitScreen(87);
        Emu.press(-5);
        Emu.waitScreen(76);
        Emu.press(-2);
        Emu.press(-5);
        Emu.waitScreen(86);
        Emu.tick(1);
        assertTrue(musicPlays());
        String[] english = ((String[]) Emu.get("labels")).clone();
        // row: difficulty, speed (frame period), language, sound type, sound on/off
        IntSupplier[] value = {() -> var(1), () -> var(5), () -> var(16),
                () -> (Integer) Emu.get("mode"), () -> (Boolean) Emu.get("soundEnabled") ? 1 : 0};
        int[] before = {1, 1, 0, 1, 1};
        // Left lowers each value by one; language wraps from 0 to 4, the last of five.
        int[] after = {0, 0, 4, 0, 0};
        for (int r = 0; r < 5; r++) {
            assertEquals(r, (Integer) Emu.of(Emu.get("gameState"), "state"));
            assertEquals(before[r], value[r].getAsInt(), "row " + r);
            int[] shown = row(r);
            Emu.press(-3);
            // One tick before the strip is read again and compared with the one taken before the
            // press.
            Emu.tick(1);
            assertEquals(after[r], value[r].getAsInt(), "row " + r);
            assertFalse(Arrays.equals(shown, row(r)), "row " + r + " shows its new value");
            Emu.press(-2);
        }
        assertEquals(120, (Integer) Emu.get("framePeriod"), "speed 0 is the 120 ms frame");
        assertNotEquals(english[11], ((String[]) Emu.get("labels"))[11], "labels switched to Spanish");
        assertFalse(musicPlays(), "sound off stops the music");

        Emu.press(-7);
        Emu.waitScreen(76);
        MIDletBridge.getMIDletAccess().pauseApp(); // the host's pause is the next save
        int[] save = Emu.save();
        assertArrayEquals(new int[] {0, 0, 4, 0, 0}, new int[] {save[1], save[5], save[16], save[2], save[3]});
        assertEquals("", Emu.whoopsies());
    }
}
