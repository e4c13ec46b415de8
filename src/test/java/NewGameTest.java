import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A new game from the main menu, and a saved stage continued from the menu. */
class NewGameTest {

    /** The colour at the middle of the player's sprite on the screen. */
    private static int fighterColour() {
        Object p = Emu.get("playerSprite");
        int x = Emu.num(p, "posX") - (Integer) Emu.get("cameraX");
        int y = Emu.num(p, "posY") - Emu.num(p, "posZ") + (Integer) Emu.get("cameraOffset") - 24;
        return Emu.pixel(x, y);
    }

    @Test
    void characterSelectStartsStageOneWithTheChosenFighterAndASaveIsContinuedAtItsCheckpoint() {
        Emu.start();
        Emu.waitScreen(87);
        Emu.press(-5);
        Emu.waitScreen(76);
        Emu.press(-5);               // start, no save yet
        Emu.waitScreen(98);
        Emu.press(-4);               // the right arrow: JIMMY
        Emu.press(-5);
        Emu.waitFor(() -> Emu.screen() == 68, 15000);   // through 66, 77 (loading), 67 and the intro 64
        Emu.tick(2);
        assertEquals((byte) 1, Emu.get("playerCharacter"));
        assertEquals(0, Emu.get("stage"));
        assertEquals(1, Emu.num(Emu.get("playerSprite"), "key"));
        assertEquals(0x0000FF, fighterColour(), "JIMMY is drawn with his palette");

        // a save of stage 2 (index 1) past its checkpoint (+3), with BILLY (0)
        Emu.startWithSave(103, 1, 1, 1, 1, 1, 1 + 3, 0, 2, 2, 10000, 7000, 5000, 3000, 1000, 0, 0);
        Emu.waitScreen(87);
        Emu.press(-5);
        Emu.waitScreen(76);
        Emu.press(-5);
        Emu.waitScreen(83);
        Emu.press(-2);               // continue
        Emu.press(-5);
        Emu.waitFor(() -> Emu.screen() == 68, 15000);
        int[] checkpoint = ((int[][]) Emu.get("checkpoints"))[1];
        assertEquals(1, Emu.get("stage"));
        assertEquals((byte) 0, Emu.get("playerCharacter"));
        assertEquals(checkpoint[1], Emu.get("cameraSegment"));
        assertEquals(checkpoint[3], Emu.num(Emu.get("playerSprite"), "posX"));
        Emu.tick(2);
        assertEquals(0xC00000, fighterColour(), "BILLY is drawn with his palette");
        assertEquals("", Emu.whoopsies());
    }
}
