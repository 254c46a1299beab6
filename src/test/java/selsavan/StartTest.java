package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 1: the title menu with music, and ten placeholder best times on the first run. */
public class StartTest {
    @Test
    public void opensTheTitleMenuWithMusicAndPlaceholderTimes() throws Exception {
        start();
        SelsavanCanvas menu = menu();
        assertEquals(1, num(menu, "screenState"));
        assertEquals("New Game", ((String[]) get(menu, "menuItems"))[num(menu, "menuIndex")]);
        assertTrue(playing(menu, "music"));
        for (int level = 1; level <= 10; level++) {
            assertEquals("AAA 720000", best(level));
        }
    }
}
