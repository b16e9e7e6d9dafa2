// Stand-in for the host object-database API: describes a to-many relationship field, with or without an inverse.
package com.objy.db.app;

public class OneToMany
{
    // className and inverseName are read by name (ooFDObj.definitionOf).
    private final String className;
    private final String inverseName;

    public OneToMany(String name, String className, String inverseName, byte copyMode, byte versioningMode,
                     boolean deletePropagation, boolean lockPropagation, byte storageMode)
    {
        this.className = className;
        this.inverseName = inverseName;
    }

    /** A uni-directional relationship: it has no inverse. */
    public OneToMany(String name, String className, byte copyMode, byte versioningMode,
                     boolean deletePropagation, boolean lockPropagation, byte storageMode)
    {
        this(name, className, null, copyMode, versioningMode, deletePropagation, lockPropagation, storageMode);
    }
}
