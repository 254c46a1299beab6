/*
 * Level 10 holds one monster of each kind, types 4 to 7 in that order. The test waits for both
 * patrols to turn, for the fire-breather to show flame frames 10 and 11, and for the hovering
 * monster to rise at least 26 above its start and settle back with its counter cleared.
 */
package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** The four monster kinds: two patrol and turn, one breathes fire, one hovers up and back down. */
public class HazardKindsTest {
    @Test
    public void patrolBreatheFireAndHover() throws Exception {
        start();
        unlock(10);
        freeTour(10);
        PlayCanvas level = play(null);
        Animator[] monsters = (Animator[]) get(level, "monster");
        assertEquals(4, monsters.length);
        for (int kind = 0; kind < 4; kind++) {
            assertEquals(4 + kind, monsters[kind].type);
        }
        // The hover monster's height at the start of play is the ground that it must return to.
        int ground = monsters[3].y;
        // The first patrol turns by its direction field and the second by dirX, which reaches -1.
        waitFor("the patrols turned", () -> monsters[0].direction == 0 && monsters[1].dirX == -1);
        waitFor("a flame frame", () -> num(level, "flameFrame") == 10);
        waitFor("the other flame frame", () -> num(level, "flameFrame") == 11);
        waitFor("the hover up", () -> monsters[3].y <= ground - 26);
        waitFor("the hover back", () -> monsters[3].hoverCounter == 0 && monsters[3].y >= ground);
    }
}
