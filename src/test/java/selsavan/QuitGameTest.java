package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 8: Quit Game ends the MIDlet once, and the emulator shows its launcher. */
public class QuitGameTest {
    @Test
    public void endsTheMidlet() {
        start();
        SelsavanCanvas menu = menu();
        tap(KEY_4);
        tap(KEY_4);
        waitFor("Quit Game", () -> num(menu, "menuIndex") == 5);
        tap(KEY_5);
        waitFor("the launcher", Phone::ended);
        assertNull(midlet.menuCanvas);
        assertEquals(1, destroyed.get());
        assertEquals(1, num(menu, "stopped"));
    }
}
