import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.jupiter.api.Test;

import com.telrivia.fullscreen.FullCn;

/** The canvas base classes show the whole 176x208 picture and hand every arrow to the game. */
class CanvasTest {

    @Test
    void upAndRightArrowsReachTheGameAndTheWholePictureShows() {
        Emu.start();
        Emu.waitScreen(87);
        Emu.press(-5);
        Emu.waitScreen(76);
        Emu.press(-1);               // up from the first row wraps to the sixth, exit
        assertEquals(5, (Integer) Emu.of(Emu.get("gameState"), "state"));
        Emu.waitText(((String[]) Emu.get("labels"))[15], 88, 164, 17, 0xFFFF00); // all of it inside the buffer
        Emu.press(-2);
        Emu.press(-2);
        Emu.press(-5);
        Emu.waitScreen(86);
        Emu.press(-4);               // right: difficulty 1 -> 2
        Emu.tick(1);
        assertEquals(2, ((int[]) Emu.get("gameVars"))[1]);
        assertEquals("", Emu.whoopsies());

        List<Integer> got = new ArrayList<>();
        FullCn fullCn = new FullCn() {
            public void KEYPRESSED(int keyCode) { got.add(keyCode); }
            protected void paint(Graphics g) { }
        };
        for (int k : new int[] {-1, -4, -59, -62, -26, 53}) fullCn.keyPressed(k);
        assertEquals(Arrays.asList(-1, -4, -1, -5, -20, 53), got);
        assertArrayEquals(new int[] {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE},
                Arrays.stream(new int[] {-1, -2, -3, -4, 54, 53}).map(fullCn::getGameAction).toArray());
        assertEquals(176 * 208, fullCn.getWidth() * fullCn.getHeight());
    }
}
