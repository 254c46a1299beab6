package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 15: touching a monster plays the death, costs a life and restarts the level from the save. */
public class MonsterTest {
    @Test
    public void costsALifeAndRestartsFromTheSave() {
        start();
        PlayCanvas level = newGame();
        press(KEY_6);
        waitFor("the monster", () -> num(level, "playerdestroyed") == 1);
        release(KEY_6);
        PlayCanvas restarted = play(level);
        assertEquals(3, num(restarted, "lives"));
        assertEquals(1, num(restarted, "gotIt"));
        assertEquals(0, num(restarted, "itemsLeft"));
        assertEquals(1, num(restarted, "exitOpen"));
        assertEquals(3, save()[3]);
    }
}
