import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Each row of the main menu opens its screen, and back returns to the menu on that row. */
class MainMenuTest {

    private static int row() {
        return (Integer) Emu.of(Emu.get("gameState"), "state");
    }

    @Test
    void eachRowOpensItsScreenAndBackReturnsWithTheRowKept() {
        Emu.start();
        Emu.waitScreen(87);
        Emu.press(-5);
        Emu.waitScreen(76);
        // rows 106 new game (no save: fighter select 98), 85 settings (86), 89 info (90),
        // 94 about, 95 high scores (96); row 5, 107 exit, is ExitTest's
        int[] opened = {98, 86, 90, 94, 96};
        for (int r = 0; r < opened.length; r++) {
            for (int i = 0; i < r; i++) Emu.press(-2);
            assertEquals(r, row());
            Emu.press(r % 2 == 0 ? -5 : -6);
            Emu.tick(1);
            assertEquals(opened[r], Emu.screen(), "row " + r);
            Emu.press(-7);
            Emu.waitScreen(76);
            Emu.tick(1);
            assertEquals(r, row(), "back from " + opened[r]);
            for (int i = r; i < opened.length; i++) Emu.press(-2);
            Emu.press(-2);
            assertEquals(0, row(), "down wraps after the last row");
        }
        assertEquals("", Emu.whoopsies());
    }
}
