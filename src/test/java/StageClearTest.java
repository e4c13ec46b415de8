import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Each boss's defeat clears its stage; after stage 3 the ending runs and leads back to the menus. */
class StageClearTest {

    @Test
    void eachBossDefeatLeadsToTheNextStageAndTheLastToTheEndingAndTheMenus() {
        Emu.start();
        Emu.newGame(0);
        for (int stage = 0; stage < 3; stage++) {
            assertEquals(stage, Emu.get("stage"));
            int[][] events = (int[][]) Emu.get("eventTable");
            int row = 0;
            while (events[row][1] < 0 || (events[row][4] & 4) == 0) row++;   // the boss: a spawn with flag 4
            Emu.skipTo(row, 24);     // not this test's point: the stage's earlier segments
            Emu.waitFor(() -> boss() != null, 3000);
            Object boss = boss();
            Emu.serially(() -> {       // nor is the boss's fighting back (0x20: no steering)
                Emu.put(boss, "health", 1);
                Emu.put(boss, "input", 0);
                Emu.put(boss, "stateFlags", Emu.num(boss, "stateFlags") | 0x20);
            });
            Emu.fight(boss, () -> false, 60000);
            assertEquals(65, Emu.screen(), "stage clear");
            Emu.press(-5);
            Emu.waitFor(() -> Emu.screen() != 65, 5000);
            if (stage < 2) {
                Emu.waitFor(() -> Emu.screen() == 64, 15000);   // through 77 + stage (loading) and 67
                Emu.skipIntro();
            }
        }
        Emu.waitScreen(103);
        assertEquals(2, Emu.actors(0).stream().filter(a -> Emu.num(a, "key") == 49).count());
        long end = System.currentTimeMillis() + 40000;
        while (Emu.screen() != 76) { // pages, closing scene, 80/81, the high score table 96, 71, 74, 75
            assertTrue(System.currentTimeMillis() < end, "stuck on screen " + Emu.screen());
            int s = Emu.screen();
            if (s == 103 || s == 81 || s == 96) Emu.press(-5);
            Emu.frames(3);
        }
        assertEquals(0, ((int[]) Emu.get("gameVars"))[6], "no stage left to continue");
        assertEquals("", Emu.whoopsies());
    }

    private static Object boss() {
        return Emu.actors(2).stream().filter(a -> (Emu.num(a, "stateFlags") & 16) != 0).findFirst().orElse(null);
    }
}
