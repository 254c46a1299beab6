package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 5: the best time table scrolls between its limits with 8 and 2; the right soft key goes back. */
public class BestTimeTest {
    @Test
    public void scrollsTheTableAndGoesBack() {
        start();
        SelsavanCanvas menu = menu();
        tap(KEY_6);
        tap(KEY_5);
        waitFor("Best Time open", () -> num(menu, "screenState") == 2 && get(menu, "panelImage") != null);
        hold(KEY_8, "the bottom", () -> num(menu, "scrollY") == -50);
        hold(KEY_2, "the top", () -> num(menu, "scrollY") == 30);
        tap(RIGHT_SOFT);
        waitFor("the menu", () -> num(menu, "screenState") == 1);
        assertTrue(playing(menu, "music"));
    }
}
