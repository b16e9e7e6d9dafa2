// Stand-in for the host object-database API: describes a to-many relationship field, with or without an inverse.
package com.objy.db.app;

public class OneToMany extends OneToOne
{
    public OneToMany(String name, String className, String inverseName, byte copyMode, byte versioningMode,
                     boolean deletePropagation, boolean lockPropagation, byte storageMode)
    {
        super(name, className, inverseName, copyMode, versioningMode, deletePropagation, lockPropagation, storageMode);
    }

    /** A uni-directional relationship: it has no inverse. */
    public OneToMany(String name, String className, byte copyMode, byte versioningMode,
                     boolean deletePropagation, boolean lockPropagation, byte storageMode)
    {
        this(name, className, null, copyMode, versioningMode, deletePropagation, lockPropagation, storageMode);
    }
}
