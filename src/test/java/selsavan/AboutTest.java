/*
 * Walks the menu three steps right from item 1 to About, opens it with 5, and checks that the
 * right soft key brings the menu back with its cursor still on item 4.
 */
package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 7: About opens and the right soft key goes back. */
public class AboutTest {
    @Test
    public void opensAndGoesBack() {
        start();
        SelsavanCanvas menu = menu();
        for (int step = 0; step < 3; step++) {
            tap(KEY_6);
        }
        tap(KEY_5);
        waitFor("About open", () -> num(menu, "screenState") == 4);
        // A 6 pressed while About is open must not move the menu cursor, which the final check of
        // index 4 confirms.
        tap(KEY_6);
        tap(RIGHT_SOFT);
        waitFor("the menu", () -> num(menu, "screenState") == 1);
        assertEquals(4, num(menu, "menuIndex"));
    }
}
