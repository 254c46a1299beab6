package selsavan;

import org.junit.Test;

import static org.junit.Assert.*;

/** The frame cycle runs from start through end and wraps; an end below the start holds the start. */
public class AnimatorTest {
    @Test
    public void cyclesThroughTheRange() {
        Animator animator = new Animator((short) 0, (short) 0, (short) 0, (byte) 0);
        animator.setAnimation((byte) 2, (byte) 4);
        byte[] frames = new byte[5];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = animator.frame;
            animator.advanceFrame();
        }
        assertArrayEquals(new byte[] {2, 3, 4, 2, 3}, frames);
        animator.setAnimation((byte) 5, (byte) 3);
        animator.advanceFrame();
        assertEquals(5, animator.frame);
    }
}
