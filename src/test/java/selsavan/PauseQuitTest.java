/*
 * Quit Game, the third entry of the pause menu, ends the MIDlet once it is picked with 5.
 */
package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Quit Game in the pause menu ends the MIDlet. */
public class PauseQuitTest {
    @Test
    public void endsTheMidlet() {
        start();
        PlayCanvas level = newGame();
        tap(LEFT_SOFT);
        // 2 from the first entry wraps round to the last one, Quit Game.
        tap(KEY_2);
        waitFor("Quit Game", () -> num(level, "menu") == 2);
        tap(KEY_5);
        waitFor("the launcher", Phone::ended);
        assertEquals(1, destroyed.get());
    }
}
