package selsavan;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Another screen over a level in play quits the MIDlet. */
public class LevelHiddenTest {
    @Test
    public void quits() {
        start();
        newGame();
        display().setCurrent(new Form("Call"));
        waitFor("the launcher", Phone::ended);
        assertNull(midlet.playCanvas);
    }
}
