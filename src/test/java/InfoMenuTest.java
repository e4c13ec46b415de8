import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The info menu (89/90), its moves list pages (99/100), help text (88) and training (92/91/93). */
class InfoMenuTest {
    static final int WHITE = 0xFFFFFF, YELLOW = 0xFFFF00;
    String[] labels;

    /** DDApp from its start to the info menu: language, then main-menu row 2. */
    void toInfoMenu() {
        Emu.start();
        Emu.waitScreen(87);
        Emu.press(-5);
        Emu.waitScreen(76);
        Emu.press(-2);
        Emu.press(-2);
        Emu.press(-5);
        Emu.waitScreen(90);
        labels = (String[]) Emu.get("labels");
        Emu.waitText(labels[27], 88, 74, 17, YELLOW);
    }

    @AfterEach
    void nothingCaught() {
        assertEquals("", Emu.whoopsies());
        assertTrue(Emu.uncaught.isEmpty(), Emu.uncaught.toString());
    }

    @Test
    void movesListPagesAndHelpTextShowTheirLabels() {
        toInfoMenu();
        Emu.press(-5); // row 0: moves list
        Emu.waitScreen(100);
        for (int page = 0; page <= 5; page++) { // down turns the pages; after the fifth comes the first
            Emu.waitText(labels[137], 88, 74, 17, YELLOW);
            for (int i = 0; i < 5; i++) Emu.waitText(labels[143 + 6 * (page % 5) + i], 88, 92 + 18 * i, 17, WHITE);
            Emu.press(-2);
        }
        Emu.press(-3); // left: back a page
        Emu.waitText(labels[143], 88, 92, 17, WHITE);
        Emu.press(-7);
        Emu.waitScreen(90);
        Emu.waitText(labels[27], 88, 74, 17, YELLOW);

        Emu.press(-2);
        Emu.press(-5); // row 1: help text
        Emu.waitScreen(88);
        for (int i = 0; i < 6; i++) Emu.waitText(labels[31 + i], 88, 74 + 18 * i, 17, WHITE);
        Emu.press(-7);
        Emu.waitScreen(90);
        Emu.waitText(labels[28], 88, 92, 17, YELLOW);
        Emu.press(-7);
        Emu.waitScreen(76);
        Emu.waitText(labels[12], 88, 110, 17, YELLOW);
    }

    /** From the info menu, row 2: the training scene loads (92, 91) and runs (93). */
    void toTraining() {
        toInfoMenu();
        Emu.press(-2);
        Emu.press(-2);
        Emu.press(-5);
        Emu.waitFor(() -> Emu.screen() == 93, 8000);
    }

    static int field(Object entry, String name) {
        return (Integer) Emu.of(entry, name);
    }

    @Test
    void trainingShowsItsInstructionPagesAndTheFighterWalks() {
        toTraining();
        for (int page = 0; page <= 7; page++) { // confirm turns the 7 pages, then the first again
            int first = 39 + 5 * (page % 7) - (page % 7 == 6 ? 1 : 0);
            for (int i = 0; i < 4; i++) Emu.waitText(labels[first + i], 18, 36 + 18 * i, 20, WHITE);
            Emu.press(-5);
        }
        Object player = Emu.get("playerSprite");
        int x = field(player, "posX");
        Emu.display().keyPressed('5'); // right
        Emu.waitFor(() -> field(player, "posX") > x + 10, 3000);
        Emu.display().keyReleased('5');
        int right = field(player, "posX");
        Emu.display().keyPressed('4'); // left
        Emu.waitFor(() -> field(player, "posX") < right - 10, 3000);
        Emu.display().keyReleased('4');
        Emu.press(-7);
        Emu.waitScreen(90);
        Emu.waitText(labels[29], 88, 110, 17, YELLOW); // back keeps the training row
    }

    /** Rule of the fighter's moves: a jump from standing is a short leap ahead that lands. */
    @Test
    void aJumpIsAShortLeapThatLands() {
        toTraining();
        Object player = Emu.get("playerSprite");
        int x = field(player, "posX"), y = field(player, "posY");
        Emu.press('2');
        assertEquals(9, field(player, "key"), "airborne");
        Emu.waitFor(() -> field(player, "key") == 1, 5000);
        assertEquals(y, field(player, "posY"));
        int leap = field(player, "posX") - x;
        assertTrue(leap > 0 && leap < 80, "leap of " + leap + " px");
    }
}
