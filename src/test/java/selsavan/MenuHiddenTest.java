/*
 * Covering the menu with another screen makes the MIDlet drop its menu and end.
 */
package selsavan;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Another screen over the menu quits the MIDlet. */
public class MenuHiddenTest {
    @Test
    public void quits() {
        start();
        menu();
        display().setCurrent(new Form("Call"));
        waitFor("the launcher", Phone::ended);
        assertNull(midlet.menuCanvas);
        // The MIDlet must report itself destroyed exactly once.
        assertEquals(1, destroyed.get());
    }
}
