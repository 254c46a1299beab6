/*
 * Free Tour plays level 2 alone: finishing it goes straight back to the menu.
 */
package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 9: Free Tour plays one unlocked level, then returns to the menu. */
public class FreeTourTest {
    @Test
    public void playsOneLevelThenReturnsToTheMenu() throws Exception {
        start();
        unlock(2);
        freeTour(2);
        PlayCanvas level = play(null);
        assertEquals(2, num(level, "level"));
        finish(level);
        SelsavanCanvas menu = menu();
        assertEquals(1, num(menu, "screenState"));
        // Free Tour asks for no initials and writes no saved game.
        assertEquals(0, num(level, "enteringName"));
        assertNull(save());
        // The recorded best for level 2 stays at ABC 1000.
        assertEquals("ABC 1000", best(2));
    }
}
