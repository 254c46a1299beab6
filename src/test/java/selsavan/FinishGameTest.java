/*
 * Starts a game to create a save, then rewrites the saved level to 10 in record store "b" and
 * resumes it. Finishing level 10 and entering initials shows the finish screen and drops the save.
 * Back on the menu, Resume is gone but the icon for a finished game shows.
 */
package selsavan;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** After level 10 the save is dropped and "Congratulations!" waits for the left soft key. */
public class FinishGameTest {
    @Test
    public void congratulatesThenReturnsToTheMenu() throws Exception {
        start();
        PlayCanvas first = newGame();
        backToMenu();
        byte[] save = save();
        // Byte 2 of the save is the level number.
        save[2] = 10;
        RecordStore store = RecordStore.openRecordStore("b", false);
        store.setRecord(1, save, 0, save.length);
        store.closeRecordStore();
        // With a save present, one step left of New Game resumes it, here at level 10.
        tap(KEY_4);
        tap(KEY_5);
        PlayCanvas last = play(first);
        assertEquals(10, num(last, "level"));
        finish(last);
        waitFor("the name entry", () -> last.enteringName == 1);
        // Three left soft taps accept the three initials as they stand.
        for (int letter = 0; letter < 3; letter++) {
            tap(LEFT_SOFT);
        }
        waitFor("the finish screen", () -> num(last, "finished") == 1);
        waitFor("the save dropped", () -> save() == null);
        // The finish screen waits on the same level canvas until the left soft key is pressed.
        assertSame(last, midlet.playCanvas);
        tap(LEFT_SOFT);
        SelsavanCanvas menu = menu();
        assertEquals(0, num(menu, "hasSave"));
        // The icon shows because level 10 now has a recorded time.
        assertEquals(1, num(menu, "hasSaveIcon"));
    }
}
