package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 10: once level 10 has a recorded time, the title shows the extra icon. */
public class FinishedMarkTest {
    @Test
    public void showsTheIconOnceLevelTenHasATime() throws Exception {
        start();
        assertEquals(0, num(menu(), "hasSaveIcon"));
        setBest(10, "ABC", 300000);
        newGame();
        SelsavanCanvas menu = backToMenu();
        assertEquals(1, num(menu, "hasSaveIcon"));
        assertNotNull(get(menu, "saveIcon"));
    }
}
