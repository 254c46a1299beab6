/*
 * Finishes level 1 with no stored best, enters three initials, and checks that level 2 starts with
 * the lives kept and the game saved with its clock at zero.
 */
package selsavan;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 13: walking into the open exit completes the level; the next one starts with the game saved. */
public class FinishLevelTest {
    @Test
    public void startsTheNextLevelSaved() throws Exception {
        start();
        PlayCanvas first = newGame();
        finish(first);
        assertEquals(0, num(first, "gameOver"));
        waitFor("the name entry", () -> first.enteringName == 1);
        // Each left soft tap accepts a letter and moves the entry position on: 2, 3, then 4 after
        // the last one.
        for (int letter = 2; letter <= 4; letter++) {
            int position = letter;
            tap(LEFT_SOFT);
            waitFor("letter " + letter, () -> num(first, "initialPos") == position);
        }
        PlayCanvas second = play(first);
        assertEquals(2, num(second, "level"));
        // Four lives, because the extra life from level 1 is kept.
        assertEquals(4, num(second, "lives"));
        assertEquals(10, num(second, "itemsLeft"));
        byte[] save = save();
        assertEquals(2, save[2]);
        assertEquals(4, save[3]);
        // Bytes 4 to 11 hold the play time, which is all zero at the start of the new level.
        assertArrayEquals(new byte[8], Arrays.copyOfRange(save, 4, 12));
    }
}
