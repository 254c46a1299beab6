/*
 * Finishes level 1 with no stored best and types initials with the keys. The test checks each
 * change on screen and then that the stored record holds them with the exact play time.
 */
package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 14: a time under the stored best asks for three initials and stores them with the time. */
public class NewRecordTest {
    /**
     * Taps one key and waits until the three-letter initials read as expected, spaces marking
     * empty positions.
     */
    private static void key(PlayCanvas level, int key, String shown) {
        tap(key);
        waitFor("'" + shown + "' shown", () -> shown.equals(get(level, "initials")));
    }

    @Test
    public void storesTheInitialsWithTheTime() throws Exception {
        start();
        PlayCanvas level = newGame();
        finish(level);
        waitFor("the name entry", () -> level.enteringName == 1);
        long time = level.playTime;
        // UP moves the letter on from A to B to C.
        key(level, UP, "B  ");
        key(level, UP, "C  ");
        // The left soft key accepts a letter and starts the next position on the same letter.
        key(level, LEFT_SOFT, "CC ");
        key(level, DOWN, "CB ");
        key(level, DOWN, "CA ");
        // DOWN goes back a letter, wrapping from A to Z.
        key(level, DOWN, "CZ ");
        key(level, LEFT_SOFT, "CZZ");
        // The right soft key steps back one position and clears the one left.
        key(level, RIGHT_SOFT, "CZ ");
        key(level, UP, "CA ");
        key(level, LEFT_SOFT, "CAA");
        // A fourth left soft tap, after the third letter, stores the record and moves on.
        tap(LEFT_SOFT);
        play(level);
        assertEquals("CAA " + time, best(1));
    }
}
