/*
 * Holding 6 on level 1 walks over the extra life, which takes the lives from 3 to 4, and then over
 * all ten crackers. The exit must open only after the last cracker, and then the background and
 * music change.
 */
package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 12: walking collects the extra life and the crackers; the tenth opens the exit. */
public class CrackersTest {
    @Test
    public void collectsTheLifeAndOpensTheExit() {
        start();
        PlayCanvas level = newGame();
        press(KEY_6);
        waitFor("the extra life", () -> num(level, "lives") == 4 && num(level, "gotIt") == 1);
        waitFor("the tenth cracker", () -> {
            // This runs on every poll, so the exit opening while any cracker is left fails the
            // test at once.
            assertFalse("exit open early", num(level, "exitOpen") == 1 && num(level, "itemsLeft") > 0);
            return num(level, "itemsLeft") == 0;
        });
        release(KEY_6);
        waitFor("the exit open", () -> num(level, "exitOpen") == 1 && num(level, "imbackground") == 1);
        assertTrue(playing(level, "musicSound"));
        // Ten cracker slots are marked and the eleventh stays 0.
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0}, (byte[]) get(level, "collected"));
    }
}
