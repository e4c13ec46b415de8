/*
 * Starts a stage, pauses the MIDlet through the emulator and checks that the frame counter stops
 * and no player is STARTED. Calling showNotify must bring the game back on the pause dialog (70)
 * with the player's position and score unchanged, and confirming there returns to the stage (68).
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

import org.microemu.MIDletBridge;

/** The host's pause stops the game loop; showNotify restarts it, in a stage on the pause dialog. */
class HostPauseTest {

    /**
     * True if any non-null entry of the game's players array is in the STARTED state.
     */
    private static boolean musicPlays() {
        for (Player p : (Player[]) Emu.get("players"))
            if (p != null && p.getState() == Player.STARTED) return true;
        return false;
    }

    @Test
    void pauseStopsTheLoopAndShowNotifyResumesTheStageOnThePauseDialog() throws Exception {
        Emu.start();
        Emu.waitScreen(87);
        Emu.press(-5);
        Emu.waitScreen(76);
        Emu.press(-5); // new game: fighter select
        Emu.press(-5);
        Emu.waitFor(() -> Emu.screen() == 68, 15000);
        Emu.tick(3);
        assertTrue(musicPlays());
        Object player = Emu.get("playerSprite");
        int x = (Integer) Emu.of(player, "posX");
        int score = (Integer) Emu.get("score");

        MIDletBridge.getMIDletAccess().pauseApp();
        // The first sleep lets frames already under way finish, so the counter read after it must
        // stay put over the second.
        Thread.sleep(300); // the loop's last calls run out
        int frames = (Integer) Emu.get("frameCounter");
        Thread.sleep(300);
        assertEquals(frames, (Integer) Emu.get("frameCounter"), "the loop has stopped");
        assertFalse(musicPlays());

        Object screen = Emu.get("instance");
        // GameScreen comes from the MIDlet's class loader, so showNotify is reached by reflection
        // and run on the event thread.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                screen.getClass().getMethod("showNotify").invoke(screen);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        Emu.sync();
        Emu.tick(2);
        assertEquals(70, Emu.screen(), "back on the pause dialog");
        assertEquals(x, (Integer) Emu.of(player, "posX"));
        assertEquals(score, (Integer) Emu.get("score"));
        Emu.press(-5); // continue
        Emu.tick(3);
        assertEquals(68, Emu.screen());
        assertEquals("", Emu.whoopsies());
    }
}
