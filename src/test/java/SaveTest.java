/*
 * Exercises the stored game variables: a start without a record writes DEFAULTS, a record of the
 * wrong length is replaced by them, and changes made in the language list and settings, or a saved
 * stage, are read back by the next start.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The save, RecordStore "ddsav" (17 little-endian ints), and its restore at start. */
class SaveTest {

    /**
     * The 17 values a first start writes; the tests read index 1 as difficulty, 16 as language, 6
     * as the saved stage and 7 as the fighter.
     */
    private static final int[] DEFAULTS = {103, 1, 1, 1, 1, 1, 0, 0, 2, 2, 10000, 7000, 5000, 3000, 1000, 0, 0};

    private static int var(int i) {
        return ((int[]) Emu.get("gameVars"))[i];
    }

    private static String label(int i) {
        return ((String[]) Emu.get("labels"))[i];
    }

    @Test
    void aLanguageAndASettingChangeSurviveARestart() {
        Emu.startWithSave((int[]) null);
        Emu.waitScreen(87);
        String english = label(11);
        Emu.press(-2); // Français
        String french = label(11);
        Emu.press(-5);
        Emu.waitScreen(76);
        Emu.press(-2);
        Emu.press(-5);
        Emu.waitScreen(86);
        Emu.press(-3); // difficulty Normal -> Easy
        Emu.press(-7);
        Emu.waitScreen(76);

        // Unlike startWithSave, start keeps the record the first run stored, so the restart reads
        // French and difficulty 0.
        Emu.start();
        Emu.waitScreen(87);
        Emu.tick(1);
        assertEquals(1, (Integer) Emu.of(Emu.get("gameState"), "state"), "the list opens on the saved language");
        assertEquals(french, label(11));
        assertNotEquals(english, french);
        assertEquals(0, var(1));
        assertEquals("", Emu.whoopsies());
    }

    @Test
    void withoutASaveTheFirstStartWritesTheDefaults() {
        Emu.startWithSave((int[]) null);
        Emu.waitScreen(87);
        assertArrayEquals(DEFAULTS, Emu.save());
        assertEquals(0, (Integer) Emu.of(Emu.get("gameState"), "state"));
    }

    @Test
    void aRecordOfAnotherLengthIsNotLoadedButReplacedByTheDefaults() {
        // The default at index 1 is 1 and this record's is 2, so var(1) being 1 shows the record
        // was ignored.
        Emu.startWithSave(103, 2, 0, 0, 0, 2, 0, 0, 2, 2, 9, 9, 9, 9, 9, 3); // 16 ints
        Emu.waitScreen(87);
        assertArrayEquals(DEFAULTS, Emu.save());
        assertEquals(1, var(1));
    }

    @Test
    void aSavedStageIsOfferedAndContinuedWithItsFighter() {
        // stage 2 (index 1) with the second fighter, 1 continue and 3 lives
        Emu.startWithSave(103, 1, 1, 1, 1, 1, 1, 1, 1, 3, 10000, 7000, 5000, 3000, 1000, 0, 0);
        Emu.waitScreen(87);
        Emu.press(-5);
        Emu.waitScreen(76);
        Emu.press(-5);
        Emu.tick(1); // 106 opens 83 when a stage is saved
        assertEquals(83, Emu.screen(), "new game or continue");
        Emu.press(-2);
        Emu.press(-5);
        Emu.waitScreen(78); // stage 2 loads
        Emu.waitFor(() -> Emu.screen() == 68, 15000);
        // Index 6 gives stage 1, and indexes 7 to 9, values 1, 1 and 3, come back as
        // playerCharacter, continues and livesLeft.
        assertEquals(1, (Integer) Emu.get("stage"));
        assertEquals((byte) 1, (Byte) Emu.get("playerCharacter"));
        assertEquals((byte) 1, (Byte) Emu.get("continues"));
        assertEquals((byte) 3, (Byte) Emu.get("livesLeft"));
        assertEquals("", Emu.whoopsies());
    }
}
