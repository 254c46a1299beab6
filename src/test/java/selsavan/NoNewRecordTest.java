package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** A time that does not beat the stored best asks for no initials and keeps the record. */
public class NoNewRecordTest {
    @Test
    public void keepsTheBetterTime() throws Exception {
        start();
        setBest(1, "XYZ", 1000);
        PlayCanvas level = newGame();
        finish(level);
        PlayCanvas next = play(level);
        assertEquals(0, num(level, "enteringName"));
        assertEquals(2, num(next, "level"));
        assertEquals("XYZ 1000", best(1));
    }
}
