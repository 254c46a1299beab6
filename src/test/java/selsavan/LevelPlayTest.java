/*
 * Free Tour on level 5 shows a title first, while start is 0, and then plays. The test pans the
 * camera down with 8, walks right until the view scrolls, and makes an upward jump and two side
 * jumps. It then checks that the clock counts.
 */
package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 11: the level title, then walking, jumping, the camera, scrolling and the clock. */
public class LevelPlayTest {
    @Test
    public void walksJumpsScrollsAndCounts() throws Exception {
        start();
        unlock(5);
        freeTour(5);
        waitFor("the level title", () -> midlet.playCanvas != null);
        PlayCanvas level = midlet.playCanvas;
        assertEquals(0, num(level, "start"));
        assertEquals(5, num(level, "level"));
        play(null);
        // After the title the view moves to row 18 around the player.
        waitFor("the view turned up to the player", () -> num(level, "viewRow") == 18);
        // Holding 8 moves the camera down one row, and it goes back once the key is released.
        hold(KEY_8, "the camera down", () -> num(level, "viewRow") == 19);
        waitFor("the camera back", () -> num(level, "viewRow") == 18);

        int x = num(level, "playerX");
        // A walk right far enough scrolls the view by two columns.
        hold(KEY_6, "a walk right", () -> num(level, "viewCol") == 2);
        standing(level);
        assertTrue(num(level, "playerX") > x);
        // During the jump the height goes above 48, and the player lands back at 48.
        hold(KEY_2, "a jump up", () -> num(level, "playerY") > 48);
        standing(level);
        assertEquals(48, num(level, "playerY"));
        x = num(level, "playerX");
        // Status 4 marks a sideways jump in progress.
        hold(KEY_3, "a jump right", () -> num(level, "status") == 4);
        standing(level);
        assertTrue(num(level, "playerX") > x);
        x = num(level, "playerX");
        hold(KEY_1, "a jump left", () -> num(level, "status") == 4);
        standing(level);
        assertTrue(num(level, "playerX") < x);
        waitFor("two seconds on the clock", () -> level.playTime >= 2000);
    }
}
