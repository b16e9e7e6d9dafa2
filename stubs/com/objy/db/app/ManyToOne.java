// Stand-in for the host object-database API: describes a to-one relationship field with a to-many inverse.
package com.objy.db.app;

public class ManyToOne extends OneToOne
{
    public ManyToOne(String name, String className, String inverseName, byte copyMode, byte versioningMode,
                     boolean deletePropagation, boolean lockPropagation, byte storageMode)
    {
        super(name, className, inverseName, copyMode, versioningMode, deletePropagation, lockPropagation, storageMode);
    }
}
