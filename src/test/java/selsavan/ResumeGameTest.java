/*
 * Drives the emulator through one save and resume. It plays a new game until seven items are left,
 * presses the right soft key, waits for the clock thread to end, and records the play time, items
 * left and collected flags. Keys 8 and 5 lead back to the title menu, where the cursor must wrap
 * both ways between Resume Game and Free Tour before Resume Game is chosen.
 */
package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 4: Resume Game, offered once a save exists, continues at its level, lives, time and crackers. */
public class ResumeGameTest {
    @Test
    public void continuesTheSavedGame() {
        start();
        PlayCanvas played = newGame();
        hold(KEY_6, "the life and three crackers", () -> num(played, "itemsLeft") == 7);
        standing(played);
        tap(RIGHT_SOFT);
        waitFor("the clock stopped", () -> !((Thread) get(played, "clockThread")).isAlive());
        long time = played.playTime;
        int left = num(played, "itemsLeft");
        byte[] collected = ((byte[]) get(played, "collected")).clone();
        tap(KEY_8);
        tap(KEY_5);
        SelsavanCanvas menu = menu();
        tap(KEY_4);
        // With a save, the cursor starts one below Resume Game, so one KEY_4 reaches index 0.
        waitFor("Resume Game", () -> num(menu, "menuIndex") == 0);
        tap(KEY_4);
        waitFor("wrapped to Free Tour", () -> num(menu, "menuIndex") == 6);
        tap(KEY_6);
        waitFor("wrapped to Resume Game", () -> num(menu, "menuIndex") == 0);
        tap(KEY_5);
        waitFor("the saved level", () -> midlet.playCanvas != null && midlet.playCanvas != played);
        PlayCanvas resumed = midlet.playCanvas;
        assertEquals(time, resumed.playTime);
        assertEquals(1, num(resumed, "level"));
        assertEquals(4, num(resumed, "lives"));
        assertEquals(1, num(resumed, "gotIt"));
        assertEquals(left, num(resumed, "itemsLeft"));
        assertArrayEquals(collected, (byte[]) get(resumed, "collected"));
    }
}
