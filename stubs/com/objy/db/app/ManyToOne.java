// Stand-in for the host object-database API: describes a to-one relationship field with a to-many inverse.
package com.objy.db.app;

public class ManyToOne
{
    // className and inverseName are read by name (ooFDObj.definitionOf).
    private final String className;
    private final String inverseName;

    public ManyToOne(String name, String className, String inverseName, byte copyMode, byte versioningMode,
                     boolean deletePropagation, boolean lockPropagation, byte storageMode)
    {
        this.className = className;
        this.inverseName = inverseName;
    }
}
