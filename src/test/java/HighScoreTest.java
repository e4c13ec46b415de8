import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The high score screen shows the five best scores of the save. */
class HighScoreTest {

    @Test
    void theScoresOfTheSaveAreShownOneARow() {
        // a saved game's record; its scores have 6, 5, 4, 3 and 2 digits
        int[] scores = {987654, 87654, 7654, 654, 54};
        int[] save = {103, 1, 1, 1, 1, 1, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(scores, 0, save, 10, 5);
        Emu.startWithSave(save);
        Emu.waitScreen(87);
        Emu.press(-5);
        Emu.waitScreen(76);
        for (int i = 0; i < 4; i++) Emu.press(-2);
        Emu.press(-5); // 95 sets up 96, whose first frame draws the scores
        Emu.tick(2);
        assertEquals(96, Emu.screen());
        // drawNumber puts digit i (from the right) in cell 6 - i of width w from x = 88 - w
        int w = (Integer) Emu.get("charWidth");
        int h = (Integer) Emu.get("lineHeight");
        for (int row = 0; row < 5; row++) {
            StringBuilder cells = new StringBuilder();
            for (int cell = 0; cell < 7; cell++) {
                boolean lit = false;
                for (int p : Emu.pixels(88 - w + cell * w, 74 + (row + 1) * 18, w, h)) lit |= p >> 16 == (p >> 8 & 255) && p >> 16 > 128 && (p & 255) == 0; // yellow text
                cells.append(lit ? '#' : '.');
            }
            int digits = String.valueOf(scores[row]).length();
            assertEquals(".......".substring(digits) + "#######".substring(7 - digits), cells.toString(), "row " + row);
        }
        assertEquals("", Emu.whoopsies());
    }
}
