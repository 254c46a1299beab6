package selsavan;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Job 17: another screen over the name entry quits, the game saved with its time set to zero. */
public class LostScreenTest {
    @Test
    public void savesWithNoTimeAndQuits() {
        start();
        PlayCanvas level = newGame();
        finish(level);
        waitFor("the name entry", () -> level.enteringName == 1);
        display().setCurrent(new Form("Call"));
        waitFor("the launcher", Phone::ended);
        byte[] save = save();
        assertEquals(1, save[2]);
        assertArrayEquals(new byte[8], Arrays.copyOfRange(save, 4, 12));
    }
}
