import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** DDApp starts in the emulator and its state machine leaves boot. */
class StartTest {

    @Test
    void theMidletStartsLeavesBootAndDrawsTheLanguageList() {
        assertEquals("DDApp", Emu.start().getClass().getName());
        Emu.waitScreen(87);
        Emu.frames(3);
        assertEquals("", Emu.whoopsies());
        assertTrue(Emu.uncaught.isEmpty(), Emu.uncaught.toString());
    }
}
