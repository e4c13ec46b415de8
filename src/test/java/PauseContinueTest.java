import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Pause dialog and quit yes/no; continue countdown, game over and the high-score table. */
class PauseContinueTest {
    static final int WHITE = 0xFFFFFF, YELLOW = 0xFFFF00, RED = 0xFF0000;
    String[] labels;
    int lh;

    /** DDApp from its start to the running stage 1: language, menu row 0 (new game), fighter. */
    void toStage() {
        Emu.start();
        Emu.waitScreen(87);
        Emu.press(-5);
        Emu.waitScreen(76);
        Emu.press(-5);
        Emu.waitFor(() -> Emu.screen() == 98 || Emu.screen() == 83, 8000);
        if (Emu.screen() == 83) Emu.press(-5); // a saved stage from an earlier test: new game
        Emu.waitScreen(98);
        Emu.press(-5);
        Emu.waitFor(() -> Emu.screen() == 68, 20000);
        labels = (String[]) Emu.get("labels");
        lh = (Integer) Emu.get("lineHeight");
    }

    static int timer() {
        return (Integer) Emu.get("roundTime");
    }

    @AfterEach
    void nothingCaught() {
        assertEquals("", Emu.whoopsies());
        assertTrue(Emu.uncaught.isEmpty(), Emu.uncaught.toString());
    }

    @Test
    void pauseSetsTheSoundModeResumesAndQuitsToTheMenus() {
        toStage();
        int top = 208 - (lh * 3 + 5) >> 1;
        Emu.press(-6);
        Emu.waitScreen(70);
        int mode = (Integer) Emu.get("mode");
        Emu.waitText(labels[94], 88, top, 17, WHITE);
        Emu.waitText(labels[95 + mode], 88, top + lh, 17, YELLOW);
        int time = timer(); // read once a paused frame is drawn: the tick that paused still counted
        Emu.press(-3); // left on row 0: the previous sound mode
        int left = (mode + 2) % 3;
        assertEquals(left, Emu.get("mode"));
        Emu.waitText(labels[95 + left], 88, top + lh, 17, YELLOW);
        assertEquals(time, timer(), "the stage stands still while paused");
        Emu.press(-7);
        Emu.waitScreen(68);
        Emu.waitFor(() -> timer() < time, 3000);
        assertEquals(left, Emu.get("mode"));

        Emu.press(-6);
        Emu.waitScreen(70);
        Emu.press(-2); // row 1: quit game?
        Emu.waitText(labels[98], 88, top + 2 * lh, 17, YELLOW);
        Emu.press(-5);
        Emu.waitScreen(84);
        Emu.waitText(labels[98], 88, top, 17, WHITE);
        Emu.waitText(labels[100], 88, top + 2 * lh, 17, YELLOW); // "no" comes preselected
        Emu.press(-7);
        Emu.waitScreen(70); // back: the dialog again, on the quit row
        Emu.waitText(labels[98], 88, top + 2 * lh, 17, YELLOW);
        Emu.press(-5);
        Emu.waitScreen(84);
        Emu.press(-5); // no
        Emu.waitScreen(68);
        int resumed = timer();
        Emu.waitFor(() -> timer() < resumed, 3000);

        Emu.press(-6);
        Emu.waitScreen(70);
        Emu.press(-2);
        Emu.press(-5);
        Emu.waitScreen(84);
        Emu.press(-2);
        Emu.waitText(labels[99], 88, top + lh, 17, YELLOW);
        Emu.press(-5); // yes
        Emu.waitFor(() -> Emu.screen() == 76, 10000);
    }

    /** The last life runs out: lives 0, and the round timer at its last tick. */
    static void loseLastLife(int score) {
        Emu.serially(() -> {
            Emu.set("livesLeft", (byte) 0);
            Emu.set("score", score);
            Emu.set("roundTime", 1);
        });
    }

    @Test
    void lastLifeLostOffersAContinueThenGameOverAndTheHighScores() {
        toStage();
        loseLastLife(0);
        Emu.waitScreen(69);
        Object screen = Emu.get("gameState");
        int credits = (Byte) Emu.get("continues");
        String[] digits = (String[]) Emu.get("digitLabels");
        int x = 176 - textWidth(labels[182]) >> 1;
        Emu.waitText(labels[182], x - 2, 77, 20, WHITE);
        Emu.waitText(labels[100], 88, 131, 17, YELLOW); // "no" preselected
        Emu.waitText(digits[8], x + textWidth(labels[182]), 77, 20, WHITE); // the countdown runs
        Emu.waitText(digits[7], x + textWidth(labels[182]), 77, 20, WHITE);
        Emu.press(-2);
        Emu.waitText(labels[99], 88, 113, 17, YELLOW);
        Emu.press(-5); // yes: continue
        Emu.waitScreen(68);
        assertEquals(credits - 1, (byte) Emu.get("continues"));
        assertEquals(2, (byte) Emu.get("livesLeft"));
        Object player = Emu.get("playerSprite");
        Emu.waitFor(() -> (Integer) Emu.of(player, "key") == 1 && (Integer) Emu.of(player, "health") > 0, 5000);
        int time = timer();
        Emu.waitFor(() -> timer() < time, 3000);

        loseLastLife(12345);
        Emu.waitScreen(69);
        Emu.waitFor(() -> Emu.screen() == 81, 15000); // no key: the countdown runs out, then 80
        Emu.waitFor(() -> (Integer) Emu.of(screen, "state") > 5, 3000);
        Emu.press(-5);
        Emu.waitScreen(96);
        assertEquals(12345, ((int[]) Emu.get("gameVars"))[10]);
        Emu.waitText(labels[187], 88 - 5 * (Integer) Emu.get("charWidth"), 92, 20, RED);
        Emu.press(-5);
        Emu.waitFor(() -> Emu.screen() == 76, 10000);
    }

    /** Rule of the countdown: "yes" confirmed on its last tick continues, as on any other tick. */
    @Test
    void continuingOnTheLastTickOfTheCountdownResumesTheStage() {
        toStage();
        loseLastLife(0);
        Emu.waitScreen(69);
        Object screen = Emu.get("gameState");
        int credits = (Byte) Emu.get("continues");
        Emu.press(-2);
        Emu.waitFor(() -> (Integer) Emu.of(screen, "state") == 1, 10000);
        Emu.press(-5);
        assertEquals(68, Emu.screen());
        assertEquals(credits - 1, (byte) Emu.get("continues"));
    }

    static int textWidth(String s) {
        return javax.microedition.lcdui.Font.getFont(0, 0, 8).stringWidth(s);
    }
}
