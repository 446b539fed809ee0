/*
 * Tests, sets and clears one bit of an int by position, where pos 0 is the lowest bit.
 */
package com.solnetix.builder.common;

public class BitFlags {

    public static boolean isSet(int mask, int pos)
    {
        return (mask & (1 << pos)) != 0;
    }

    public static int set(int bits, int pos, boolean set)
    {
        if( set ) {
            return bits | (1 << pos);
        } else {
            return bits & ~(1 << pos);
        }
    }
}
