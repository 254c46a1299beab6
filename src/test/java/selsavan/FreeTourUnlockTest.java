/*
 * Checks that with no recorded times Free Tour starts nothing. Once levels 1, 2, 3, 5 and 6 have
 * times, only levels 1 to 3 open, because level 4 breaks the run. The cursor cannot leave the
 * unlocked entries.
 */
package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Free Tour: only the leading run of recorded levels unlocks, and the cursor stays on it. */
public class FreeTourUnlockTest {
    @Test
    public void unlocksTheLeadingRunOnly() throws Exception {
        start();
        SelsavanCanvas menu = menu();
        tap(KEY_4);
        tap(KEY_5);
        waitFor("free tour", () -> num(menu, "screenState") == 6);
        // With every level locked, 8 and then 5 start nothing, and the right soft key returns with
        // the cursor back on the first entry.
        tap(KEY_8);
        tap(KEY_5);
        tap(RIGHT_SOFT);
        waitFor("the menu", () -> num(menu, "screenState") == 1);
        assertNull(midlet.playCanvas);
        assertEquals(0, num(menu, "selectedLevelX"));

        for (int level : new int[] {1, 2, 3, 5, 6}) {
            setBest(level, "ABC", 1000);
        }
        tap(KEY_5);
        waitFor("free tour", () -> num(menu, "screenState") == 6);
        assertArrayEquals(new byte[] {1, 1, 1, 0, 0, 0, 0, 0, 0, 0}, (byte[]) get(menu, "levelUnlocked"));
        // Four steps down stop at level 3, the last unlocked entry, which is index 2.
        for (int step = 0; step < 4; step++) {
            tap(KEY_8);
        }
        waitFor("the cursor on level 3", () -> num(menu, "selectedLevelX") == 2);
        // A 6 would switch to the column of levels 6 to 10. Those are locked, so selectedLevelY
        // stays 0 while 2 moves the cursor up to level 2.
        tap(KEY_6);
        tap(KEY_2);
        waitFor("the cursor on level 2", () -> num(menu, "selectedLevelX") == 1);
        assertEquals(0, num(menu, "selectedLevelY"));
        tap(KEY_5);
        assertEquals(2, num(play(null), "level"));
    }
}
