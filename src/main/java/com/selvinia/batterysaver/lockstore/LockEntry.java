package com.selvinia.batterysaver.lockstore;

/**
 * One app of the lock list and whether it is locked.
 */
public class LockEntry {
    private final String packageName;
    private final boolean locked;

    /**
     * An entry with locked false is stored too: getLockStates then gives FALSE for it, not null.
     */
    public LockEntry(String packageName, boolean locked) {
        this.packageName = packageName;
        this.locked = locked;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isLocked() {
        return locked;
    }
}
