/*
 * Checks GameMidlet's time text and best-time record bytes directly, without the emulator:
 * formatTime turns milliseconds into clock text, keeping hours unless the flag byte is 1, and
 * encodeRecord writes the name before the time.
 */
package selsavan;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/** The time format and the best-time record layout that the readers skip through. */
public class RecordFormatTest {
    @Test
    public void formatsTimesWithAndWithoutHours() {
        assertEquals("01:02:05", GameMidlet.formatTime(3725000L, (byte) 0));
        assertEquals("02:05", GameMidlet.formatTime(3725000L, (byte) 1));
        assertEquals("12:00", GameMidlet.formatTime(720000L, (byte) 1));
        // 9999 ms gives 9 seconds, so the leftover milliseconds are cut rather than rounded.
        assertEquals("00:00:09", GameMidlet.formatTime(9999L, (byte) 0));
    }

    @Test
    public void putsTheTimeFiveBytesIn() throws Exception {
        byte[] record = GameMidlet.encodeRecord("CAB", 61000L);
        assertEquals(13, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals("CAB", in.readUTF());
        in = new DataInputStream(new ByteArrayInputStream(record));
        // Skipping five bytes passes the two-byte UTF length and the three letters of CAB.
        in.skipBytes(5);
        assertEquals(61000L, in.readLong());
    }
}
