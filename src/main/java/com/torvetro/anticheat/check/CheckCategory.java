/*
 * Groups checks into four kinds, each with a readable name; CheckManager.byCategory filters the
 * registry by it.
 */
package com.torvetro.anticheat.check;

/** Broad grouping for checks. */
public enum CheckCategory {
    MOVEMENT("Movement"),
    COMBAT("Combat"),
    WORLD("World"),
    PACKET("Packet");

    private final String displayName;

    CheckCategory(final String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
