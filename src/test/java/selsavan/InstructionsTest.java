package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 6: the instructions scroll between their limits with 8 and 2; the right soft key goes back. */
public class InstructionsTest {
    @Test
    public void scrollsTheTextAndGoesBack() {
        start();
        SelsavanCanvas menu = menu();
        tap(KEY_6);
        tap(KEY_6);
        tap(KEY_5);
        waitFor("Instructions open", () -> num(menu, "screenState") == 3);
        hold(KEY_8, "the bottom", () -> num(menu, "scrollY") == -42);
        hold(KEY_2, "the top", () -> num(menu, "scrollY") == 30);
        tap(RIGHT_SOFT);
        waitFor("the menu", () -> num(menu, "screenState") == 1);
    }
}
