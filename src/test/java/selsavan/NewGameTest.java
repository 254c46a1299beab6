/*
 * Collects two crackers, saves by going back to the menu, then picks New Game again. This must
 * replace the save with a fresh level 1: three lives, ten crackers left and nothing collected.
 */
package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 3: New Game drops the saved game and starts level 1 afresh. */
public class NewGameTest {
    @Test
    public void dropsTheSaveAndStartsLevelOne() throws Exception {
        start();
        PlayCanvas first = newGame();
        hold(KEY_6, "two crackers", () -> num(first, "itemsLeft") == 8);
        standing(first);
        int left = num(first, "itemsLeft");
        backToMenu();
        // Byte 12 of the save is the count of crackers left, here 8.
        assertEquals(left, save()[12]);
        PlayCanvas level = newGame();
        assertEquals(1, num(level, "level"));
        assertEquals(3, num(level, "lives"));
        assertEquals(10, num(level, "itemsLeft"));
        // All 11 collected flags are cleared.
        assertArrayEquals(new byte[11], (byte[]) get(level, "collected"));
        byte[] save = save();
        assertEquals(1, save[2]);
        assertEquals(10, save[12]);
    }
}
