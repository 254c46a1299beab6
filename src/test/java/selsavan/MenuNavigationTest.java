/*
 * From item 1, 6 steps right through items 2 to 6 and wraps to 1, and 4 steps back the other way.
 * The left soft key opens the current item, About on 4, and 5 opens Instructions on 3.
 */
package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 2: 4 and 6 step round the menu, skipping Resume Game without a save; 5 or a soft key opens. */
public class MenuNavigationTest {
    @Test
    public void stepsRoundTheItemsAndOpensOne() {
        start();
        SelsavanCanvas menu = menu();
        for (int expected : new int[] {2, 3, 4, 5, 6, 1}) {
            tap(KEY_6);
            waitFor("item " + expected, () -> num(menu, "menuIndex") == expected);
        }
        // Left from item 1 wraps round to item 6.
        for (int expected : new int[] {6, 5, 4}) {
            tap(KEY_4);
            waitFor("item " + expected, () -> num(menu, "menuIndex") == expected);
        }
        tap(LEFT_SOFT);
        waitFor("About open", () -> num(menu, "screenState") == 4);
        // Back from About, one step left to item 3 and then 5 opens Instructions.
        tap(RIGHT_SOFT);
        tap(KEY_4);
        tap(KEY_5);
        waitFor("Instructions open", () -> num(menu, "screenState") == 3);
        assertNull(midlet.playCanvas);
    }
}
