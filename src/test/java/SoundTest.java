import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

/**
 * Sound mode 1 plays the music from the MIDI resources, 0 the effects (WAV, AMR), 2 none.
 * This machine has no audio device: MicroEmulator gives silent MIDI players and throws on WAV,
 * which the game swallows; either way the game goes on.
 */
class SoundTest {

    /** The open players as sorted "P<track>" (started) or "o<track>" words. */
    private static String players() {
        Player[] players = (Player[]) Emu.get("players");
        int[] ids = (int[]) Emu.get("playerIds");
        java.util.TreeSet<String> open = new java.util.TreeSet<>();
        for (int i = 0; i < players.length; i++)
            if (players[i] != null && players[i].getState() != Player.CLOSED)
                open.add((players[i].getState() == Player.STARTED ? "P" : "o") + ids[i]);
        return String.join(" ", open);
    }

    /** On the pause dialog's sound row, left steps the mode down: 1 music, 0 effects, 2 off. */
    private static void pauseAndStepTheSoundModeDown() {
        Emu.press(-6);
        assertEquals(70, Emu.screen());
        Emu.press(-3);
        Emu.press(-5);
        Emu.tick(3);
        assertEquals(68, Emu.screen());
    }

    @Test
    void musicPlaysFromItsResourceEffectsAndOffStopItAndTheStageGoesOn() {
        Emu.start();
        Emu.waitScreen(87);
        Emu.press(-5);
        Emu.waitScreen(76);
        assertEquals(1, (Integer) Emu.get("mode"));
        assertEquals("P6", players(), "the title music (title.mid)");
        Emu.press(-5);
        Emu.press(-5);
        Emu.waitFor(() -> Emu.screen() == 68, 15000);
        Emu.tick(2);
        assertEquals("P7", players(), "stage 1's music (st1.mid)");

        pauseAndStepTheSoundModeDown();
        assertEquals(0, (Integer) Emu.get("mode"));
        assertTrue((Boolean) Emu.get("soundEnabled"));
        assertTrue(players().matches("(o[0-5] ?)*"), "only effect players, none started: " + players());

        pauseAndStepTheSoundModeDown();
        assertEquals(2, (Integer) Emu.get("mode"));
        assertFalse((Boolean) Emu.get("soundEnabled"));
        assertFalse(players().contains("P"), players());
        Emu.tick(10);
        assertEquals(68, Emu.screen());
        assertEquals("", Emu.whoopsies());
    }
}
