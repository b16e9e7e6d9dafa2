// Stand-in for the host object-database API: a type in the schema.
package com.objy.as.app;

/**
 * Holds a type's name and number; each type test returns false unless a subclass overrides it.
 */
public class d_Type
{
    private final String typeName;
    private final long typeNumber;

    d_Type(String typeName, long typeNumber)
    {
        this.typeName = typeName;
        this.typeNumber = typeNumber;
    }

    public String name()
    {
        return typeName;
    }

    public long type_number()
    {
        return typeNumber;
    }

    public boolean is_basic_type()
    {
        return false;
    }

    public boolean is_string_type()
    {
        return false;
    }

    public boolean is_ref_type()
    {
        return false;
    }

    public boolean is_varray_basic_type()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return name();
    }
}
