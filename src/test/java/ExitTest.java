import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;

import org.microemu.MIDletBridge;

/** The menu's exit saves, stops the loop and the players, and destroys the MIDlet. */
class ExitTest {

    private static Class<?> game;

    /** A static of this run's GameScreen (after the exit Emu.get would ask the launcher's loader). */
    private static Object get(String name) throws ReflectiveOperationException {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    void exitSavesClosesThePlayersAndDestroysTheMidlet() throws Exception {
        MIDlet app = Emu.start();
        game = Emu.game("GameScreen");
        Emu.waitScreen(87);
        Emu.press(-2); // Français: chosen here, saved by nothing before the exit
        Emu.press(-5);
        Emu.waitScreen(76);
        assertEquals(0, Emu.save()[16]);
        for (int i = 0; i < 5; i++) Emu.press(-2);
        Emu.display().keyPressed(-5);
        Emu.display().keyReleased(-5);

        Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != app, 5000);
        assertEquals(107, (Integer) Emu.of(get("gameState"), "key"));
        assertEquals(1, Emu.save()[16]);
        Player[] players = (Player[]) get("players");
        for (int i = 0; i < players.length; i++)
            assertTrue(players[i] == null || players[i].getState() == Player.CLOSED, "player " + i);
        Thread.sleep(300); // the loop's last calls run out
        int frames = (Integer) get("frameCounter");
        Thread.sleep(300);
        assertEquals(frames, (Integer) get("frameCounter"), "the loop has stopped");
        assertEquals("", Emu.whoopsies());
        assertTrue(Emu.uncaught.isEmpty(), Emu.uncaught.toString());
    }
}
