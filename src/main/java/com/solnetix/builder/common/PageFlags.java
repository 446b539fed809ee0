/*
 * Wraps an int of page visibility flags, testing and changing single flags through BitFlags and
 * handing back the whole value with getFlags.
 */
package com.solnetix.builder.common;

public class PageFlags
{
    private int flags;

    /**
     * Takes the stored visibility value as it is; a value of 0 has every flag clear.
     */
    public PageFlags(final int flag) {
        this.flags = flag;
    }

    public int getFlags() {
        return this.flags;
    }

    public boolean isShared() {
        return BitFlags.isSet(this.flags, 2);
    }

    public boolean isHidden() {
        return BitFlags.isSet(this.flags, 4);
    }

    /**
     * Whether a form field takes part in its form: the hidden bit 4, which the form editors set on
     * every field they create.
     */
    public boolean isEnabled() {
        return isHidden();
    }

    public boolean isPinned() {
        return BitFlags.isSet(this.flags, 3);
    }

    public boolean isEmpty() {
        // Checks the whole value, so any set flag, including the archived one, makes this false.
        return this.flags == 0;
    }

    public boolean isDefault() {
        return BitFlags.isSet(this.flags, 0);
    }

    /**
     * Each setter stores the value BitFlags.set returns; callers read the result through getFlags.
     */
    public void setShared(final boolean value) {
        this.flags = BitFlags.set(this.flags, 2, value);
    }

    public void setHidden(final boolean value) {
        this.flags = BitFlags.set(this.flags, 4, value);
    }

    public void setPinned(final boolean value) {
        this.flags = BitFlags.set(this.flags, 3, value);
    }

    public void setDefault(final boolean value) {
        this.flags = BitFlags.set(this.flags, 0, value);
    }

    public void setArchived(final boolean value) {
        this.flags = BitFlags.set(this.flags, 5, value);
    }
}
