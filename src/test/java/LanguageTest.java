/*
 * Drives the first-start language list in the emulator: each down press changes gameVars[16] and
 * the menu labels at once, the list wraps after five languages, and confirming walks the loading
 * screens to the main menu with the chosen labels kept.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

/** The language list at first start switches the labels live and leads to the main menu. */
class LanguageTest {

    private static List<String> menuLabels() {
        // The end index is exclusive: labels 10 to 15, six entries.
        return Arrays.asList(Arrays.copyOfRange((String[]) Emu.get("labels"), 10, 16));
    }

    @Test
    void downSwitchesTheLabelsThroughAllFiveLanguagesAndConfirmReachesTheMainMenu() {
        Emu.start();
        Emu.waitScreen(87);
        List<List<String>> seen = new ArrayList<>();
        for (int lang = 0; lang < 5; lang++) {
            assertEquals(lang, ((int[]) Emu.get("gameVars"))[16]);
            seen.add(menuLabels());
            Emu.press(-2);
        }
        assertEquals(5, new HashSet<>(seen).size(), "each language has its own labels: " + seen);
        assertEquals(seen.get(0), menuLabels(), "down wraps from the last language to the first");
        // Three downs from language 0 select language 3, compared with seen.get(3) once the menu
        // is open.
        Emu.press(-2);
        Emu.press(-2);
        Emu.press(-2); // Deutsch

        Emu.press(-5);
        List<Integer> screens = new ArrayList<>(Collections.singletonList(Emu.screen()));
        // A screen is added only when it differs from the last one added.
        Emu.waitFor(() -> {
            int s = Emu.screen();
            if (s != screens.get(screens.size() - 1)) screens.add(s);
            return s == 76;
        }, 10000);
        assertEquals(71, screens.get(0));
        assertTrue(screens.contains(74), "menu images load on 74: " + screens);
        Emu.tick(1);
        assertEquals(seen.get(3), menuLabels());
        assertEquals("", Emu.whoopsies());
    }
}
