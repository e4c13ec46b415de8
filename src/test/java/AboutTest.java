/*
 * Reads the version line of the built JAD, walks down three main-menu rows to the about screen
 * (94), and checks that the game reports that same version and that left flips between two
 * differently drawn pages.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The about screen has two pages, and the version from the JAD reaches the game. */
class AboutTest {

    @Test
    void leftFlipsBetweenTwoPagesAndTheVersionComesFromTheJad() throws Exception {
        // substring(15) drops the 15 characters of "MIDlet-Version:", leaving the value once
        // trimmed.
        String jad = Files.readAllLines(Paths.get("target/dd.jad")).stream()
                .filter(l -> l.startsWith("MIDlet-Version:")).findFirst().get().substring(15).trim();
        assertEquals("1.0.0", jad);
        Emu.start();
        Emu.waitScreen(87);
        Emu.press(-5);
        Emu.waitScreen(76);
        for (int i = 0; i < 3; i++) Emu.press(-2);
        Emu.press(-5);
        Emu.tick(1);
        assertEquals(94, Emu.screen());
        assertEquals(jad, Emu.game("GameScreen").getMethod("getAppVersion").invoke(null));
        int[][] pages = new int[3][];
        // Three captures: after two presses of left the first page is back, so state reads 0, 1,
        // 0.
        for (int p = 0; p < 3; p++) {
            assertEquals(p % 2, (Integer) Emu.of(Emu.get("gameState"), "state"));
            pages[p] = Emu.pixels(0, 70, 176, 138);
            Emu.press(-3);
            Emu.tick(1);
        }
        assertFalse(Arrays.equals(pages[0], pages[1]), "the second page shows other text");
        assertArrayEquals(pages[0], pages[2], "and left again shows the first page");
        assertEquals("", Emu.whoopsies());
    }
}
