// Stand-in for the host object-database API: describes a to-many relationship field, with or without an inverse.
package com.objy.db.app;

public class OneToMany
{
    private final String name;
    private final String className;
    private final String inverseName;
    private final byte copyMode;
    private final byte versioningMode;
    private final boolean deletePropagation;
    private final boolean lockPropagation;
    private final byte storageMode;

    public OneToMany(String name, String className, String inverseName, byte copyMode, byte versioningMode,
                     boolean deletePropagation, boolean lockPropagation, byte storageMode)
    {
        this.name = name;
        this.className = className;
        this.inverseName = inverseName;
        this.copyMode = copyMode;
        this.versioningMode = versioningMode;
        this.deletePropagation = deletePropagation;
        this.lockPropagation = lockPropagation;
        this.storageMode = storageMode;
    }

    /** A uni-directional relationship: it has no inverse. */
    public OneToMany(String name, String className, byte copyMode, byte versioningMode,
                     boolean deletePropagation, boolean lockPropagation, byte storageMode)
    {
        this(name, className, null, copyMode, versioningMode, deletePropagation, lockPropagation, storageMode);
    }
}
