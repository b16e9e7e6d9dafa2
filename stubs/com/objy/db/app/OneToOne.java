// Stand-in for the host object-database API: describes a to-one relationship field with a to-one inverse; the
// other relationship descriptions extend it.
package com.objy.db.app;

public class OneToOne
{
    // Read by name (ooFDObj.definitionOf).
    private final String className;
    private final String inverseName;

    public OneToOne(String name, String className, String inverseName, byte copyMode, byte versioningMode,
                    boolean deletePropagation, boolean lockPropagation, byte storageMode)
    {
        this.className = className;
        this.inverseName = inverseName;
    }
}
