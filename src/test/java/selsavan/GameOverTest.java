package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Falling out of the map or passing an hour costs a life; with none left the save is dropped. */
public class GameOverTest {
    @Test
    public void dropsTheSaveWhenNoLivesAreLeft() {
        start();
        PlayCanvas first = newGame();
        hold(KEY_4, "the fall off the left edge", () -> num(first, "dying") == 1);
        PlayCanvas second = play(first);
        assertEquals(2, num(second, "lives"));
        hold(KEY_4, "the second fall", () -> num(second, "dying") == 1);
        PlayCanvas third = play(second);
        assertEquals(1, num(third, "lives"));
        waitFor("an hour passed", () -> {
            third.playTime = 3600001L;
            return num(third, "gameOver") == 1;
        });
        assertEquals(0, num(third, "lives"));
        SelsavanCanvas menu = menu();
        assertNull(save());
        assertEquals(0, num(menu, "hasSave"));
    }
}
