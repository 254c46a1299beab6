/*
 * Pausing with a soft key stops the clock thread and freezes the play time. The three-entry pause
 * menu wraps both ways, and Resume restarts the clock and movement. Back to Menu saves the game
 * with the current play time.
 */
package selsavan;

import java.nio.ByteBuffer;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 16: a soft key pauses the play and the clock; Resume goes on; Back to Menu saves the game. */
public class PauseTest {
    /**
     * Taps a key and waits until the given pause entry is highlighted.
     */
    private static void step(PlayCanvas level, int key, int highlighted) {
        tap(key);
        waitFor("entry " + highlighted, () -> num(level, "menu") == highlighted);
    }

    @Test
    public void pausesResumesAndGoesBackToTheMenu() {
        start();
        PlayCanvas level = newGame();
        waitFor("a second", () -> level.playTime >= 1000);
        tap(RIGHT_SOFT);
        waitFor("the clock stopped", () -> !((Thread) get(level, "clockThread")).isAlive());
        long time = level.playTime;
        // 8 moves down and wraps from the last entry to the first, and UP and 2 both move up,
        // wrapping the other way.
        step(level, KEY_8, 1);
        step(level, KEY_8, 2);
        step(level, KEY_8, 0);
        step(level, UP, 2);
        step(level, KEY_2, 1);
        step(level, KEY_2, 0);
        assertEquals(1, num(level, "pause"));
        assertEquals(time, level.playTime);
        // 5 on the first entry resumes play.
        tap(KEY_5);
        waitFor("the clock going on", () -> level.playTime > time);
        hold(KEY_6, "a walk", () -> num(level, "playerX") > 48);
        tap(LEFT_SOFT);
        step(level, DOWN, 1);
        tap(KEY_5);
        SelsavanCanvas menu = menu();
        assertEquals(1, num(menu, "hasSave"));
        // Bytes 4 to 11 of the save, read as a big-endian long, must equal the play time when the
        // game was left.
        assertEquals(level.playTime, ByteBuffer.wrap(save()).getLong(4));
    }
}
