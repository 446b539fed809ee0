/*
 * Checks that each PageFlags accessor reads and sets one bit of the stored visibility number and
 * leaves the other bits alone.
 */
package com.solnetix.builder.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PageFlagsTest {

    @Test
    public void flagsReadAndWriteTheirOwnBits() {
        // A stored visibility of 20: shared (bit 2) and enabled (bit 4), nothing else.
        PageFlags stored = new PageFlags(20);
        assertTrue(stored.isShared());
        assertTrue(stored.isEnabled());
        assertFalse(stored.isPinned());
        assertFalse(stored.isDefault());

        PageFlags flags = new PageFlags(0);
        assertTrue(flags.isEmpty());
        flags.setShared(true);
        flags.setPinned(true);
        flags.setDefault(true);
        flags.setArchived(true);
        // Shared is worth 4 and pinned turns out to be 8. So 0b101101, which is 45 = 32 + 8 + 4 +
        // 1, puts default and archived on the bits worth 1 and 32.
        assertEquals(0b101101, flags.getFlags());

        // Clearing one bit leaves the others; clearing a clear bit changes nothing.
        flags.setPinned(false);
        flags.setHidden(false);
        // Clearing pinned removes 8, so 45 becomes 37 (0b100101). Hidden is none of the bits still
        // set, so setHidden(false) leaves them as they are.
        assertEquals(0b100101, flags.getFlags());
        assertFalse(flags.isPinned());
        assertTrue(flags.isShared());
        assertFalse(flags.isEmpty());
    }
}
