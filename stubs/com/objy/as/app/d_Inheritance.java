// Stand-in for the host object-database API: an inheritance link between two schema classes.
package com.objy.as.app;

public class d_Inheritance
{
    private final d_Class derived;

    d_Inheritance(d_Class base, d_Class derived)
    {
        this.derived = derived;
    }

    /** The derived class. */
    public d_Class inherits_to()
    {
        return derived;
    }
}
