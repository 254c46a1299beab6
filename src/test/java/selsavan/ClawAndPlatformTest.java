/*
 * On level 3 a claw opens, closes and moves to its target, and a falling platform takes the
 * player's weight, shakes, drops the player back to the floor and then resets.
 */
package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/** Claws open, close and move; a platform stood on shakes, falls from under the player and returns. */
public class ClawAndPlatformTest {
    @Test
    public void clawsCycleAndPlatformsFall() throws Exception {
        start();
        unlock(3);
        freeTour(3);
        PlayCanvas level = play(null);
        // The level's platform array holds the claw (type 2) first and the falling platform (type
        // 3) second.
        Animator claw = ((Animator[]) get(level, "platform"))[0];
        Animator platform = ((Animator[]) get(level, "platform"))[1];
        assertEquals(2, claw.type);
        assertEquals(3, platform.type);
        waitFor("the claw open", () -> claw.open == 1);
        // While open, the claw sits at its target column, platformTo[0].
        assertEquals(((short[]) get(level, "platformTo"))[0], claw.x);
        waitFor("the claw closed", () -> claw.open == 0);

        // Holding 2 jumps until the player lands on the platform, where the height reads 80
        // against 32 on the floor.
        hold(KEY_2, "the player on the platform", () -> num(level, "onPlatform") == 1);
        assertEquals(80, num(level, "playerY"));
        waitFor("the platform shaking", () -> platform.shake != 0);
        waitFor("the platform falling", () -> platform.triggered == 1);
        waitFor("the player back on the floor", () -> num(level, "playerY") == 32 && num(level, "status") == 0);
        // The platform counts as reset only once both triggered and touched are back at 0.
        waitFor("the platform back", () -> platform.triggered == 0 && platform.touched == 0);
    }
}
