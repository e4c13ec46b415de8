/*
 * Plays stage 1 in the emulator: a held key walks the fighter and a pressed one punches. The test
 * then beats the first camera segment's enemies in bucket 2, checking that each death lowers
 * killsLeft and spawns the next, until the counter runs out and cameraSegment advances.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The fighter walks and fights in stage 1; its first camera segment is released by its kills. */
class PlayStageTest {

    @Test
    void theFighterWalksAndHitsTheSegmentsEnemiesDownAndTheirKillsReleaseTheCamera() {
        Emu.start();
        Emu.newGame(0);
        Object player = Emu.get("playerSprite");
        int x = Emu.num(player, "posX");
        Emu.hold('5');
        Emu.tick(3);
        assertEquals(1, Emu.num(player, "action"), "walking");
        Emu.hold(0);
        Emu.tick(2);
        assertTrue(Emu.num(player, "posX") > x, "walked right");
        assertEquals(0, Emu.num(player, "action"), "idle again");
        Emu.press('3');
        assertEquals(3, Emu.num(player, "action"), "punching");

        assertEquals(2, Emu.get("killsLeft"), "kills to make in the first segment");
        Object first = Emu.actors(2).get(0);
        int health = Emu.num(first, "health");
        Emu.serially(() -> {         // not this test's point: its fighting back (0x20: no steering)
            Emu.put(first, "input", 0);
            Emu.put(first, "stateFlags", Emu.num(first, "stateFlags") | 0x20);
        });
        // The first fight ends at the first hit, health below the value read before; the second
        // waits until the enemy leaves bucket 2.
        Emu.fight(first, () -> Emu.num(first, "health") < health, 30000);
        Emu.fight(first, () -> !Emu.actors(2).contains(first), 30000);
        // killsLeft started at 2, so one death leaves 1 while cameraSegment stays 0; the message
        // is built only on failure.
        assertEquals(1, Emu.get("killsLeft"), () -> "screen " + Emu.screen() + ", player health " + Emu.num(player, "health"));
        assertEquals(0, Emu.get("cameraSegment"));
        assertEquals(1, Emu.actors(2).size(), "its death spawned the next enemy");
        Object second = Emu.actors(2).get(0);
        Emu.serially(() -> {         // not this test's point: a long fight, its fighting back (0x20: no steering)
            // Health 1 keeps the second fight short.
            Emu.put(second, "health", 1);
            Emu.put(second, "input", 0);
            Emu.put(second, "stateFlags", Emu.num(second, "stateFlags") | 0x20);
        });
        Emu.fight(second, () -> !Emu.actors(2).contains(second), 30000);
        assertEquals(68, Emu.screen());
        assertEquals(1, Emu.get("cameraSegment"), "the counter ran out: the camera's next segment");
        Emu.hold('5');
        // Walking right must take cameraX beyond cameraBounds[0][2] less 176 within 5 s, or
        // waitFor fails.
        Emu.waitFor(() -> (Integer) Emu.get("cameraX") > ((int[][]) Emu.get("cameraBounds"))[0][2] - 176, 5000);
        Emu.hold(0);
        assertEquals("", Emu.whoopsies());
    }
}
